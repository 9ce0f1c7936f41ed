package me.gall.game;

import org.json.JSONObject;

/**
 * A reward: a resource of some kind and its amount. An ITEM names its row of itemInfo in id
 * (and a quality); the other kinds keep id -1, which the save manager takes for the player/team
 * slot. In JSON (mail attachments, prizes, period rewards) it is {"ty":kind,"id":row,"qu":quality,
 * "count":amount}; "ty" defaults to ITEM and "count" to 1.
 */
public class RewardItem implements Refreshable {

	/** The kind of item row of each itemInfo category (0 weapon, 1 skill, 2 pet, 3 misc) as applyPayload and giveItem take it. */
	static final int[] ITEM_KINDS = { 3, 4, 2, 5 };
	/** The kind of a trigram: the trigram bag, save slot 10. */
	static final int TRIGRAM_KIND = 11;

	/**
	 * Defaults to ITEM, the same as when the JSON has no "ty".
	 */
	ResourceKind kind = ResourceKind.ITEM;
	public Integer id;
	public Integer quality;
	public Integer amount;
	/** The icon's image set and frame, for GameCanvas.drawIcon. */
	public int iconSet;
	public int iconId;

	public RewardItem() {
	}

	public RewardItem(Integer id, Integer quality, int count) {
		this.id = id;
		this.quality = quality;
		this.amount = new Integer(count);
	}

	public void loadFromJson(JSONObject json) {
		kind = ResourceKind.fromName(json.optString("ty", "ITEM"));
		// Only ITEM and TRIGRAM read "id", and getInt throws when it is missing. Every other kind
		// keeps -1.
		id = new Integer(kind == ResourceKind.ITEM || kind == ResourceKind.TRIGRAM ? json.getInt("id") : -1);
		quality = new Integer(json.optInt("qu", 1));
		amount = new Integer(json.optInt("count", 1));
		init();
	}

	/** Finds the icon: an item's from its unit row (as the lottery list does), a resource's by its kind. */
	public void init() {
		// An id below 0 marks a resource, whose frame in RESOURCE_ICONS is the kind's ordinal.
		if (id.intValue() >= 0) {
			// The icon comes from the itemTable row that the item's column 14 leads to, with
			// column 3 as the image set and column 4 as the frame.
			int row = GameCanvas.indexOfValue(GameCanvas.itemInfo[id.intValue()][14], GameCanvas.itemTable, 48);
			iconSet = GameCanvas.itemTable[row][3];
			iconId = GameCanvas.itemTable[row][4];
		} else {
			iconSet = RESOURCE_ICONS;
			iconId = kind.ordinal();
		}
	}

	public void grant() {
		grant(1);
	}

	/** Gives the reward times over to the hero. */
	public void grant(int times) {
		// For example, 300 money granted 2 times gives 600.
		int n = amount.intValue() * times;
		switch (kind) {
		case MONEY:
			GameCanvas.applyPayload(0, 0, n, null);
			break;
		case TOKEN:
			GameCanvas.applyPayload(0, 1, n, null);
			break;
		case VITALITY:
			// entries of the limit campaign
			com.app.cache.StageController.setTriesLeft(com.app.cache.StageController.getTriesLeft() + n);
			break;
		case VIGOR:
			// boss attacks: multiVipBossNum counts the ones used
			GameCanvas.multiVipBossNum = GameCanvas.numberText(GameCanvas.parseCount(GameCanvas.multiVipBossNum) - n);
			break;
		case TRIGRAM:
			GameCanvas.giveItem(id.intValue(), TRIGRAM_KIND, n, null, GameCanvas.itemInfo[id.intValue()][0]);
			break;
		default:
			// The item's category (column 1) picks the kind through ITEM_KINDS, so it must be
			// 0..3.
			GameCanvas.giveItem(id.intValue(), ITEM_KINDS[GameCanvas.itemInfo[id.intValue()][1]], n, null,
					GameCanvas.itemInfo[id.intValue()][0]);
			break;
		}
	}

	/** "3 x Sword", "300 money". */
	public String getLabel() {
		if (id.intValue() >= 0) {
			// Item names start at string 4353, so item 2's name is string 4355.
			return amount + " x " + GameCanvas.stringTable[id.intValue() + 4353];
		}
		return amount + " " + kind.name().toLowerCase();
	}
}
