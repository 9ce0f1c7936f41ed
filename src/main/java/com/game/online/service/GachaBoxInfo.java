package com.game.online.service;

import me.gall.sgp.sdk.entity.app.GachaBox;
import me.gall.sgp.sdk.entity.app.Lottery;

/**
 * A gacha box as the lottery screens use it: its id, its type (gold_1, token_10, gold_t, token_t)
 * and, for the box whose pool was fetched, its lotteries.
 */
public class GachaBoxInfo
{
    final Integer id;
    final String type;
    final Lottery[] lotteries;

    /**
     * Reads the box's three fields once and does not keep the box.
     */
    public GachaBoxInfo(GachaBox box)
    {
        id = box.getId();
        type = box.getType();
        lotteries = box.getLotteries();
    }

    public Integer getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public Lottery[] getLotteries()
    {
        return lotteries;
    }
}
