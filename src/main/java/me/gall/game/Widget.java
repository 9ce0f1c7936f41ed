package me.gall.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A form: an id, a rect and a frame, a parent and one child slot that sub-forms open in. Taps set
 * selectedIndex and action, which the form's polled logic reads and clears. Each form has its own
 * message box (title type, string id) with up to three buttons. RequestTask waits on it.
 */
public class Widget implements Refreshable {
	/** Message box types: a notice with one button, a question with two. */
	public static final int MSG_NOTICE = 118;
	public static final int MSG_CONFIRM = 152;

	static int focusedId = -1;
	static Sprite frameSprite;
	/**
	 * Ids come from one static counter, so no two widgets share an id. A parent stores its open
	 * child's id in selectedId.
	 */
	private static int nextId;

	int id;
	int formId;
	boolean open;
	boolean modal;
	public Widget parent;
	public Widget[] children;
	public int[] position = new int[5];
	/** The frame's tiles (corner, top and bottom edge, side edge), its fill colour (below 0: none) and 1 to fill it with fillImage instead. */
	int[] frameStyle = { 8, 9, 10, 0x203050, 0 };
	Image fillImage;
	PanelSprite panel;
	int selectedId = -1;
	int pendingId = -1;
	int visibleCount;
	public int selectedIndex = -1;
	public int action = -1;
	public int focusIndex = -1;
	public int state;
	int msgType;
	int msgText = -1;
	int[] msgButtons = new int[3];
	int closeIcon = -1;

	public Widget(Widget parent) {
		this.parent = parent;
		this.id = nextId++;
	}

	/** The child slot, made on first use. */
	Widget child() {
		if (children == null) {
			// There is only one slot. A form opened over a child goes into the child's own slot,
			// forming a chain.
			children = new Widget[] { new Widget(this) };
		}
		return children[0];
	}

	/**
	 * Shows form formId at the rect. A slot that already shows a form opens the new one on top,
	 * in its child slot.
	 */
	public void open(int formId, int x, int y, int w, int h, boolean modal) {
		// Recurses down the chain to the first closed slot.
		if (open) {
			child().open(formId, x, y, w, h, modal);
			return;
		}
		this.formId = formId;
		this.modal = modal;
		position[0] = x;
		position[1] = y;
		position[2] = w;
		position[3] = h;
		// A reused slot starts with nothing selected and no leftover tap.
		selectedIndex = -1;
		action = -1;
		focusIndex = -1;
		state = 0;
		closeIcon = -1;
		open = true;
		visibleCount = 1;
		if (parent != null) {
			parent.selectedId = id;
		}
		// A zero-sized form gets no panel, so drawFrame draws nothing for it.
		if (w > 0 && h > 0) {
			panel = PanelSprite.obtainAnchored(this, 4, 4);
		}
		// Called last, so the form's open step sees the new formId and rect.
		GameCanvas.onFormOpen(this);
	}

	/** Closes this form and every form above it. */
	public void close() {
		// Children close first, deepest first, so no form stays open above a closed one.
		if (children != null && children[0].open) {
			children[0].close();
		}
		// Closing a closed form does nothing more, but its children were still closed above.
		if (!open) {
			return;
		}
		GameCanvas.onFormClose(this);
		open = false;
		visibleCount = 0;
		// The message box goes with the form.
		msgText = -1;
		if (panel != null) {
			panel.restartFrame();
			panel = null;
		}
	}

	/** The form on top of this one: the deepest open form in the child slots. */
	Widget top() {
		if (children != null && children[0].open) {
			return children[0].top();
		}
		return this;
	}

	/** Sets the message box: its type (118 notice, 152 question) and the string id it shows. */
	public void setText(int type, int textId) {
		msgType = type;
		msgText = textId;
		// A new message drops the previous detail text, so setDetailText must come after setText.
		msgDetail = null;
	}

	/** Shows the message box with these button frames (-1 for none). */
	public void show(int left, int ok, int cancel) {
		msgButtons[0] = left;
		msgButtons[1] = ok;
		// A notice never gets a cancel button, whatever is passed.
		msgButtons[2] = msgType == MSG_CONFIRM ? cancel : -1;
	}

	boolean hasMessage() {
		return msgText >= 0;
	}

	/** Gives the form on top a close icon. */
	public void setIcon(int icon) {
		// Set on the top form rather than this one, so a call on the slot right after open reaches
		// the new form.
		top().closeIcon = icon;
	}

	/** Draws the form's frame, growing in while it opens. */
	void drawFrame(Graphics g) {
		if (panel != null) {
			// The panel animates until it finishes, then keeps drawing its last frame.
			if (!panel.finished) {
				panel.advanceAnim();
			}
			panel.drawSprite(g, 0, 0);
			g.setClip(0, 0, 320, 480);
		}
	}

	// ---- list views and the state of the expedition, campaign and lottery forms ----

	/** The expedition panel's list of stages or campaigns (a com.app.cache.StageRating). */
	public com.game.core.ui.DrawContext view;
	/** The lottery lobby's prize list (a com.app.lottery.ScrollBarPainter); null until it loads. */
	public com.game.core.ui.DrawContext listView;
	/** This form's entry in GameCanvas.buttonActions: its depth in the form tree, set on open. */
	public int index;
	/** Slots of the chosen expedition stage that are unlocked (board 122). */
	public int slotCount;
	/** Variant of the form: 2 on the expedition result (123) when the run is complete. */
	public int mode;
	/** A second list of child forms; WonderlandPanel.drawSummary reads its first. */
	public Widget[] extras;
	/** Asks the lottery lobby under an open child form to be drawn all the same. */
	public boolean redraw;
	/** -1 when the task this form waits for failed (CardLoadTask); 0 again on open. */
	public int resultCode;

	/** Makes the form's content fit what it shows now (after open or setMode). */
	public void refresh() {
		GameCanvas.refreshFeatureForm(this);
	}

	/** Turns this open form into form formId, in place, with nothing selected. */
	public void setMode(int formId) {
		// Unlike open, this keeps the rect, the panel and the children.
		this.formId = formId;
		selectedIndex = -1;
		action = -1;
		focusIndex = -1;
		state = 0;
	}

	/** Closes any form still open above this one. */
	public void resetChildren() {
		if (children != null) {
			// close() also closes children[0]'s own children first.
			children[0].close();
		}
	}

	// ---- a form as the owner of a RequestTask ----

	/** Set by a form that wants its finishing RequestTask to wait on it until it calls notify(). */
	public boolean waitRequested;
	/** 1 while a RequestTask waits on this form. */
	public int waitState;
	/** String id of the status line shown while this form's request runs (119), or -1. */
	int statusText = -1;
	boolean loading;

	/** The status line shown while a request runs for this form. */
	public void showStatus(int textId) {
		statusText = textId;
	}

	/** Shows the loading mark until the request ends. */
	public void showLoading() {
		loading = true;
	}

	/** True while a request this form started is still out (a pooled RequestTask is taken). */
	boolean isLoading() {
		// The loading mark and the status line clear once RequestTask.poolIndex is at least
		// POOL_SIZE - 1.
		if (loading && RequestTask.poolIndex >= RequestTask.POOL_SIZE - 1) {
			loading = false;
			statusText = -1;
		}
		return loading;
	}

	// ---- mail page, message detail, ranking board ----

	/** The mail page shown (from 0) and its mailbox (0 system, 1 from players); MailFetchTask moves the page. */
	public int pageIndex;
	public int mailboxType;
	/** Text the server sent with the message box's message, drawn under it; null for none. */
	String msgDetail;
	/** The board the ranking page (form 79) shows; one ranking page is open at a time. */
	static String rankBoard;

	public void setDetailText(String text) {
		// Call after setText, which clears this.
		msgDetail = text;
	}

	public void bindBoard(String boardId) {
		// Static, so this rebinds the board of any ranking page.
		rankBoard = boardId;
	}
}
