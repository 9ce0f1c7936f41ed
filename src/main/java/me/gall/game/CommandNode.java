/*
 * Pooled nodes of a command tree, each a small state machine driven once per frame by update.
 * State 0 waits (advanceKind moves kind 0 on at once), state 1 runs the opcode's start handler in
 * GameCanvas through dispatchAction and moves to 2, state 2 runs the opcode's per-tick handler
 * through dispatchStep and counts ticks, and state 3 means finished; handlers may set state
 * themselves. update recurses into the children and returns true only when the node and its whole
 * subtree have reached state 3. Nodes come from a shared static stack: initPool fills it, obtain
 * pops a node, and release pushes a node and all its descendants back.
 */
package me.gall.game;

public class CommandNode implements Refreshable {

    /**
     * Number of nodes initPool creates; poolTop starts one below it, at the index of the last
     * slot.
     */
    static final int CPARALLEL_POOL_SIZE = 128;

    private static CommandNode[] pool = null;
    /**
     * Index of the next node obtain hands out; obtain moves it down and release moves it up, so it
     * must be at least 0 when obtain is called.
     */
    static int poolTop = 0;
    static int poolLimit;
    /**
     * Cleared by obtain and by any update that finds its subtree unfinished; nothing in this class
     * sets it.
     */
    static boolean poolDirty;
    int opcode;
    int kind;
    int state;
    int tick;
    int subState;
    int counter;
    int actor;
    int round;
    int mode;
    int actionIndex;
    int valueY;
    /**
     * Null until allocTable runs; reset drops it when the node is released.
     */
    int[] table;
    /**
     * Ten slots; pushData appends at dataCount and configure writes slot 0.
     */
    int[] data;
    int dataCount;
    int flags;
    int valueC;
    int valueI;
    CommandNode parent;
    /**
     * Sixteen fixed slots filled by addChild; the array never grows.
     */
    CommandNode[] children;
    int childCount;

    private CommandNode() {
    	children = new CommandNode[16];
        data = new int[10];
        childCount = 0;
        counter = 0;
    }

    /**
     * Creates the 128 nodes once; later calls find pool non-null and do nothing. It must run
     * before the first obtain.
     */
    static void initPool() {
        if (pool == null) {
            pool = new CommandNode[CPARALLEL_POOL_SIZE];
            poolTop = CPARALLEL_POOL_SIZE - 1;
            for (int i = 0; i < CPARALLEL_POOL_SIZE; i++) {
                pool[i] = new CommandNode();
            }

        }
    }

    /**
     * Pops the node at poolTop as it is, so callers run init and add children afresh; at least one
     * node must be free.
     */
    static CommandNode obtain() {
        CommandNode node = pool[poolTop];
        poolTop--;
        poolDirty = false;
        return node;
    }

    /**
     * Only kind 0 moves on by itself; a node of any other kind stays in state 0 until activate
     * sets state 1.
     */
    private void advanceKind() {
        switch (kind) {
            case 0:
                state = 1;
                break;
        }
    }

    /**
     * State is set to 2 before the handler runs, so a handler that writes state itself, for
     * example to 3, keeps its value. An opcode with no case, such as 17, just moves to state 2.
     */
    private void dispatchAction() {
        state = 2;
        switch (opcode) {
            case 0:
                GameCanvas.copyPacket(this);
                break;
            case 2:
                GameCanvas.buildMoveQueue(this);
                break;
            case 10:
                GameCanvas.finishUnit(this);
                break;
            case 12:
                GameCanvas.showResult(this);
                break;
            case 15:
                GameCanvas.startIntro(this);
                break;
            case 11:
                GameCanvas.resetAction(this);
                break;
            case 5:
                GameCanvas.startShake(this);
                break;
            case 6:
                GameCanvas.startFade(this);
                break;
            case 7:
                GameCanvas.startCast(this);
                break;
            case 9:
                GameCanvas.splitUnit(this);
                break;
            case 13:
                GameCanvas.buildBattleCommand(this);
                break;
            case 14:
                GameCanvas.applyUnitStates(this);
                break;
            case 16:
                GameCanvas.showIntroBanner(this);
                break;
            case 3:
                GameCanvas.startStrike(this);
                break;
            case 4:
                GameCanvas.handleAction(this);
                break;
            case 1:
                GameCanvas.queueEffect(this);
                break;
            case 8:
                GameCanvas.runBattleAction(this);
                break;
        }
    }

    /**
     * Runs once per frame while in state 2 and counts frames in tick. Opcodes 0 and 8 finish on
     * their first step; the others finish when their handler sets state 3.
     */
    private void dispatchStep() {
        switch (opcode) {
            case 3:
                GameCanvas.endStrike(this);
                break;
            case 9:
                GameCanvas.stepShots(this);
                break;
            case 11:
                GameCanvas.prepareTurn(this);
                break;
            case 7:
                GameCanvas.stepCast(this);
                break;
            case 14:
                GameCanvas.checkUnitsReady(this);
                break;
            case 10:
                GameCanvas.checkAllDead(this);
                break;
            case 4:
                GameCanvas.checkAllDead(this);
                break;
            case 13:
                GameCanvas.handleCommandReply(this);
                break;
            case 5:
                GameCanvas.stepShake(this);
                break;
            case 6:
                GameCanvas.stepFade(this);
                break;
            case 12:
                GameCanvas.handleResult(this);
                break;
            case 8:
                state = 3;
                break;
            case 0:
                state = 3;
                break;
            case 1:
                // Opcode 1 runs its children in two phases: once every child is in state 3, the
                // second child is restarted with activate and subState becomes 1; the node
                // finishes when all children are done again. It needs at least two children.
                switch (subState) {
                    case 0:
                        if (allChildrenDone()) {
                            children[1].activate();
                            subState = 1;
                        }
                        // Each branch returns after counting the tick, so the shared tick++ below
                        // is skipped and the frame is counted once.
                        tick++;
                        return;
                    case 1:
                        if (allChildrenDone()) {
                            state = 3;
                        }
                        tick++;
                        return;
                    default:
                        tick++;
                        return;
                }
            case 15:
                GameCanvas.playIntro(this);
                break;
            case 2:
                GameCanvas.stepWalk(this);
                break;
            case 16:
                GameCanvas.checkIntroDone(this);
                break;
        }
        tick++;
    }

    /**
     * At most 16 children fit, the size of children; the child's parent is set to this node.
     */
    void addChild(CommandNode child) {
        child.parent = this;
        children[childCount] = child;
        childCount++;
    }

    /**
     * Resets the state machine for a new command; data, children and table are left as they are,
     * since release clears them through reset before a node is reused.
     */
    void init(int opcode, int kind) {
        this.opcode = opcode;
        this.kind = kind;
        state = 0;
        counter = 0;
        tick = 0;
        subState = 0;
        flags = 0;
    }

    /**
     * Appends at dataCount; up to ten values fit.
     */
    void pushData(int value) {
        data[dataCount] = value;
        dataCount++;
    }

    /**
     * Does nothing: a node goes back to the pool only through release, on the game thread.
     */
    @Override
    protected void finalize() {
    }

    /**
     * Only data[0] is written; dataCount is set straight to count, so the caller decides how many
     * data slots count as filled.
     */
    void configure(int actor, int round, int mode, int target, int count) {
        this.actor = actor;
        this.round = round;
        this.mode = mode;
        data[0] = target;
        dataCount = count;
    }

    /**
     * Returns the whole subtree to the pool depth first: each child is released before its slot is
     * cleared, and this node is pushed last, after reset.
     */
    void release() {
        for (int i = 0; i < childCount; i++) {
            children[i].release();
            children[i] = null;
        }

        reset();
        poolTop++;
        pool[poolTop] = this;
    }

    void reset() {
        childCount = 0;
        dataCount = 0;
        parent = null;
        table = null;
    }

    /**
     * Follows children[0] down until a node has no children. Example: A whose first child is B,
     * whose first child is C with none, gives C; a node with no children returns itself.
     */
    CommandNode findLeaf() {
        CommandNode node = this;
        if (childCount > 0) {
            for (node = children[0]; node.childCount > 0; node = node.children[0]) {
            }
        }
        return node;
    }

    /**
     * True when there are no children, so a childless node counts as done at once.
     */
    boolean allChildrenDone() {
        for (int i = 0; i < childCount; i++) {
            if (children[i].state != 3) {
                return false;
            }
        }

        return true;
    }

    /**
     * done becomes true only from state 3, so a node still working returns false even if all its
     * children are finished.
     */
    boolean update() {
        boolean done = false;
        switch (state) {
            case 0:
                advanceKind();
                break;
            case 1:
                dispatchAction();
                break;
            case 2:
                dispatchStep();
                break;
            case 3:
                done = true;
                break;
        }
        // &= evaluates the right side every time, so each child is still updated on every call
        // even after done is false.
        for (int i = 0; i < childCount; i++) {
            done &= children[i].update();
        }

        if (!done) {
            poolDirty = false;
        }
        return done;
    }

    /**
     * Allocates a new 203-int array on each call, replacing any earlier one.
     */
    void allocTable() {
        table = new int[203];
    }

    /**
     * Restarts the node at the start-handler state with its tick count cleared, whatever its kind.
     */
    void activate() {
        state = 1;
        tick = 0;
    }
}
