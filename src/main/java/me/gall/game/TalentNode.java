/*
 * Keeps game entries as nodes of a doubly linked list, all taken from a fixed static pool, with
 * the caller holding a head node that most lookups skip by starting at head.next. The static
 * helpers add an entry or change its count while keeping entries in ascending index order, and
 * they return a node to the pool once its count drops to zero or below. Counts, cost, duration and
 * the attribute, parameter and extra arrays are stored as text through GameCanvas.numberText and
 * parsed back on each read. initPool must run before acquire, which pops a node from poolTop;
 * recycle pushes it back.
 */
package me.gall.game;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class TalentNode implements Refreshable {
    /**
     * Number of nodes initPool creates; acquire and recycle only move poolTop inside an array of
     * this length.
     */
    static final int ENTITY_POOL_SIZE = 4096;
    static final int ENTITY_POOL_SIZE_INC = 16;
    // Preallocated nodes handed out by acquire() and returned by recycle().
    static TalentNode[] pool = null;
    /**
     * Slot of the next node acquire hands out: initPool sets it to 4095, each acquire lowers it by
     * one and each recycle raises it by one before storing.
     */
    static int poolTop = 0;
    public int rank;
    public int weight;
    public int code;
    public int group;
    /**
     * Cleared by every insert path and by clearVisited, and carried over by copyFrom.
     */
    boolean visited;
    int pad;
    int limit;
    public int value;
    public boolean enabled;
    public int threshold;
    public String[] tags;
    short mark;
    private String[] attrCodes;
    private String[] extraCodes;
    private long stamp;
    private long expiry;
    private String cost;
    private String duration;
    /**
     * Ordering key: applyNodeChange, seekAtOrBefore and seekBefore rely on indexes rising along
     * next.
     */
    public int index;
    /**
     * Kept consistent with next by insertAfter and detach; reset and unlink clear both.
     */
    TalentNode prev;
    public TalentNode next;
    public byte kind;
    public String text;
    public int bonus;
    int spare;
    private String[] paramCodes;

    /**
     * Private, so nodes are only created by initPool; reset gives each one its defaults.
     */
    private TalentNode() {
        reset();
    }

    static void insertNodeDefault(TalentNode parent, int index, int group, int textValue, int bonus, int rank, int weight) {
        insertNode(parent, index, group, textValue, bonus, rank, weight, -1);
    }

    /**
     * seekLastFrom returns parent itself when parent.index equals index, otherwise it returns the
     * list's tail, so the new node is appended there. For example, on 0→3→7 with index 5 it lands
     * after 7. Nothing is inserted when textValue is 0 or less.
     */
    static void insertNode(TalentNode parent, int index, int group, int textValue, int bonus, int rank, int weight, int ignored) {
        TalentNode found = parent.seekLastFrom(index);
        if (textValue > 0) {
            TalentNode node = acquire();
            node.index = index;
            node.group = group;
            node.text = GameCanvas.numberText(textValue);
            node.bonus = bonus;
            node.rank = rank;
            node.weight = weight;
            node.visited = false;
            found.insertAfter(node);
        }
    }

    /**
     * On an exact index match the stored count is changed in place. Otherwise a new node is
     * inserted after the last node whose index is at most index, which keeps the order rising. For
     * example, on 2→5→9 with index 6, found is 5 and the new node sits between 5 and 9. New nodes
     * are made only for a positive textValue.
     */
    static void applyNodeChange(TalentNode root, int index, int group, int op, int textValue, int bonus, int rank, int weight, int limit, boolean enabled, int value, int threshold, String[] tags, int ignored) {
        if (root != null) {
            if (index < root.index) {
                if (textValue > 0) {
                    TalentNode node = acquire();
                    node.index = index;
                    node.group = group;
                    node.text = GameCanvas.numberText(textValue);
                    node.bonus = bonus;
                    node.rank = rank;
                    node.weight = weight;
                    node.limit = limit;
                    node.enabled = enabled;
                    node.value = value;
                    node.threshold = threshold;
                    node.tags = tags;
                    node.visited = false;
                    // The new node goes right after root, the head the caller holds, so it stays
                    // reachable from it.
                    root.insertAfter(node);
                }
            } else {
                TalentNode found = root.seekAtOrBefore(index);
                if (found.index == index) {
                    // The stored count is parsed from text, combined with textValue by
                    // applyCountOp using op, and stored back as a string.
                    found.text = GameCanvas.numberText(GameCanvas.applyCountOp(GameCanvas.parseCount(found.text), op, textValue));
                    if (GameCanvas.parseCount(found.text) <= 0) {
                        // The node is unlinked before recycling, so its neighbours are joined
                        // again before it returns to the pool.
                        found.removeSelf();
                        found.recycle();
                    }
                } else if (textValue > 0) {
                    TalentNode node = acquire();
                    node.index = index;
                    node.group = group;
                    node.text = GameCanvas.numberText(textValue);
                    node.bonus = bonus;
                    node.rank = rank;
                    node.weight = weight;
                    node.limit = limit;
                    node.enabled = enabled;
                    node.value = value;
                    node.threshold = threshold;
                    node.tags = tags;
                    node.visited = false;
                    found.insertAfter(node);
                }
            }
        }
    }

    /**
     * Does nothing when root is null; node is put straight after root, with no index ordering.
     */
    static void attachNode(TalentNode root, TalentNode node) {
        if (root != null) {
            root.insertAfter(node);
        }
    }

    /**
     * Uses -1, false and null for limit, enabled, value, threshold and tags, so entries added here
     * look like freshly reset nodes in those fields.
     */
    static void addNodeSimple(TalentNode parent, int index, int group, int op, int textValue, int bonus, int rank, int weight) {
        applyNodeChange(parent, index, group, op, textValue, bonus, rank, weight, -1, false, -1, -1, null, -1);
    }

    /**
     * Runs only once; later calls keep the existing pool and its poolTop.
     */
    static void initPool() {
        if (pool == null) {
            pool = new TalentNode[ENTITY_POOL_SIZE];
            poolTop = ENTITY_POOL_SIZE - 1;
            for (int i = 0; i < ENTITY_POOL_SIZE; i++) {
                pool[i] = new TalentNode();
            }
        }
    }

    public static TalentNode acquire() {
        // Takes the top of the stack; reset then wipes the links and fields left from the node's
        // earlier use.
        TalentNode node = pool[poolTop];
        poolTop--;
        node.reset();
        return node;
    }

    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    /**
     * Joins the two neighbours to each other, then clears this node's own links so a later
     * insertAfter starts clean; true also returns the node to the pool.
     */
    void detach(boolean recycle) {
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        next = null;
        prev = null;
        if (recycle) {
            recycle();
        }
    }

    /**
     * For each node, its group selects a row of table, that row's entry at row indexes itemInfo,
     * and column 14 of it divided by 100 is compared with target; integer division means 1234 and
     * 1299 both give 12.
     */
    TalentNode findMatching(int[][] table, int column, int row, int target) {
        TalentNode node;
        for (node = this.next; node != null; node = node.next) {
            if (GameCanvas.itemInfo[table[GameCanvas.indexOfValue(node.group, table, column)][row]][14] / 100 == target) {
                return node;
            }
        }
        return null;
    }

    /**
     * Works like a selection sort on table[node.index][column]. Pass p walks to position p, then
     * moves each later node whose key is smaller than the running minimum in front of the current
     * head. For keys 5,3,1, pass 0 gives 3,5,1 and then 1,3,5. The number of passes is count() -
     * 1, and count() includes this head.
     */
    void sortByColumn(int[][] table, int column) {
        TalentNode head = null;
        int count = count() - 1;
        for (int pass = 0; pass < count; pass++) {
            head = this.next;
            for (int k = 0; k < pass; k++) {
                head = head.next;
            }
            int minValue = table[head.index][column];
            for (TalentNode node = head.next; node != null; node = node.next) {
                if (table[node.index][column] < minValue) {
                    minValue = table[node.index][column];
                    node.removeSelf();
                    // head.prev is at least this head node, so a moved node never lands before
                    // this.
                    head.prev.insertAfter(node);
                    head = node;
                }
            }
        }
    }

    /**
     * Splices node between this and the old next; node's earlier neighbours are not updated, so it
     * must already be unlinked.
     */
    public void insertAfter(TalentNode node) {
        if (next != null) {
            next.prev = node;
            node.next = next;
        }
        next = node;
        node.prev = this;
    }

    /**
     * tags, paramCodes and attrCodes are shared by reference, while extra values are rebuilt
     * through the setters; prev and next are not copied, so the copy stays out of the list.
     */
    void copyFrom(TalentNode source) {
        index = source.index;
        kind = source.kind;
        text = source.text;
        bonus = source.bonus;
        rank = source.rank;
        paramCodes = source.paramCodes;
        weight = source.weight;
        code = source.code;
        limit = source.limit;
        group = source.group;
        enabled = source.enabled;
        value = source.value;
        threshold = source.threshold;
        tags = source.tags;
        visited = source.visited;
        attrCodes = source.attrCodes;
        setExtraValues(source.getExtraValues());
        setCost(source.getCost());
        setDuration(source.getDuration());
        setExpiry(source.getExpiry());
        setStamp(source.getStamp());
    }

    /**
     * Always builds a fresh array of the values' length, so a copy's or an earlier array is never
     * written into.
     */
    public void setAttrValues(int[] values) {
        if (values == null) {
            attrCodes = null;
        } else {
            attrCodes = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                attrCodes[i] = GameCanvas.numberText(values[i]);
            }
        }
    }

    /**
     * Collects matches in list order and returns an empty list when none match.
     */
    public List findAllByGroup(int group) {
        List list = new ArrayList<>();
        for (TalentNode node = this.next; node != null; node = node.next) {
            if (node.group == group) {
                list.add(node);
            }
        }
        return list;
    }

    TalentNode findByCode(int code) {
        TalentNode node;
        for (node = this.next; node != null; node = node.next) {
            if (node.code == code) {
                return node;
            }
        }
        return null;
    }

    TalentNode findByValue(int value) {
        TalentNode node;
        for (node = this.next; node != null; node = node.next) {
            if (node.value == value) {
                return node;
            }
        }
        return null;
    }

    /**
     * Keeps an existing array, so count only applies the first time.
     */
    void allocParams(int count) {
        if (paramCodes == null) {
            paramCodes = new String[count];
        }
    }

    /**
     * Returns this on an equal index and null when this.index is larger; otherwise it walks while
     * next.index is at most index. On 0→3→7 it gives 3 for index 5 and 7 for index 7.
     */
    TalentNode seekAtOrBefore(int index) {
        TalentNode node = this;
        if (this.index != index) {
            if (this.index > index) {
                node = null;
            } else {
                for (; node.next != null && node.next.index <= index; node = node.next) {
                }
            }
        }
        return node;
    }

    /**
     * The target is only compared with this.index; for a larger target the walk goes to the tail
     * whatever the later indexes are.
     */
    TalentNode seekLastFrom(int index) {
        TalentNode node = this;
        if (this.index != index) {
            if (this.index > index) {
                node = null;
            } else {
                for (; node.next != null; node = node.next) {
                }
            }
        }
        return node;
    }

    public void setCost(int cost) {
        this.cost = GameCanvas.numberText(cost);
    }

    public void setDuration(int duration) {
        this.duration = GameCanvas.numberText(duration);
    }

    /**
     * Position 0 is this node itself; a negative position gives null, and once the end is passed
     * node stays null.
     */
    TalentNode nodeAt(int position) {
        TalentNode node = null;
        if (position >= 0) {
            node = this;
            for (int step = 0; step < position; step++) {
                if (node != null) {
                    node = node.next;
                }
            }
        }
        return node;
    }

    /**
     * Counts positions from this node, with 0 being this, and returns -1 when position is negative
     * or past the end.
     */
    int idAt(int position) {
        TalentNode node = this;
        int count = count();
        if (this != null) {
            for (int i = 0; i < count; i++) {
                if (i == position) {
                    return node.index;
                }
                node = node.next;
            }
        }
        return -1;
    }

    /**
     * Returns the last node whose successor's index is not below index, starting with this. On
     * 0→3→7 with index 7 it gives 3.
     */
    TalentNode seekBefore(int index) {
        TalentNode node;
        for (node = this; node != null && node.next != null && node.next.index < index; node = node.next) {
        }
        return node;
    }

    /**
     * Skips this head node, unlike findFrom, which also tests this.
     */
    TalentNode findByIndex(int index) {
        TalentNode node;
        for (node = this.next; node != null; node = node.next) {
            if (node.index == index) {
                return node;
            }
        }
        return null;
    }

    TalentNode findFrom(int index) {
        TalentNode node;
        for (node = this; node != null; node = node.next) {
            if (node.index == index) {
                return node;
            }
        }
        return null;
    }

    public TalentNode findByGroupFirst(int group) {
        TalentNode node;
        for (node = this.next; node != null; node = node.next) {
            if (node.group == group) {
                return node;
            }
        }
        return null;
    }

    /**
     * Always builds a fresh array of the values' length, so a copy's or an earlier array is never
     * written into.
     */
    public void setParamValues(int[] values) {
        if (values != null && values.length > 0) {
            paramCodes = new String[values.length];
            for (int i = 0; i < paramCodes.length; i++) {
                paramCodes[i] = GameCanvas.numberText(values[i]);
            }
        } else {
            paramCodes = null;
        }
    }

    public void setParamCodes(String[] paramCodes) {
        this.paramCodes = paramCodes;
    }

    /**
     * Always builds a fresh array, as setAttrValues and setParamValues do, so a shorter input
     * never leaves stale entries.
     */
    public void setExtraValues(int[] values) {
        if (values != null && values.length > 0) {
            String[] codes = new String[values.length];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = GameCanvas.numberText(values[i]);
            }
            extraCodes = codes;
        } else {
            extraCodes = null;
        }
    }

    @Override
    protected void finalize() {
    }

    /**
     * Only pushes the node onto the stack; its fields and links stay as they are until acquire
     * calls reset.
     */
    void recycle() {
        poolTop++;
        pool[poolTop] = this;
    }

    /**
     * Leaves paramCodes, extraCodes, tags, cost, duration, stamp and expiry untouched; attrCodes
     * always starts as three "0" entries.
     */
    void reset() {
        prev = null;
        next = null;
        kind = -1;
        index = 0;
        text = "0";
        bonus = 0;
        code = -100;
        limit = -1;
        group = -1;
        enabled = false;
        value = -1;
        threshold = -1;
        visited = false;
        pad = 0;
        attrCodes = new String[]{"0", "0", "0"};
    }

    void unlink() {
        prev = null;
        next = null;
    }

    public void recycleChildren() {
        // Each node after this goes back to the pool, but its links are left in place, which lets
        // the loop keep following next.
        for (TalentNode node = this.next; node != null; node = node.next) {
            node.recycle();
        }
    }

    /**
     * Counts this node too, so a head with two entries gives 3.
     */
    int count() {
        int count = 0;
        for (TalentNode node = this; node != null; node = node.next) {
            count++;
        }
        return count;
    }

    /**
     * Attribute text is read with parseIntOrZero, while parameter and extra text are read with
     * parseCount.
     */
    public int[] getAttrValues() {
        int[] values;
        if (attrCodes == null) {
            values = null;
        } else {
            values = new int[attrCodes.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = GameCanvas.parseIntOrZero(attrCodes[i]);
            }
        }
        return values;
    }

    public String[] getParamCodes() {
        return paramCodes;
    }

    public int[] getParamValues() {
        int[] values;
        if (paramCodes != null && paramCodes.length > 0) {
            values = new int[paramCodes.length];
            for (int i = 0; i < paramCodes.length; i++) {
                values[i] = GameCanvas.parseCount(paramCodes[i]);
            }
        } else {
            values = null;
        }
        return values;
    }

    /**
     * Builds 10 rows of 60 slots set to -1 and files each entry's value under the hundreds digit
     * of its group: group 1234 gives 1234 / 100 % 10 = 2. A row that is full grows by one slot.
     * Counting starts at this.next, so at least one entry must follow the head.
     */
    int[][] buildTable() {
        int[] sizes = {10, 60};
        int[][] table = (int[][]) Array.newInstance(int.class, sizes);
        for (int i = 0; i < 10; i++) {
            for (int col = 0; col < 60; col++) {
                table[i][col] = -1;
            }
        }
        TalentNode node = this.next;
        int count = node.count();
        for (int i = 0; count > i; i++) {
            int bucket = node.group / 100 % 10;
            int slot;
            for (slot = 0; slot < table[bucket].length && table[bucket][slot] >= 0; slot++) {
            }
            if (slot < table[bucket].length && table[bucket][slot] == -1) {
                table[bucket][slot] = node.value;
            } else {
                int[] grown = new int[table[bucket].length + 1];
                for (int k = 0; k < table[bucket].length; k++) {
                    grown[k] = table[bucket][k];
                }
                table[bucket] = grown;
                table[bucket][slot] = node.value;
            }
            node = node.next;
        }
        return table;
    }

    public TalentNode last() {
        TalentNode node;
        for (node = this; node.next != null; node = node.next) {
        }
        return node;
    }

    void clearVisited() {
        for (TalentNode node = this.next; node != null; node = node.next) {
            node.visited = false;
        }
    }

    void removeSelf() {
        detach(false);
    }

    /**
     * Clears only the cost and the extra values; clearAll also zeroes duration, expiry and stamp.
     */
    public void resetCost() {
        setExtraValues(null);
        setCost(0);
    }

    public void clearAll() {
        setExtraValues(null);
        setCost(0);
        setDuration(0);
        setExpiry(0L);
        setStamp(0L);
    }

    public int[] getExtraValues() {
        int[] values;
        if (extraCodes != null && extraCodes.length > 0) {
            values = new int[extraCodes.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = GameCanvas.parseCount(extraCodes[i]);
            }
        } else {
            values = null;
        }
        return values;
    }

    public long getStamp() {
        return stamp;
    }

    public int getCost() {
        return GameCanvas.parseIntOrZero(cost);
    }

    /**
     * Once the updated cost parses to zero or less it is pinned to "0" and the extra values are
     * dropped together with it.
     */
    public void decrementCost() {
        cost = GameCanvas.addOrSubString(cost, "--");
        if (GameCanvas.parseIntOrZero(cost) <= 0) {
            cost = "0";
            setExtraValues(null);
        }
    }

    public long getExpiry() {
        return expiry;
    }

    public int getDuration() {
        return GameCanvas.parseIntOrZero(duration);
    }
}
