/*
 * Draws one campaign entry and handles its touch. draw paints a base frame chosen from the
 * campaign icon. For a star campaign it then adds a row of star frames, and for a timed campaign
 * it adds the remaining time as text, all through the StageRating panel's button and clipped to
 * the panel bounds. onTouch hands the main panel's first child to WonderlandPanel, then records
 * this badge's index in the shared lastIndex.
 */
package com.app.cache;

import javax.microedition.lcdui.Graphics;
import com.game.core.ui.DrawContext;
import com.app.campaign.CampaignType;

import java.util.Vector;

import me.gall.sgp.sdk.entity.app.Campaign;
import me.gall.game.GameConstants;
import me.gall.game.GameUtil;
import me.gall.game.GameCanvas;
import me.gall.game.Widget;

public class CampaignBadge implements com.game.core.ui.Widget, GameConstants {
	/**
	 * Shared by every badge; stays -1 until some badge is touched.
	 */
	public static int lastIndex = -1;

	StageRating panel;

	Widget screen;

	int index;

	boolean selected;

	Campaign campaign;

	/**
	 * The panel argument is cast to StageRating, so any other DrawContext throws
	 * ClassCastException here.
	 */
	public CampaignBadge(DrawContext panel, Widget screen, int index, Campaign campaign) {
		this.panel = (StageRating) panel;
		this.screen = screen;
		this.index = index;
		this.campaign = campaign;
	}

	@Override
	public void draw(Graphics canvas, int rx, int ry, int w, int h, Vector columns, int row, boolean selected, int percent, int flags) {
		this.selected = selected;
		panel.getButton().drawFrame(canvas, rx, ry, 40 + GameCanvas.parseCount(campaign.getIcon()));
		if (CampaignType.STARS.equals(campaign.getType())) {
			{
				canvas.setClip(panel.bounds.x, panel.bounds.y, panel.bounds.w, panel.bounds.h);
				panel.getButton().drawFrame(canvas, rx, ry, 16);
				int starSize = StageController.getTriesLeft();
				canvas.setClip(panel.bounds.x, panel.bounds.y, panel.bounds.w, panel.bounds.h);
				int totalStar = GameCanvas.stageTable[GameCanvas.findFirstFlag()][10];
				// Draws starSize frames counting down from totalStar; with totalStar 5 and
				// starSize 2 it draws star 5 at rx + 50 and star 4 at rx + 30, and with starSize 0
				// or less it draws nothing.
				for (int star = totalStar; star > totalStar - starSize; star--) {
					// Step is 20 pixels; with totalStar 5 the offset is rx - 50 + star * 20, and
					// each missing slot shifts the row 20 pixels right.
					panel.getButton().drawFrame(canvas, rx - (50 - ((5 - totalStar) * 20)) + (star * 20), ry, 0x2b);
				}
			}
		} else if (CampaignType.TIMED.equals(campaign.getType())) {
			{
				canvas.setClip(panel.bounds.x, panel.bounds.y, panel.bounds.w, panel.bounds.h);
				panel.getButton().drawFrame(canvas, rx, ry, 16);
				String s = GameUtil.formatClock(campaign.getEndTime() - GameUtil.serverTime());
				canvas.setClip(panel.bounds.x, panel.bounds.y, panel.bounds.w, panel.bounds.h);
				canvas.setFont(GameConstants.fontBold);
				GameCanvas.drawOutlinedText(canvas, s, rx + 220, ry + 35, 17, 0xfffc, 0xfffc);
				canvas.setFont(GameConstants.fontSmall);
			}
		}
	}

	@Override
	public void onTouch(int x, int y) {
		WonderlandPanel.onTouch(GameCanvas.mainPanel.children[0]);
		lastIndex = index;
	}
}
