/*
 * Per-draw animation state: parallel entries, bars and balls arrays, the frameTimer backdrop, the
 * step and tick counters, and the chosen gacha box. clear drops everything except entries.
 */
package com.app.lottery;

import com.game.online.service.GachaBoxInfo;

import me.gall.game.Backdrop;
import me.gall.game.EffectChain;
import me.gall.game.RewardItem;
import me.gall.game.TextEffect;

public class StageState {

    public RewardItem[] entries;
    EffectChain[] bars;
    TextEffect[] balls;
    Backdrop frameTimer;
    int step;
    int tick;
    private GachaBoxInfo box;

    public StageState(GachaBoxInfo box) {
        this.box = box;
        this.step = 0;
        this.tick = 0;
    }

    public void clear() {
        this.bars = null;
        this.balls = null;
        this.frameTimer = null;
        this.box = null;
    }

    public GachaBoxInfo getBox() {
        return this.box;
    }
}
