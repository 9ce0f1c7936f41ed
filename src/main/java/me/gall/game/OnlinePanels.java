/*
 * The online forms share static state between tasks, draws and logic steps. Tasks fill the
 * services' fields (MailHelper.mailList, the CheckinState values, PlayerSession.backups and
 * backupLoaded, LeaderBoardHelper.leaderBoardScores), and the draw and logic steps read them on
 * every tick, treating null or not-loaded as "Loading...". Some steps must run in order: mailLogic
 * sets shownMail before it opens FORM_MAIL_READ, and openMailRead reads it at once. In the same
 * way, buildCheckinList records shownDay, and checkinLogic compares it with CheckinState.today()
 * to know when to rebuild. The board chosen with showBoard stays in Widget.rankBoard, and the
 * ranking page's later reloads reuse it.
 */
package me.gall.game;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.microedition.lcdui.Graphics;

import com.game.core.ui.ActionList;
import com.game.core.ui.DrawContext;
import com.game.online.service.AnnouncementManager;
import com.game.online.service.CheckinState;
import com.game.online.service.LeaderBoardHelper;
import com.game.online.service.MailHelper;
import com.game.online.service.PlayerSession;
import com.game.online.service.RewardHelper;
import com.game.online.service.SgpConnection;

import me.gall.sgp.sdk.entity.app.LeaderBoardScore;

/**
 * The online forms: mail (FORM_MAIL, one mail in FORM_MAIL_READ), check-in, announcement, cloud
 * backups and the ranking page (form 79). Each has an open step, a draw and a polled logic step
 * that GameCanvas calls for the form on top; the work goes through the online services' tasks.
 */
public class OnlinePanels implements Refreshable {
	/**
	 * The bottom row buttons are reused across forms: rectPrev is "<" or "Mine", rectNext is ">",
	 * "New game" or "Top", and rectMiddle is Claim, Check in or Save now.
	 */
	static final int[] rectPrev = { 20, 410, 80, 44 };
	static final int[] rectNext = { 220, 410, 80, 44 };
	static final int[] rectMiddle = { 110, 410, 100, 44 };
	/**
	 * The two tabs serve the mailbox choice (boxNames) and the ranking boards (boardNames with
	 * rankBoards); tab i matches index i of each.
	 */
	static final int[][] rectTabs = { { 20, 52, 135, 36 }, { 165, 52, 135, 36 } };
	/**
	 * Row i of a list starts at ROW_Y + i * ROW_H and is drawn ROW_H - 6 tall, leaving a 6 pixel
	 * gap; row 2 spans y 208 to 256. The tap tests build the same rect.
	 */
	static final int ROW_Y = 100;
	static final int ROW_H = 54;
	static final String[] boxNames = { "System", "Players" };
	static final String[] boardNames = { "Limit trial", "Boss raid" };

	/** The mail shown in FORM_MAIL_READ. */
	static MailItem shownMail;
	/** The backup that the question 7615 restores. */
	static Properties shownBackup;
	/** The streak day the check-in list shows the prizes of. */
	static int shownDay;

	/** A hub button of an online form: it opens when the game is online, else message 6846 shows. */
	static void openFromHub(Widget hub, int formId) {
		if (SgpConnection.checkOnline(hub)) {
			// Cleared so the ranking page's tab loops run; a campaign's ranking sets it and hides
			// the tabs.
			GameCanvas.rankingFromCampaign = false;
			hub.open(formId, 0, 0, 320, 480, true);
			if (formId == FORM_RANKING) {
				// open puts the form in a child slot when the hub already shows one, so top() is
				// the form just opened.
				showBoard(hub.top(), rankBoards[0]);
			}
		}
	}

	static void formOpen(Widget w) {
		switch (w.formId) {
		case FORM_MAIL:
			openMail(w);
			break;
		case FORM_MAIL_READ:
			openMailRead(w);
			break;
		case FORM_CHECKIN:
			openCheckin(w);
			break;
		case FORM_NOTICE:
			openNotice(w);
			break;
		case FORM_BACKUPS:
			openBackups(w);
			break;
		case FORM_RANKING:
			// Unlike the other cases, the ranking page only gets its close icon here; openFromHub
			// binds its board.
			w.setIcon(GameCanvas.buttonSprites[3]);
			break;
		}
	}

	/** Draws the body of an online form; false for other forms. */
	static boolean drawForm(Graphics g, Widget w) {
		switch (w.formId) {
		case FORM_MAIL:
			drawMail(g, w);
			return true;
		case FORM_MAIL_READ:
			drawMailRead(g, w);
			return true;
		case FORM_CHECKIN:
			drawCheckin(g, w);
			return true;
		case FORM_NOTICE:
			drawNotice(g, w);
			return true;
		case FORM_BACKUPS:
			drawBackups(g, w);
			return true;
		case FORM_RANKING:
			drawRanking(g, w);
			return true;
		}
		// False lets the caller handle forms that are not online forms.
		return false;
	}

	/** The polled logic of the online form on top; false for other forms. */
	static boolean input(Widget w) {
		switch (w.formId) {
		case FORM_MAIL:
			mailLogic(w);
			return true;
		case FORM_MAIL_READ:
			mailReadLogic(w);
			return true;
		case FORM_CHECKIN:
			checkinLogic(w);
			return true;
		case FORM_NOTICE:
			noticeLogic(w);
			return true;
		case FORM_BACKUPS:
			backupsLogic(w);
			return true;
		case FORM_RANKING:
			rankingLogic(w);
			return true;
		}
		return false;
	}

	// ---- mail

	static void openMail(Widget w) {
		w.setIcon(GameCanvas.buttonSprites[3]);
		w.mailboxType = 0;
		w.pageIndex = 0;
		// The characters '0', '-' and '+' are what this file passes on a fresh load, a
		// previous-page tap and a next-page tap.
		MailHelper.postMailPage(w, w, '0');
	}

	static void drawMail(Graphics g, Widget w) {
		title(g, "Mail");
		for (int i = 0; i < rectTabs.length; i++) {
			button(g, rectTabs[i], boxNames[i], w.mailboxType == i);
		}
		// a task may change the list while it is drawn
		Object[] list = MailHelper.mailList == null ? null : MailHelper.mailList.toArray();
		for (int i = 0; list != null && i < list.length; i++) {
			MailItem m = (MailItem) list[i];
			int y = ROW_Y + i * ROW_H;
			// Status 0 marks a mail that is not yet read (openMailRead sets 1), so it is drawn in
			// the brighter colour.
			g.setColor(m.getStatus().intValue() == 0 ? 0x284c7c : 0x1c2c44);
			g.fillRect(20, y, 280, ROW_H - 6);
			g.setColor(0xffffff);
			g.drawString(m.getTitle(), 30, y + 6, Graphics.LEFT | Graphics.TOP);
			g.drawString(m.dateText, 290, y + 6, Graphics.RIGHT | Graphics.TOP);
			g.setColor(0xb0c0d8);
			g.drawString(m.getFromName() + (m.attachments != null ? "  [gift]" : ""), 30, y + 8 + FONT_HEIGHT,
					Graphics.LEFT | Graphics.TOP);
		}
		// A null list means the page has not arrived, so only a loaded empty list prints "No
		// mail".
		if (list != null && list.length == 0) {
			GameCanvas.drawCentred(g, "No mail", 200, 0xb0c0d8);
		}
		GameCanvas.drawCentred(g, "Page " + (w.pageIndex + 1), 380, 0xffffff);
		button(g, rectPrev, "<", false);
		button(g, rectNext, ">", false);
	}

	static void mailLogic(Widget w) {
		for (int i = 0; i < rectTabs.length; i++) {
			// Only a change of tab refetches, starting the new box from page 0.
			if (tapped(rectTabs[i]) && w.mailboxType != i) {
				w.mailboxType = i;
				w.pageIndex = 0;
				MailHelper.postMailPage(w, w, '0');
			}
		}
		// The else makes at most one page move per tick.
		if (tapped(rectPrev)) {
			MailHelper.postMailPage(w, w, '-');
		} else if (tapped(rectNext)) {
			MailHelper.postMailPage(w, w, '+');
		}
		ArrayList list = MailHelper.mailList;
		for (int i = 0; list != null && i < list.size(); i++) {
			if (tapped(new int[] { 20, ROW_Y + i * ROW_H, 280, ROW_H - 6 })) {
				shownMail = (MailItem) list.get(i);
				// w is already open, so this opens the reader in its child slot, on top of the
				// list.
				w.open(FORM_MAIL_READ, 0, 0, 320, 480, true);
			}
		}
	}

	static void openMailRead(Widget w) {
		w.setIcon(GameCanvas.buttonSprites[3]);
		// Only an unread mail is posted as read, and its status is set locally at once, so
		// reopening it posts nothing more.
		if (shownMail.getStatus().intValue() == 0) {
			MailHelper.postReadMail(w, shownMail);
			shownMail.setStatus(new Integer(1));
		}
	}

	static void drawMailRead(Graphics g, Widget w) {
		MailItem m = shownMail;
		title(g, m.getTitle());
		g.setColor(0xb0c0d8);
		g.drawString(m.getFromName() + "  " + m.dateText, 30, 56, Graphics.LEFT | Graphics.TOP);
		// The attachments are placed below the text: y is 84 plus the value drawMarkupText
		// returns.
		int y = 84 + TextLayout.drawMarkupText(g, m.getContent(), 30, 84, 260, 20);
		RewardItem[] items = m.attachments;
		for (int i = 0; items != null && i < items.length; i++) {
			if (items[i] != null) {
				// Four attachments fit per row, in cells 66 wide and 70 tall; attachment 5 sits at
				// x 96, top y + 86.
				int x = 30 + (i % 4) * 66;
				int top = y + 16 + (i / 4) * 70;
				GameCanvas.drawIcon(g, items[i].iconSet, items[i].iconId, x + 16, top + 16);
				g.setClip(0, 0, 320, 480);
				g.setColor(0xffffff);
				g.drawString(items[i].getLabel(), x, top + 40, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (items != null) {
			button(g, rectMiddle, "Claim", false);
		}
	}

	/** Claim: the server hands the attachments out (once), then they are granted and saved. */
	static void mailReadLogic(Widget w) {
		// The Claim button shows and works only while the mail has attachments. The receive post
		// comes before the claim post.
		if (shownMail.attachments != null && tapped(rectMiddle)) {
			MailHelper.postMailReceive(w, shownMail);
			MailHelper.postMailClaim(w, shownMail);
		}
	}

	// ---- check-in

	static void openCheckin(Widget w) {
		w.setIcon(GameCanvas.buttonSprites[3]);
		// A null view makes drawCheckin show "Loading..." until checkinLogic builds the list.
		w.view = null;
		if (GameCanvas.checkinBadges == null) {
			// The badge sprite is made on the first check-in open and kept in GameCanvas for later
			// opens.
			GameCanvas.checkinBadges = new Sprite(97, 97, -1, GameCanvas.buttonImage, true);
		}
		CheckinState.load(w);
	}

	/** The list of the two reward panels: every check-in's prizes, and the prizes of today's streak day. */
	static void buildCheckinList(Widget w) {
		DrawContext list = new DrawContext();
		// The list spans y 90 to 390 with 140 pixel rows, so both panels (280 pixels) fit without
		// scrolling.
		list.setBoundsRect(0, 90, 320, 300);
		list.setRowHeight(140);
		ActionList rows = new ActionList();
		RewardPanel daily = new RewardPanel(list, w, 0);
		daily.setItems(new Integer(0), CheckinState.dailyPrizes);
		rows.items.addElement(daily);
		RewardPanel streak = new RewardPanel(list, w, 1);
		// Remembered so that checkinLogic can rebuild the list when the streak day moves.
		shownDay = CheckinState.today();
		streak.setItems(new Integer(shownDay), CheckinState.streakPrizes);
		rows.items.addElement(streak);
		list.setViewsModel(rows);
		w.view = list;
	}

	static void drawCheckin(Graphics g, Widget w) {
		title(g, "Daily check-in");
		if (w.view == null) {
			GameCanvas.drawCentred(g, "Loading...", 200, 0xb0c0d8);
			return;
		}
		GameCanvas.drawCentred(g, "Streak: " + CheckinState.continuousCheckinCount + " of "
				+ CheckinState.maxCheckinTimes + " days" + (CheckinState.checkedInToday ? " (done today)" : ""), 56,
				0xffffff);
		w.view.draw(g);
		g.setClip(0, 0, 320, 480);
		g.setColor(0xb0c0d8);
		g.drawString("Every check-in", 30, 102, Graphics.LEFT | Graphics.TOP);
		g.drawString("Streak day", 94, 244, Graphics.RIGHT | Graphics.TOP);
		button(g, rectMiddle, "Check in", false);
	}

	static void checkinLogic(Widget w) {
		// built once the state is loaded, again when a check-in gave another day than foreseen
		if (w.view == null || shownDay != CheckinState.today()) {
			// Until the state has loaded, nothing is built and the test repeats on the next tick.
			if (CheckinState.loaded) {
				buildCheckinList(w);
			}
			return;
		}
		// On a tick where Check in is tapped, the list does not update.
		if (tapped(rectMiddle)) {
			CheckinState.post(w, w, w);
		} else {
			w.view.update();
		}
	}

	// ---- announcement

	static void openNotice(Widget w) {
		w.setIcon(GameCanvas.buttonSprites[3]);
		w.view = null;
		AnnouncementManager.load(w, AnnouncementManager.TYPE_NOTICE);
	}

	static void drawNotice(Graphics g, Widget w) {
		title(g, "Announcement");
		if (w.view != null) {
			w.view.draw(g);
		} else {
			// After loading with no announcement, the notice form says so instead of staying on
			// "Loading...".
			GameCanvas.drawCentred(g, AnnouncementManager.loaded ? "No announcement" : "Loading...", 200, 0xb0c0d8);
		}
	}

	static void noticeLogic(Widget w) {
		// The single-row view is built once, on the first tick after the announcement arrives;
		// later ticks only update it.
		if (w.view == null && AnnouncementManager.announcement != null) {
			DrawContext list = new DrawContext();
			list.setBoundsRect(52, 70, 216, 390);
			ActionList rows = new ActionList();
			rows.items.addElement(new TitleContentPainter(w));
			list.setViewsModel(rows);
			w.view = list;
		} else if (w.view != null) {
			w.view.update();
		}
	}

	// ---- cloud backups

	static void openBackups(Widget w) {
		w.setIcon(GameCanvas.buttonSprites[3]);
		// Reset so the draw shows "Loading..." and the row taps ignore the old list until the task
		// sets it again.
		PlayerSession.backupLoaded = false;
		loadBackups(w, false);
	}

	/** Lists the server's backups; upload: this game is put there first. */
	static void loadBackups(Widget w, final boolean upload) {
		GameCanvas.actionQueue.enqueue(new BackgroundTask(w) {
			public void execute() throws IOException {
				try {
					if (upload) {
						PlayerSession.uploadBackup();
					}
					PlayerSession.backups = PlayerSession.listBackups();
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(e.toString());
				}
				PlayerSession.backupLoaded = true;
			}
		});
	}

	static void drawBackups(Graphics g, Widget w) {
		title(g, "Cloud backups");
		ArrayList list = PlayerSession.backupLoaded ? PlayerSession.backups : null;
		for (int i = 0; list != null && i < list.size(); i++) {
			Properties p = (Properties) list.get(i);
			int y = ROW_Y + i * ROW_H;
			g.setColor(0x1c2c44);
			g.fillRect(20, y, 280, ROW_H - 6);
			g.setColor(0xffffff);
			g.drawString(p.getProperty(PlayerSession.SAVE_DES_NAME, "?") + "  Lv " + p.getProperty(PlayerSession.SAVE_DES_LEVEL, "?"),
					30, y + 6, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xb0c0d8);
			g.drawString(p.getProperty(PlayerSession.SAVE_DES_DATE), 30, y + 8 + FONT_HEIGHT, Graphics.LEFT | Graphics.TOP);
		}
		if (list == null || list.size() == 0) {
			GameCanvas.drawCentred(g, list == null ? "Loading..." : "No backups yet", 200, 0xb0c0d8);
		}
		button(g, rectMiddle, "Save now", false);
		button(g, rectNext, "New game", false);
	}

	static void backupsLogic(Widget w) {
		if (tapped(rectMiddle)) {
			// The game is saved locally (every slot and the command repository) first. It is
			// uploaded only when online, and then the list reloads.
			GameCanvas.saveManager.applySlot(true, com.app.storage.SaveManager.ALL);
			GameCanvas.commandRepository.saveRepo(com.app.storage.CommandRepository.COMMAND);
			if (SgpConnection.checkOnline(w)) {
				loadBackups(w, true);
			}
		} else if (tapped(rectNext)) {
			// new game, once the question 7619 is answered yes (GameCanvas.onConfirm)
			w.setText(Widget.MSG_CONFIRM, 7619);
			w.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
		}
		ArrayList list = PlayerSession.backupLoaded ? PlayerSession.backups : null;
		for (int i = 0; list != null && i < list.size(); i++) {
			if (tapped(new int[] { 20, ROW_Y + i * ROW_H, 280, ROW_H - 6 })) {
				// restored once the question 7615 is answered yes (GameCanvas.onConfirm)
				shownBackup = (Properties) list.get(i);
				// The tapped backup is kept in shownBackup for the confirm handler; nothing is
				// restored until the question is answered.
				w.setText(Widget.MSG_CONFIRM, 7615);
				w.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
			}
		}
	}

	// ---- ranking (form 79)

	/** Shows a board on the ranking page: the part of it around the player. */
	static void showBoard(Widget w, String boardId) {
		// The board id goes into the static Widget.rankBoard, which the tab highlight and the Mine
		// and Top taps read later.
		w.bindBoard(boardId);
		LeaderBoardHelper.loadLeaderBoardScores(w, w, boardId);
	}

	static void drawRanking(Graphics g, Widget w) {
		title(g, "Ranking");
		// a campaign's ranking (rankingFromCampaign) shows its own board only
		for (int i = 0; !GameCanvas.rankingFromCampaign && i < rectTabs.length; i++) {
			button(g, rectTabs[i], boardNames[i], rankBoards[i].equals(Widget.rankBoard));
		}
		LeaderBoardScore[] scores = LeaderBoardHelper.leaderBoardScores;
		// With no player, own is null, so equals never matches and no row is highlighted.
		String own = PlayerSession.player == null ? null : PlayerSession.player.getId();
		for (int i = 0; scores != null && i < scores.length; i++) {
			// Score rows are 28 pixels apart, with a 26 pixel highlight starting 2 pixels above
			// the text.
			int y = ROW_Y + i * 28;
			if (scores[i].getPlayerId().equals(own)) {
				g.setColor(0x284c7c);
				g.fillRect(20, y - 2, 280, 26);
			}
			g.setColor(0xffffff);
			g.drawString(scores[i].getRank() + ".", 50, y, Graphics.RIGHT | Graphics.TOP);
			g.drawString(scores[i].getPlayerName(), 60, y, Graphics.LEFT | Graphics.TOP);
			g.drawString(String.valueOf(scores[i].getScore()), 290, y, Graphics.RIGHT | Graphics.TOP);
		}
		if (scores != null && scores.length == 0) {
			GameCanvas.drawCentred(g, "No scores yet", 200, 0xb0c0d8);
		}
		button(g, rectPrev, "Mine", false);
		button(g, rectNext, "Top", false);
	}

	static void rankingLogic(Widget w) {
		for (int i = 0; !GameCanvas.rankingFromCampaign && i < rectTabs.length; i++) {
			if (tapped(rectTabs[i])) {
				showBoard(w, rankBoards[i]);
			}
		}
		// Mine makes the same load call as showBoard; Top calls submitLeaderBoardScores. Both use
		// the board shown now.
		if (tapped(rectPrev)) {
			LeaderBoardHelper.loadLeaderBoardScores(w, w, Widget.rankBoard);
		} else if (tapped(rectNext)) {
			LeaderBoardHelper.submitLeaderBoardScores(w, w, Widget.rankBoard);
		}
	}

	// ---- online reward (no form: the answer shows on the hub)

	/** Claims today's online reward; without one the reward service tells why (none, or taken). */
	static void claimOnlineReward(Widget hub) {
		if (!SgpConnection.checkOnline(hub)) {
			return;
		}
		// The period key is the server's day as yyyyMMdd in the default time zone, taken from
		// serverTime so a wrong local clock does not pick another day.
		final String period = new SimpleDateFormat("yyyyMMdd").format(new Date(GameUtil.serverTime()));
		GameCanvas.actionQueue.enqueue(new BackgroundTask(hub) {
			public void execute() {
				// The reward check runs inside the queued task, not on the tick that handled the
				// tap.
				if (RewardHelper.hasReward(period)) {
					RewardHelper.claimPeriodReward(view, period);
				} else {
					RewardHelper.rewardService.getPeriodReward(period);
				}
			}
		});
	}

	// ---- drawing and input helpers

	static void title(Graphics g, String text) {
		g.setFont(fontBold);
		GameCanvas.drawCentred(g, text, 16, 0xffffff);
		// The small font is restored so all text after the title uses fontSmall.
		g.setFont(fontSmall);
	}

	static void button(Graphics g, int[] r, String label, boolean on) {
		// A button looks pressed while the pointer is down inside it, or when on marks the
		// selected tab.
		boolean down = GameCanvas.pointerDown && GameCanvas.isTouchIn(r);
		g.setColor(on || down ? 0x3070c0 : 0x204880);
		g.fillRect(r[0], r[1], r[2], r[3]);
		g.setColor(0xffffff);
		// The label is centred in the rect: for rectMiddle it sits at x 160, y 432 - FONT_HEIGHT /
		// 2.
		g.drawString(label, r[0] + r[2] / 2, r[1] + r[3] / 2 - FONT_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
	}

	static boolean tapped(int[] r) {
		// The hit test result is passed to GameCanvas.consumeRelease, which decides whether this
		// counts as a tap.
		return GameCanvas.consumeRelease(GameCanvas.isTouchIn(r));
	}
}
