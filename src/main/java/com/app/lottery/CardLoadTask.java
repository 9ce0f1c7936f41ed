/*
 * Runs a draw for the current lottery stage's box and, when it returns entries, charges the box
 * cost and builds the reveal animations for each entry on the shared LotteryStageRenderer.stage.
 * execute holds the whole flow: a missing stage, a draw failure or an empty result each set
 * owner.resultCode to -1 and show a message on GameCanvas.mainPanel with the two button sprites.
 * On success the entries array sizes the sprites, bars, balls and frameTimer built after it, so
 * the draw must finish before any of them is allocated. Each entry is also added to
 * GameCanvas.panels[9] and given an EffectChain of three movers.
 */
package com.app.lottery;

import com.game.online.service.GachaDraw;
import com.game.online.service.SgpConnection;
import com.game.core.ui.Point;
import com.app.storage.SaveManager;

import me.gall.sgp.node.exception.SgpException;
import me.gall.game.Backdrop;
import me.gall.game.BackgroundTask;
import me.gall.game.EffectChain;
import me.gall.game.GameCanvas;
import me.gall.game.Sprite;
import me.gall.game.Widget;
import me.gall.game.TextEffect;
import me.gall.game.TextEffectType;
import me.gall.game.TrailMover;

final class CardLoadTask extends BackgroundTask {
   final Widget owner;

   /**
    * view goes to the superclass; owner is the one whose resultCode is set on failure.
    */
   CardLoadTask(Widget view, Widget owner) {
      super(view);
      this.owner = owner;
   }

   @Override
   public void execute() {
      // Without a stage there is no box to draw from, so the task fails before any draw is tried.
      if (LotteryStageRenderer.stage == null) {
         owner.resultCode = -1;
         GameCanvas.mainPanel.setText(118, 7547);
         GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      } else {
         try {
            // The draw result replaces any entries left from an earlier run; on the success path
            // every array below is sized from it.
            LotteryStageRenderer.stage.entries = GachaDraw.drawForBox(LotteryStageRenderer.stage.getBox());
         } catch (Throwable error) {
            // An SgpException cause stores its message in SgpConnection.errorMessage and returns
            // early with its own message. Any other Throwable clears entries, so the null or empty
            // branch below reports the failure.
            if (error.getCause() instanceof SgpException) {
               SgpConnection.errorMessage = error.getCause().getMessage();
               error.printStackTrace();
               owner.resultCode = -1;
               GameCanvas.mainPanel.setText(118, 7594);
               GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
               return;
            }

            error.printStackTrace();
            LotteryStageRenderer.stage.entries = null;
         }

         // Reached after a normal draw or after a failure that was not an SgpException; a null or
         // zero-length result goes to the failure branch at the end.
         if (LotteryStageRenderer.stage.entries != null && LotteryStageRenderer.stage.entries.length > 0) {
            // The box type's text before its first underscore picks the charge: for a type such as
            // "token_x" the prefix is "token" and 30 is subtracted from labels[9] through
            // calcString, "gold" subtracts 10, and any other prefix charges nothing and skips the
            // save. A type with no underscore is compared whole.
            if ("token".equals(LotteryStageRenderer.stage.getBox().getType().split("_")[0])) {
               GameCanvas.players[0].labels[9] = GameCanvas.calcString(GameCanvas.players[0].labels[9], "-", 30);
               GameCanvas.saveManager.applySlot(true, SaveManager.PLAYER_TEAM_VALUE);
            } else if ("gold".equals(LotteryStageRenderer.stage.getBox().getType().split("_")[0])) {
               GameCanvas.players[0].labels[9] = GameCanvas.calcString(GameCanvas.players[0].labels[9], "-", 10);
               GameCanvas.saveManager.applySlot(true, SaveManager.PLAYER_TEAM_VALUE);
            }

            // Both glow frames are centred on the stage centre before the entries are laid out.
            LotteryScreen.glowFrameA.setAnchor(LotteryStageRenderer.centerPosition[0], LotteryStageRenderer.centerPosition[1]);
            LotteryScreen.glowFrameB.setAnchor(LotteryStageRenderer.centerPosition[0], LotteryStageRenderer.centerPosition[1]);
            Sprite[] sprites = new Sprite[LotteryStageRenderer.stage.entries.length];
            LotteryStageRenderer.stage.bars = new EffectChain[LotteryStageRenderer.stage.entries.length];
            LotteryStageRenderer.stage.balls = new TextEffect[LotteryStageRenderer.stage.entries.length];
            // frameTimer holds one entry per sprite; its second argument grows with the count, so
            // 10 entries give (10 + 5) * 2 = 30.
            LotteryStageRenderer.stage.frameTimer = new Backdrop(sprites.length, (LotteryStageRenderer.stage.entries.length + 5) * 2, -1);
            // Called once, before the loop starts adding entries to panels[9].
            GameCanvas.clearSlotNine();

            for (int i = 0; i < LotteryStageRenderer.stage.entries.length; i++) {
               LotteryStageRenderer.addItemToBag(GameCanvas.panels[9], LotteryStageRenderer.stage.entries[i]);
               // the entry's quality picks the sprite frame and the name colour
               switch (LotteryStageRenderer.stage.entries[i].quality) {
                  // Qualities 1-2, 3-4 and 5-6 share a sprite frame (1, 2 or 3) and a name colour;
                  // the name comes from stringTable at the entry id plus 4353.
                  case 1:
                  case 2:
                     sprites[i] = new Sprite(33, 33, 1, LotteryScreen.lotteryImage, true);
                     LotteryStageRenderer.stage.balls[i] = new TextEffect(
                        TextEffectType.MOVE_LINE, GameCanvas.buildColoredText(7571, "FFFFFF", GameCanvas.stringTable[LotteryStageRenderer.stage.entries[i].id + 4353], "1672D0")
                     );
                     break;
                  case 3:
                  case 4:
                     sprites[i] = new Sprite(33, 33, 2, LotteryScreen.lotteryImage, true);
                     LotteryStageRenderer.stage.balls[i] = new TextEffect(
                        TextEffectType.MOVE_LINE, GameCanvas.buildColoredText(7571, "FFFFFF", GameCanvas.stringTable[LotteryStageRenderer.stage.entries[i].id + 4353], "F00000")
                     );
                     break;
                  case 5:
                  case 6:
                     sprites[i] = new Sprite(33, 33, 3, LotteryScreen.lotteryImage, true);
                     LotteryStageRenderer.stage.balls[i] = new TextEffect(
                        TextEffectType.MOVE_LINE, GameCanvas.buildColoredText(7571, "FFFFFF", GameCanvas.stringTable[LotteryStageRenderer.stage.entries[i].id + 4353], "F2D959")
                     );
               }

               // Each name effect runs between the left and right button positions.
               LotteryStageRenderer.stage.balls[i].setPositions(new Point(LotteryStageRenderer.buttonLeftPosition[0], LotteryStageRenderer.buttonLeftPosition[1]), new Point(LotteryStageRenderer.buttonRightPosition[0], LotteryStageRenderer.buttonRightPosition[1]));
               LotteryStageRenderer.stage.bars[i] = new EffectChain();
               // A single entry takes circlePoints[0]; with more entries, entry i takes
               // circlePoints[i + 1], so circlePoints needs one more row than the entry count. The
               // timing values rise with i and fall with the count: of 10 entries, entry 0 gets 10
               // and 20, and entry 9 gets 28 and 2.
               if (LotteryStageRenderer.stage.entries.length == 1) {
                  LotteryStageRenderer.stage
                     .frameTimer
                     .addEntry(
                        sprites[i],
                        LotteryStageRenderer.circlePoints[i][0],
                        LotteryStageRenderer.circlePoints[i][1],
                        LotteryStageRenderer.circlePoints[i][0],
                        LotteryStageRenderer.circlePoints[i][1],
                        (i + 5) * 2,
                        (sprites.length - i) * 2,
                        (i + 5) * 2,
                        (sprites.length - i) * 2
                     );
               } else {
                  LotteryStageRenderer.stage
                     .frameTimer
                     .addEntry(
                        sprites[i],
                        LotteryStageRenderer.circlePoints[i + 1][0],
                        LotteryStageRenderer.circlePoints[i + 1][1],
                        LotteryStageRenderer.circlePoints[i + 1][0],
                        LotteryStageRenderer.circlePoints[i + 1][1],
                        (i + 5) * 2,
                        (sprites.length - i) * 2,
                        (i + 5) * 2,
                        (sprites.length - i) * 2
                     );
               }

               // Finds the itemTable row that matches column 14 of the entry's itemInfo; columns 3
               // and 4 of that row choose the icon sprite and the value passed with it below.
               int itemIndex = GameCanvas.indexOfValue(
                  GameCanvas.itemInfo[LotteryStageRenderer.stage.entries[i].id][14], GameCanvas.itemTable, 48
               );
               // Each bars[i] chain gets three movers in this order: the title effect, the framed
               // icon, then a one-entry icon backdrop.
               TrailMover titleMover = new TrailMover(LotteryScreen.lotteryEffectFrame, new Point(LotteryStageRenderer.titlePosition[0], LotteryStageRenderer.titlePosition[1]));
               LotteryStageRenderer.stage.bars[i].add(titleMover);
               Backdrop frame;
               // Qualities 5 and 6 use upgradeFrameB with 16 as the second argument; all other
               // qualities use upgradeFrameA with 12.
               if (LotteryStageRenderer.stage.entries[i].quality != 5 && LotteryStageRenderer.stage.entries[i].quality != 6) {
                  frame = new Backdrop(2, 12, -1);
                  frame.addEntry(
                     LotteryScreen.upgradeFrameA,
                     LotteryStageRenderer.leftTopPosition[0],
                     LotteryStageRenderer.leftTopPosition[1],
                     LotteryStageRenderer.leftTopPosition[0],
                     LotteryStageRenderer.leftTopPosition[1]
                  );
               } else {
                  frame = new Backdrop(2, 16, -1);
                  frame.addEntry(
                     LotteryScreen.upgradeFrameB,
                     LotteryStageRenderer.leftTopPosition[0],
                     LotteryStageRenderer.leftTopPosition[1],
                     LotteryStageRenderer.leftTopPosition[0],
                     LotteryStageRenderer.leftTopPosition[1]
                  );
               }

               frame.addEntry(
                  GameCanvas.iconSprites[GameCanvas.itemTable[itemIndex][3]],
                  GameCanvas.itemTable[itemIndex][4],
                  LotteryStageRenderer.centerPosition[0],
                  LotteryStageRenderer.centerPosition[1]
               );
               TrailMover mover = new TrailMover(frame, new Point(LotteryStageRenderer.centerPosition[0], LotteryStageRenderer.centerPosition[1]));
               LotteryStageRenderer.stage.bars[i].add(mover);
               // frame is reused for a new one-entry backdrop filled by addEntryTimed; the mover
               // added above already holds the earlier backdrop.
               frame = new Backdrop(1, 4, -1);
               frame.addEntryTimed(
                  GameCanvas.iconSprites[GameCanvas.itemTable[itemIndex][3]],
                  GameCanvas.itemTable[itemIndex][4],
                  LotteryStageRenderer.centerPosition[0],
                  LotteryStageRenderer.centerPosition[1],
                  0,
                  LotteryStageRenderer.centerPosition[1]
               );
               mover = new TrailMover(frame, new Point(LotteryStageRenderer.centerPosition[0], LotteryStageRenderer.centerPosition[1]));
               LotteryStageRenderer.stage.bars[i].add(mover);
            }
         } else {
            // A null or empty result, whether the draw returned it or the catch set it, fails with
            // its own message.
            owner.resultCode = -1;
            GameCanvas.mainPanel.setText(118, 7572);
            GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
         }
      }
   }
}
