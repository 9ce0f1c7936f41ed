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
	private static int nextId;

	int id;
	int formId;
	boolean open;
	boolean modal;
	Widget parent;
	Widget[] children;
	int[] position = new int[5];
	int[] paintRect = { 8, 9, 10, 0x203050, 0 };
	Image tilePixelData;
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
			children = new Widget[] { new Widget(this) };
		}
		return children[0];
	}

	/**
	 * Shows form formId at the rect. A slot that already shows a form opens the new one on top,
	 * in its child slot.
	 */
	public void open(int formId, int x, int y, int w, int h, boolean modal) {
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
		if (w > 0 && h > 0) {
			panel = PanelSprite.obtainAnchored(this, 4, 4);
		}
		GameCanvas.onFormOpen(this);
	}

	/** Closes this form and every form above it. */
	public void close() {
		if (children != null && children[0].open) {
			children[0].close();
		}
		if (!open) {
			return;
		}
		GameCanvas.onFormClose(this);
		open = false;
		visibleCount = 0;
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
	}

	/** Shows the message box with these button frames (-1 for none). */
	public void show(int left, int ok, int cancel) {
		msgButtons[0] = left;
		msgButtons[1] = ok;
		msgButtons[2] = msgType == MSG_CONFIRM ? cancel : -1;
	}

	boolean hasMessage() {
		return msgText >= 0;
	}

	public void setIcon(int icon) {
		closeIcon = icon;
	}

	/** Draws the form's frame, growing in while it opens. */
	void drawFrame(Graphics g) {
		if (panel != null) {
			if (!panel.finished) {
				panel.advanceAnim();
			}
			panel.drawSprite(g, 0, 0);
			g.setClip(0, 0, 320, 480);
		}
	}
}
