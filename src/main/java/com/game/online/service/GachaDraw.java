/*
 * Keeps the gacha boxes the server offers in four static slots, which refreshGachaBoxes fills by
 * box type, and turns server draw results into RewardItems. drawForBox sends the token ten-draw
 * box and the token tutorial box to drawMulti and every other box to drawSingle. Each prize is a
 * JSON string that parsePrize reads for "id" and "qu". getLotteryPrizes lists a box's prizes with
 * the highest quality first, while drawMulti orders its results lowest first. All these methods
 * use the same sortByQuality.
 */
package com.game.online.service;

import me.gall.sgp.sdk.entity.app.GachaBox;
import me.gall.sgp.sdk.entity.app.Lottery;
import me.gall.game.GameCanvas;
import me.gall.game.Refreshable;
import me.gall.game.RewardItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GachaDraw implements Refreshable{
	
	public static GachaBoxInfo tokenTenBox;
	public static GachaBoxInfo goldSingleBox;
	public static GachaBoxInfo goldTutorialBox;
	public static GachaBoxInfo tokenTutorialBox;
	
	public final static int QUALITY_LEVEL_1 = 1;
	public final static int QUALITY_LEVEL_2 = 2;
	public final static int QUALITY_LEVEL_3 = 3;
	public static final int QUALITY_LEVEL_4 = 4;
	public static final int QUALITY_LEVEL_5 = 5;
	public static final int QUALITY_LEVEL_6 = 6;
	/**
	 * These ten entries are passed as one array to the multi draw.
	 */
	public static final int[] qualityLevels = {QUALITY_LEVEL_1, QUALITY_LEVEL_1, QUALITY_LEVEL_1, 
		QUALITY_LEVEL_2, QUALITY_LEVEL_2, QUALITY_LEVEL_2, QUALITY_LEVEL_3, QUALITY_LEVEL_3,
		QUALITY_LEVEL_4, QUALITY_LEVEL_4};
	public static final int ONE_TIME_QUALITY = 1;
	
	public static final String GACHABOX_TYPE_GOLD_1 = "gold_1";
	public static final String GACHABOX_TYPE_TOKEN_10 = "token_10";
	public static final String GACHABOX_TYPE_GOLD_TUTORIAL = "gold_t";
	public static final String GACHABOX_TYPE_TOKEN_TUTORIAL = "token_t";
	
	public final static int[][] itemQualityTable = new int[][]{
			{820003, 1}
		, {820005, 1}
		, {820000, 2}
		, {820004, 2}
		, {820001, 2}
		, {820010, 4}
		, {820012, 4}
		, {820014, 4}		
		, {820020, 6}
		, {820022, 6}		
	};	

	// 对抽出的物品按稀有度进行排列
	public static final RewardItem[] sortByQuality(RewardItem[] items, boolean ascending)
	{
		// Sorts in place and returns the same array. For each i from the end, every earlier j is
		// compared with i and swapped when out of order. Ascending, [3,1,2] becomes [2,1,3] at i=2
		// and [1,2,3] at i=1. Equal qualities are never swapped.
		for (int i = items.length - 1; i >= 0; i --)
		{
			for (int j = 0; j < i; j ++)
			{
				if (ascending)
				{
					if (items[i].quality.intValue() < items[j].quality.intValue())
					{
						RewardItem temp = items[i];
						items[i] = items[j];
						items[j] = temp;
					}
				}
				else
				{
					if (items[i].quality.intValue() > items[j].quality.intValue())
					{
						RewardItem temp = items[i];
						items[i] = items[j];
						items[j] = temp;
					}
				}
			}
		}
		
		return items;
	}

	
	public static final RewardItem[] getLotteryPrizes(GachaBoxInfo boxInfo)
    throws JSONException
    {
		// A null box, a null lottery array and an empty lottery array all give null, never an
		// empty array.
		if (boxInfo == null) return null;
		
		// In refreshGachaBoxes, lotteries are fetched only for the token_10 box before it is
		// wrapped.
		final Lottery[] lotteries = boxInfo.getLotteries();
        if (lotteries != null && lotteries.length > 0)
        {			
            final RewardItem[] result = new RewardItem[lotteries.length];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = parsePrize(lotteries[i].getPrize());
            }
            return sortByQuality(result, false);
        }
        else
        {
            return null;
        }
    }

	public static final RewardItem[] drawForBox(GachaBoxInfo boxInfo) throws JSONException
	{
		if (boxInfo == null) return null;

		// This is an identity check against the static slots. A different object with the same
		// content goes to drawSingle.
		if (boxInfo == tokenTenBox || boxInfo == tokenTutorialBox)
		{ // 十连及新手道具召唤一次抽出多个奖品
			return drawMulti(boxInfo);
		}
		else
		{
			return drawSingle(boxInfo);
		}
	}

	public static final RewardItem[] drawSingle(GachaBoxInfo boxInfo)
    throws JSONException
    {
        // ONE_TIME_QUALITY is passed as the single quality. A null or empty reply gives null, and
        // the loop below runs once.
        final String lotteryPrize = SgpConnection.sgpApi.draw(PlayerSession.player.getId(), boxInfo.getId().intValue(), ONE_TIME_QUALITY);

        RewardItem[] result = null;

        if (lotteryPrize != null && !lotteryPrize.equals(""))
        {
            result = new RewardItem[1];

            for (int i = 0; i < result.length; i++)
            {
                result[i] = parsePrize(lotteryPrize);
            }
        }
        return result;
    }

	public static final RewardItem parsePrize(final String lotteryPrize)
    throws JSONException
    {
        // Throws JSONException when the string is not JSON or lacks an integer "id" or "qu". The
        // count is always 1, and init runs before the item is returned.
        final JSONObject detail = new JSONObject(lotteryPrize);
        final RewardItem result = new RewardItem(
                Integer.valueOf(detail.getInt("id")),
                Integer.valueOf(detail.getInt("qu")), 1);
        result.init();
        return result;
    }

	public static final RewardItem[] drawMulti(GachaBoxInfo boxInfo)
    throws JSONException
    {

        // The whole qualityLevels array goes in one call. The results are sorted ascending in
        // place, so the highest quality ends up last, the reverse of getLotteryPrizes.
        final String[] prizes = SgpConnection.sgpApi.draw(PlayerSession.player.getId(),
                boxInfo.getId().intValue(), qualityLevels);

        RewardItem[] result = null;
        if (prizes != null && prizes.length > 0)
        {
            result = new RewardItem[prizes.length];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = parsePrize(prizes[i]);
            }
            sortByQuality(result, true);
        }

        return result;
    }

	/**
	 * Slots are never cleared, so a type the server no longer lists keeps its old box. A later box
	 * of the same type overwrites an earlier one. A Throwable midway leaves the slots already set
	 * updated and the rest unchanged.
	 */
	public static void refreshGachaBoxes()
    {
		
        try
        {
            final GachaBox[] allPickedGachaBox = SgpConnection.sgpApi.getAvailableGachaBox();
            if (allPickedGachaBox != null && allPickedGachaBox.length > 0)
            {
                for (int i = 0; i < allPickedGachaBox.length; i++)
                {
                    if (allPickedGachaBox[i] == null) continue;
                    
                    if (GACHABOX_TYPE_TOKEN_10.equals(allPickedGachaBox[i].getType()))
                    {
                    	allPickedGachaBox[i].setLotteries(SgpConnection.sgpApi.getLotteriesByGachaBoxId(allPickedGachaBox[i].getId()));
                    	tokenTenBox = new GachaBoxInfo(allPickedGachaBox[i]);
                    }
                    else if (GACHABOX_TYPE_GOLD_1.equals(allPickedGachaBox[i].getType()))
                    {
                    	goldSingleBox = new GachaBoxInfo(allPickedGachaBox[i]);
                    }
                    else if(GACHABOX_TYPE_GOLD_TUTORIAL.equals(allPickedGachaBox[i].getType()))
                    {
                    	// The tutorial slots are set only while the matching cooldowns entry is 0.
                    	// Otherwise they keep their previous value.
                    	if(GameCanvas.cooldowns[7] == 0) 
                    		goldTutorialBox = new GachaBoxInfo(allPickedGachaBox[i]);
                    }
                    else if(GACHABOX_TYPE_TOKEN_TUTORIAL.equals(allPickedGachaBox[i].getType()))
                    {
                    	if(GameCanvas.cooldowns[8] == 0) 
                    		tokenTutorialBox = new GachaBoxInfo(allPickedGachaBox[i]);
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }
}
