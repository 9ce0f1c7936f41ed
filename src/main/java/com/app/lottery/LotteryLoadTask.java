/*
 * Background task that prepares the lottery screen. It loads the screen's images into
 * LotteryScreen's static sprites and particle balls, fetches the prize list for
 * GachaDraw.tokenTenBox, and builds a horizontal list on the owner with one EntryPainter per
 * prize. It ends by clearing LotteryScreen.loading, which lets LotteryScreen.paint draw more than
 * its black fill.
 */
package com.app.lottery;

import com.game.online.service.GachaDraw;
import com.game.online.service.SgpConnection;
import javax.microedition.lcdui.Image;
import com.a.a.particle.OptionStars;
import com.game.core.ui.ActionList;

import java.io.IOException;
import java.util.Vector;

import me.gall.sgp.node.exception.SgpException;
import me.gall.game.BackgroundTask;
import me.gall.game.GameCanvas;
import me.gall.game.Sprite;
import me.gall.game.Widget;

final class LotteryLoadTask extends BackgroundTask {

    final Widget owner;

    LotteryLoadTask(Widget view, Widget owner) {
        super(view);
        this.owner = owner;
    }

    @Override
    public void execute() throws IOException {
        // An image that fails to load throws IOException out of execute before loading is cleared.
        LotteryScreen.lotteryImage = Image.createImage("/10lottery");
        LotteryScreen.lotteryFrame = new Sprite(33, 33, 0, LotteryScreen.lotteryImage, false);
        LotteryScreen.lianchouImage = Image.createImage("/10lianchou");
        LotteryScreen.lianchouFrame = new Sprite(35, 35, 0, LotteryScreen.lianchouImage, false);
        // Both balls share the lianchou image and its frame size of 35; they differ in the
        // argument 2 or 1 and in the rectangle they draw in.
        LotteryScreen.leftBall = new OptionStars(LotteryScreen.lianchouImage, 35, 2, rectGoldDraw);
        LotteryScreen.rightBall = new OptionStars(LotteryScreen.lianchouImage, 35, 1, rectTokenDraw);
        LotteryScreen.guangImage = Image.createImage("/guang");
        LotteryScreen.glowFrameA = new Sprite(34, 34, 0, LotteryScreen.guangImage, false);
        LotteryScreen.glowFrameB = new Sprite(34, 34, 1, LotteryScreen.guangImage, false);
        LotteryScreen.lotteryEffectImage = Image.createImage("/Lottery");
        LotteryScreen.lotteryEffectFrame = new Sprite(96, 96, 5, LotteryScreen.lotteryEffectImage, false);
        LotteryScreen.upgradeEffectImage = Image.createImage("/EFF_upgrade");
        LotteryScreen.upgradeFrameA = new Sprite(31, 31, 4, LotteryScreen.upgradeEffectImage, false);
        LotteryScreen.upgradeFrameB = new Sprite(31, 31, 5, LotteryScreen.upgradeEffectImage, false);

        try {

            LotteryScreen.entries = GachaDraw.getLotteryPrizes(GachaDraw.tokenTenBox);
        } catch (Throwable error) {
            if (error.getCause() instanceof SgpException) {
                SgpConnection.errorMessage = error.getCause().getMessage();
                GameCanvas.mainPanel.setText(118, 7594);
                GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            } else {
                GameCanvas.mainPanel.setText(118, 7559);
                GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            }

            error.printStackTrace();
        }

        // Without prizes the owner's listView stays as it was, and LotteryScreen.paint draws its
        // fallback label when that view is null.
        if (LotteryScreen.entries != null) {
            this.owner.listView = new ScrollBarPainter();
            // rewardPositions gives x 0, y 323, width 320 and height 110; each prize gets an
            // 88-pixel column.
            this.owner.listView.setBoundsRect(LotteryScreen.rewardPositions[0], LotteryScreen.rewardPositions[1], LotteryScreen.rewardPositions[2], LotteryScreen.rewardPositions[3]);
            this.owner.listView.setColWidth(88);
            this.owner.listView.setHorizontal(true);
            ActionList list = new ActionList();
            list.items = new Vector<>();

            for (int i = 0; i < LotteryScreen.entries.length; ++i) {
                EntryPainter painter = new EntryPainter(LotteryScreen.entries[i]);
                list.items.addElement(painter);
            }

            this.owner.listView.setViewsModel(list);
            this.owner.listView.setScrollX(30);
        }

        LotteryScreen.loading = false;
    }
}
