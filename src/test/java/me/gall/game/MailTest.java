/*
 * Drives the mail form from the hub with taps at fixed screen points. Mails sent to the player
 * through SgpConnection.sgpApi appear five to a page, newest first. A row tap opens the read form
 * and marks that mail read. A claim grants the attachment's money once, saves it and removes the
 * mail. Paging before the first page or past the last shows a message and leaves pageIndex
 * unchanged. Each tap is followed by settle, so queued tasks have ended before any assertion.
 */
package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Image;

import me.gall.sgp.sdk.entity.app.Mail;

import org.junit.Before;
import org.junit.Test;

import com.app.storage.SaveManager;
import com.game.online.service.MailHelper;
import com.game.online.service.PlayerSession;
import com.game.online.service.SgpConnection;

/** The mail form from the hub: a page of mails, paging, reading one and taking its attachments. */
public class MailTest {
	static final int[] MAIL = { 232, 188 }, NEXT = { 260, 432 }, PREV = { 60, 432 }, CLAIM = { 160, 432 }, OK = { 160, 310 };

	@Before
	public void hub() throws Exception {
		TestEmulator.bootToHub();
		GameCanvas.mainPanel.resetChildren();
		GameCanvas.mainPanel.setText(0, -1);
		settle();
	}

	@Test
	public void aPageOfMailPagesOnReadsOneAndItsGiftIsGrantedOnceAndSaved() throws Exception {
		// Six mails carrying 10 to 15 fill a page of five and spill one onto a second page, so
		// "Gift 5" leads page one and "Gift 0", worth 10, is alone on page two.
		for (int i = 0; i < 6; i++) {
			Mail m = new Mail();
			m.setTitle("Gift " + i);
			m.setToId(PlayerSession.player.getId());
			m.setType(Integer.valueOf(0));
			m.setAttachment("[{\"ty\":\"MONEY\",\"count\":" + (10 + i) + "}]");
			SgpConnection.sgpApi.sendMail(m);
		}
		// Clearing the flag first means the hub's mark and the later assertTrue both come from
		// this check rather than from earlier state.
		MailHelper.hasMail = false;
		MailHelper.checkHasMail();
		assertEquals("the hub's Mail button has its mark", 0xe03030, hubPixel(GameCanvas.hubButtons[3][0] + 120, GameCanvas.hubButtons[3][1] + 13));
		tap(MAIL);
		Widget form = GameCanvas.mainPanel.children[0];
		assertEquals(GameConstants.FORM_MAIL, form.formId);
		assertEquals(5, MailHelper.mailList.size());
		assertEquals("Gift 5", title(0));
		assertEquals("Gift 1", title(4));
		assertTrue(MailHelper.hasMail);

		tap(NEXT);
		assertEquals(1, form.pageIndex);
		assertEquals("Gift 0", title(0));

		tap(new int[] { 100, OnlinePanels.ROW_Y + 20 });
		Widget read = form.children[0];
		assertEquals(GameConstants.FORM_MAIL_READ, read.formId);
		assertEquals(1, SgpConnection.sgpApi.receiveMails(PlayerSession.player, 1, 5, 0)[0].getStatus().intValue());

		int gold = gold();
		tap(CLAIM);
		assertEquals(7618, read.msgText);
		assertEquals(gold + 10, gold());
		assertTrue(!"Gift 0".equals(SgpConnection.sgpApi.receiveMails(PlayerSession.player, 1, 5, 0)[0].getTitle()));
		// Zeroing the gold in memory and then loading only the PLAYER_TEAM_VALUE slot shows that
		// the claimed 10 came back from the store.
		GameCanvas.players[0].labels[0] = GameCanvas.numberText(0);
		GameCanvas.saveManager.applySlot(false, SaveManager.PLAYER_TEAM_VALUE);
		assertEquals("the gold was saved", gold + 10, gold());

		tap(OK);
		// After the notice is dismissed, the same read form is claimed again; the grant must not
		// repeat.
		tap(CLAIM);
		assertEquals(7617, read.msgText);
		assertEquals(gold + 10, gold());
	}

	@Test
	public void pagingBeforeTheFirstOrPastTheLastPageSaysSoAndStaysPut() throws Exception {
		tap(MAIL);
		Widget form = GameCanvas.mainPanel.children[0];
		tap(PREV);
		assertEquals(7560, form.msgText);
		assertEquals(0, form.pageIndex);
		tap(OK);
		int pages = 0;
		// Taps next until a message appears, with a bound of 20 taps; the refused tap is counted
		// too, so the last page's index is pages - 1.
		while (form.msgText < 0 && pages < 20) {
			tap(NEXT);
			pages++;
		}
		assertEquals(7561, form.msgText);
		assertEquals(pages - 1, form.pageIndex);
		assertTrue(MailHelper.mailList.size() > 0);
	}

	static int hubPixel(int x, int y) {
		Image screen = Image.createImage(320, 480);
		GameCanvas.drawHub(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static String title(int i) {
		return ((MailItem) MailHelper.mailList.get(i)).getTitle();
	}

	static int gold() {
		return GameCanvas.parseIntOrZero(GameCanvas.players[0].labels[0]);
	}

	/** A tap and the ticks until the tasks it queued have ended. */
	static void tap(int[] at) throws Exception {
		TestEmulator.tap(at[0], at[1]);
		settle();
	}

	/** Ticks until the queued tasks have ended, and once more so the form sees what they did. */
	static void settle() throws Exception {
		TestEmulator.settle();
	}
}
