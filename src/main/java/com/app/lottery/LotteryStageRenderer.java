/*
 * Drives the lottery draw animation held in a StageState through steps 0 to 3 and paints it.
 * setStage must run first. updateStage is called each tick to advance the step, paintStage draws
 * the current step, and finishStage jumps straight to step 3. release clears the stage and rewinds
 * LotteryScreen's sprites for the next run. The stage's bars, balls and entries arrays are indexed
 * together, so balls and entries need at least as many elements as bars.
 */
package com.app.lottery;

import javax.microedition.lcdui.Graphics;
import com.game.core.ui.Point;

import me.gall.game.GameCanvas;
import me.gall.game.Refreshable;
import me.gall.game.Sprite;
import me.gall.game.TalentNode;
import me.gall.game.Widget;
import me.gall.game.RewardItem;

public class LotteryStageRenderer implements Refreshable {

    private static final int STEP_0 = 0;
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    static StageState stage;
    private static final int fire_off_frame = 5;
    /**
     * Eleven points, with the last repeating the first to close the loop.
     */
    static int[][] circlePoints = {
        {160, 100}, {243, 126}, {290, 197}, {290, 284}, {244, 355},
        {160, 381}, {76, 355}, {30, 284}, {30, 197}, {77, 126}, {160, 100}
    };
    static int[] titlePosition = {122, 174};
    static int[] centerPosition = {160, 217};
    /**
     * Derived from centerPosition: {160 - 64, 217 - 68} = {96, 149}.
     */
    static int[] leftTopPosition = {centerPosition[0] - 64, centerPosition[1] - 68};
    private static int[] priceLeftPosition = {98, 8};
    private static int[] priceRightPosition = {248, 7};
    static int[] buttonLeftPosition = {86, 410};
    static int[] buttonRightPosition = {14, 410};



    public static void paintFrame(Graphics canvas) {
        paintPrices(canvas);
        GameCanvas.panelSprite.drawFrame(canvas, 0, 0, 234);
    }

    /**
     * labels[0] of the first player sprite is drawn at the right position and labels[1] at the
     * left one.
     */
    public static void paintPrices(Graphics canvas) {
        Sprite player = GameCanvas.players[0];
        GameCanvas.panelSprite.drawFrame(canvas, 0, 0, 230);
        GameCanvas.drawNumber(canvas, 34, false, GameCanvas.parseCount(player.labels[0]), priceRightPosition[0], priceRightPosition[1], 20);
        GameCanvas.drawNumber(canvas, 79, false, GameCanvas.parseCount(player.labels[1]), priceLeftPosition[0], priceLeftPosition[1], 20);
    }



    public static void setStage(StageState stageData) {
        stage = stageData;
    }

    /**
     * Appends a bag node filled from columns 1, 11, 12 and 35 of the item's row; reward.id must
     * index itemInfo.
     */
    public static void addItemToBag(TalentNode bag, RewardItem reward) {
        int itemId = reward.id;
        TalentNode newNode = TalentNode.acquire();
        // The cast keeps only the low byte, so a column-1 value above 127 becomes negative.
        newNode.kind = (byte) GameCanvas.itemInfo[itemId][1];
        newNode.index = itemId;
        newNode.rank = GameCanvas.itemInfo[itemId][11];
        newNode.weight = GameCanvas.itemInfo[itemId][12];
        newNode.group = GameCanvas.itemInfo[itemId][35];
        bag.last().insertAfter(newNode);
    }

    public static void paintStage(Graphics canvas, Widget widget) {
        int barIndex;
        LotteryScreen.lotteryFrame.drawSprite(canvas, 0, 0);
        paintFrame(canvas);
        if (stage.frameTimer != null) {
            stage.frameTimer.drawSprite(canvas, 0, 0);
        }

        switch (stage.step) {
            case 2:
                barIndex = 0;
                // Only the first unfinished bar is painted each frame. Balls up to it are drawn
                // and ticked, finished bars are skipped, and the loop breaks at it; e.g. with bars
                // 0 and 1 done, balls 0 to 2 draw and bar 2 animates.
                while (barIndex < stage.bars.length) {
                    stage.balls[barIndex].drawCentered(canvas, 20);
                    stage.balls[barIndex].tick();
                    if (stage.bars[barIndex].isFinished()) {
                        ++barIndex;
                        continue;
                    }
                    // Quality 5 or 6 puts glowFrameB behind the bar; any other quality uses
                    // glowFrameA.
                    if (stage.entries[barIndex].quality.intValue() != 5 && stage.entries[barIndex].quality.intValue() != 6) {
                        LotteryScreen.glowFrameA.drawSprite(canvas, 0, 0);
                    } else {
                        LotteryScreen.glowFrameB.drawSprite(canvas, 0, 0);
                    }
                    stage.bars[barIndex].paint(canvas);
                    // When this bar finishes during paint and is not the last, earlier balls are
                    // moved before the next bar starts.
                    if (!stage.bars[barIndex].isFinished() || barIndex >= stage.bars.length - 1) {
                        break;
                    }
                    moveSlotsFrom(barIndex);
                    break;
                }
                break;
            case 3:
                for (barIndex = 0; barIndex < stage.bars.length; ++barIndex) {
                    stage.balls[barIndex].drawCentered(canvas, 20);
                    stage.balls[barIndex].tick();
                }
                break;
            default:
                break;
        }

    }

    public static void startLoad(Widget view) {
        GameCanvas.actionQueue.enqueue(new CardLoadTask(view, view));
    }

    public static void release(Widget view) {
        stage.clear();
        stage = null;
        // Rewinding every sprite lets the next draw replay its animations from the start.
        LotteryScreen.lotteryFrame.restartFrame();
        LotteryScreen.glowFrameA.restartFrame();
        LotteryScreen.glowFrameB.restartFrame();
        LotteryScreen.lotteryEffectFrame.restartFrame();
        LotteryScreen.lianchouFrame.restartFrame();
        LotteryScreen.upgradeFrameA.restartFrame();
        LotteryScreen.upgradeFrameB.restartFrame();
    }

    public static boolean updateStage(Widget view) {
        ++stage.tick;
        switch (stage.step) {
            case 0:
                stage.frameTimer.advanceAnim();
                // Step 0 lasts (entries + 5) * 2 ticks, so 10 entries give 30 ticks; frameTimer
                // must be set for this step.
                if (stage.tick >= (stage.entries.length + fire_off_frame) * 2) {
                    ++stage.step;
                }
                break;
            case 1:
                if (LotteryScreen.lotteryFrame.finished) {
                    ++stage.step;
                } else {
                    LotteryScreen.lotteryFrame.advanceAnim();
                }
                break;
            case 2:
                // Step 2 ends once the last bar has finished; step 3 returns true on every later
                // call.
                if (stage.bars[stage.bars.length - 1].isFinished()) {
                    ++stage.step;
                } else {
                    LotteryScreen.glowFrameB.update();
                    LotteryScreen.glowFrameA.update();
                }
                break;
            case 3:
                return true;
        }

        return false;
    }

    public static void moveSlotsFrom(int barIndex) {
        LotteryScreen.glowFrameA.restartFrame();
        LotteryScreen.glowFrameB.restartFrame();
        LotteryScreen.lotteryEffectFrame.restartFrame();
        LotteryScreen.upgradeFrameA.restartFrame();
        LotteryScreen.upgradeFrameB.restartFrame();

        // Balls 0 to barIndex move to the x of buttonRightPosition and one FONT_HEIGHT below their
        // current y, so each finished bar pushes the earlier balls down one line.
        for (int i = 0; i <= barIndex; ++i) {
            stage.balls[i].setTarget(new Point(buttonRightPosition[0], 
                    stage.balls[i].getPosition().y + FONT_HEIGHT));
        }

    }

    public static void finishStage() {
        stage.step = 3;
        for (int i = 0; i < stage.bars.length; ++i) {
            // Each unfinished bar except the last shifts balls. For example, three unfinished bars
            // call moveSlotsFrom(0) and moveSlotsFrom(1), moving ball 0 twice and ball 1 once.
            if (!stage.bars[i].isFinished() && i < stage.bars.length - 1) {
                moveSlotsFrom(i);
            }
        }

    }

    public static StageState getStage() {
        return stage;
    }
}
