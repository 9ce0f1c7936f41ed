/*
 * Static state and drawing for the lottery screen. startLoad sets loading and queues
 * LotteryLoadTask, which fills the images, sprites, balls and entries declared here and then
 * clears loading; until then paint draws only a black fill. update advances the lianchou animation
 * and spawns ball particles once it finishes. release drops the images and releases their sprites.
 * Every field is static, so all callers share one set of these resources.
 */
package com.app.lottery;

import com.game.online.service.GachaBoxInfo;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.particle.OptionStars;
import com.a.a.particle.StarField;

import me.gall.game.GameCanvas;
import me.gall.game.Refreshable;
import me.gall.game.RewardItem;
import me.gall.game.Sprite;
import me.gall.game.Widget;

public class LotteryScreen implements Refreshable {

    static Image lotteryImage;
    public static Sprite lotteryFrame;
    static Image lianchouImage;
    public static Sprite lianchouFrame;
    static OptionStars leftBall;
    static OptionStars rightBall;
    static Image guangImage;
    static Sprite glowFrameA;
    static Sprite glowFrameB;
    static Image lotteryEffectImage;
    static Sprite lotteryEffectFrame;
    static Image upgradeEffectImage;
    static Sprite upgradeFrameA;
    static Sprite upgradeFrameB;
    static RewardItem[] entries;
    /**
     * Read as x, y, width and height by the reward list's bounds.
     */
    static final int[] rewardPositions = {0, 323, 320, 110};
    static final int VIEW_PRICE_LEFT_X = 90;
    static final int VIEW_PRICE_LEFT_Y = 220;
    static final int VIEW_PRICE_RIGHT_X = 238;
    static final int VIEW_PRICE_RIGHT_Y = 218;
    static final int VIEW_LIST_MESSAGE_Y = 350;
    static final int VIEW_LIST_BACK_Y = 365;
    static final int OPTION_STAR_FRAME_RANG = 7;
    static final int OPTION_STAR_MAX = 5;
    /**
     * True from startLoad until LotteryLoadTask finishes; while it is set, paint skips everything
     * after the black fill.
     */
    static boolean loading = false;

    public static void paintBalls(Graphics canvas) {
        leftBall.draw(canvas);
        rightBall.draw(canvas);
    }

    /**
     * Opens the panel over the full 320 by 480 area and installs a fresh StageState for the chosen
     * box, starting at step 0 and tick 0.
     */
    public static void enter(Widget view, Widget panel, GachaBoxInfo card) {
        panel.open(180, 0, 0, 320, 480, true);
        panel.refresh();
        LotteryStageRenderer.setStage(new StageState(card));
    }

    public static void paint(Graphics canvas, Widget view) {
        // Draws only when the view has no focused child or the main panel asks for a redraw.
        if (view.focusIndex < 0 || GameCanvas.mainPanel.redraw) {
            Widget firstChild = view.children[0];
            canvas.setColor(0);
            canvas.fillRect(0, 0, 320, 480);
            if (!loading) {
                if (lotteryFrame != null) {
                    lotteryFrame.drawFrame(canvas, 0, 0, 0);
                }

                GameCanvas.drawFullScreen(canvas);
                LotteryStageRenderer.paintPrices(canvas);
                GameCanvas.panelSprite.drawFrame(canvas, 160, 365, 232);
                GameCanvas.frameSprite.drawAndHit(canvas, view, firstChild.position, 260, 445, 169, 1);
                // When listView is null, no prizes were listed, so a text label is drawn in its
                // place.
                if (view.listView != null) {
                    view.listView.draw(canvas);
                } else {
                    canvas.setFont(fontBold);
                    GameCanvas.drawLabelById(canvas, 7559, 160, 350, 17, 16777215, 16777215, 17, 0, 2);
                    canvas.setFont(fontSmall);
                }

                StarField.tickStars();
                if (lianchouFrame != null) {
                    lianchouFrame.drawSprite(canvas, 0, 0);
                }

                // lianchouFrame is checked for null here as it is just above.
                if (lianchouFrame != null && lianchouFrame.finished) {
                }

                paintBalls(canvas);
            }
        }
    }

    public static void startLoad(Widget view) {
        loading = true;
        GameCanvas.actionQueue.enqueue(new LotteryLoadTask(view, view));
    }

    public static void release(Widget view) {
        // Each image reference guards the release of the sprites built from it, so sprites loaded
        // together are freed together; leftBall and rightBall must still be non-null here.
        if (lotteryImage != null) {
            lotteryImage = null;
            lotteryFrame.release();
            lotteryFrame = null;
        }

        if (lianchouImage != null) {
            lianchouImage = null;
            lianchouFrame.release();
            lianchouFrame = null;
        }

        if (guangImage != null) {
            guangImage = null;
            glowFrameA.release();
            glowFrameA = null;
            glowFrameB.release();
            glowFrameB = null;
        }

        if (lotteryEffectImage != null) {
            lotteryEffectImage = null;
            lotteryEffectFrame.release();
            lotteryEffectFrame = null;
        }

        if (upgradeEffectImage != null) {
            upgradeEffectImage = null;
            upgradeFrameA.release();
            upgradeFrameA = null;
            upgradeFrameB.release();
            upgradeFrameB = null;
        }

        view.listView = null;
        leftBall.release();
        leftBall = null;
        rightBall.release();
        rightBall = null;
    }

    public static void update() {
        lianchouFrame.update();
        updateBalls();
    }

    /**
     * Balls spawn on every update after the lianchou animation has finished, not just once.
     */
    public static void updateBalls() {
        if (lianchouFrame.finished) {
            leftBall.spawn();
            rightBall.spawn();
        }

    }



}
