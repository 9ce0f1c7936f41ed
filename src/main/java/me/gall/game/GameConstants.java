package me.gall.game;

import javax.microedition.lcdui.Font;

/**
 * Layout of the 320x480 screen: rects are {x, y, w, h}, points {x, y}.
 */
public interface GameConstants {
	/**
	 * OnlinePanels.title switches to fontBold for a title and then back to this font, so text
	 * drawn after a title is still measured by FONT_HEIGHT.
	 */
	Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Measured once, when the interface is first initialised. A second text line at y + 8 +
	 * FONT_HEIGHT lines up only while fontSmall is the font set.
	 */
	int FONT_HEIGHT = fontSmall.getHeight();
	/**
	 * The width of 'W', taken as the width of one character.
	 */
	int FONT_WIDTH = fontSmall.charWidth('W');
	/**
	 * The whole screen. Every online form opens at these same 0, 0, 320, 480.
	 */
	int[] rectScreenFull = { 0, 0, 320, 480 };
	/**
	 * Half of 320 and half of 480.
	 */
	int[] pointCenter = { 160, 240 };

	// ---- battle: the key tables of the battle and reply JSON (ConfigLoader, BattleReplay) ----

	/**
	 * Keys of one battle action, in the order BattleReplay.appendActionJson writes them and
	 * ConfigLoader.loadSlotRows stores them as dataTable columns: mode (0 attack, 1 skill, 2 chain,
	 * 3 push, 4 counter), target count, actor code, target code, skill slot, hit, damage, block,
	 * double, counter, life stolen, damage reflected, chain, push.
	 */
	String[] actionKeys = { "ac", "am", "ak", "tg", "sk", "ht", "dm", "gd", "ct", "cn", "ab", "rf", "co", "cb" };

	/**
	 * Keys of a unit record that the game sends (ConfigLoader.equipFields) and reads back for the
	 * reply sessions 1/2/4/14/18 (loadFieldRecord): id, name, type, class, level, power, dexterity,
	 * spirit, current HP, HP bonus, row + 1, side code, then the four trailing keys: VIP flag,
	 * locked flag, gold, tokens.
	 */
	String[] attrKeysA = { "id", "na", "yp", "cl", "lv", "pw", "dx", "sp", "hc", "hp", "wx", "td", "vp", "lk",
			"mn", "tk" };

	/**
	 * Keys of a battle unit record: the order BattleReplay writes its units ("a" and "e"), read by
	 * ConfigLoader into replyUnits / afterUnits columns (8 = current HP, 11 = side code), then the
	 * same four trailing keys as attrKeysA.
	 */
	String[] attrKeysB = { "id", "na", "yp", "cl", "lv", "pw", "dx", "sp", "hc", "hm", "wx", "td", "vp", "lk",
			"mn", "tk" };

	/**
	 * Sprite.stats index of each attrKeysA column: 79 unit type, 71 class, 64 level, 6/7/8 power,
	 * dexterity, spirit, 2 HP, 17 HP bonus, 61 row, 65 side. Name columns and the trailing four are
	 * not stats.
	 */
	int[] keyCodesA = { 0, 0, 79, 71, 64, 6, 7, 8, 2, 17, 61, 65, 0, 0, 0, 0 };

	/** Sprite.stats index of each attrKeysB column (9 = max HP, 4). */
	int[] keyCodesB = { 0, 0, 79, 71, 64, 6, 7, 8, 2, 4, 61, 65, 0, 0, 0, 0 };

	/**
	 * Keys of a ranking record ("j" replies): [0] holds the player's unit record (an attrKeysA
	 * object), then rank, score, wins and losses, stored in rankRecords.
	 */
	String[] rankKeys = { "pl", "rk", "sc", "wn", "ls" };

	// ---- features: expedition panel, board and result, campaign panels, lottery lobby ----

	/** The expedition panel (WonderlandPanel) and the lottery lobby (LotteryScreen); the code gives them no id. */
	int FORM_WONDERLAND = 190;
	/**
	 * Forms are told apart by formId alone, so these ids must differ from every other form id.
	 */
	int FORM_LOTTERY = 191;

	Font fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	Font fontLargeBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	/** Names of the rows of the three expedition lists (StageData types 0, 1, 2). */
	String[] signNames = { "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio",
			"Sagittarius", "Capricorn", "Aquarius", "Pisces" };
	String[] regionNames = { "Plains", "Forest", "Desert", "Glacier", "Volcano" };
	String[] themeNames = { "Campaigns" };

	// expedition panel (WonderlandPanel.drawBackground): the list, the three tabs, the two buttons
	int[] rowOffsets = { 20, 96, 280, 300 };
	/**
	 * The three tabs are 92 wide with 10-pixel gaps, at x 12, 114 and 216. The last ends at 308,
	 * 12 from the right edge like the first.
	 */
	int[] rectSmallTab = { 12, 44, 92, 38 };
	int[] rectSideTabLeft = { 114, 44, 92, 38 };
	int[] rectSideTab = { 216, 44, 92, 38 };
	/**
	 * The two buttons are 100 wide and sit 20 from each edge: 20..120 and 200..300.
	 */
	int[] rectBackBottomLeft = { 20, 414, 100, 44 };
	int[] rectBackBottomRight = { 200, 414, 100, 44 };

	// expedition board (form 122) and the campaign panels 184 and 188, from the form's corner
	int[] pointHeaderA = { 40, 56 };
	/**
	 * A 40-pixel square ending at 310, 10 from the right edge. pointIconCorner is the same corner.
	 */
	int[] rectCloseTop = { 270, 12, 40, 40 };
	int[] pointIconCorner = { 270, 12 };
	/**
	 * Centred, since 100 + 120 + 100 = 320.
	 */
	int[] rectWideButton = { 100, 380, 120, 48 };
	int[] pointFooterA = { 100, 350 };
	int[] pointFooterC = { 200, 330 };
	int[] pointFooterD = { 60, 296 };
	/** The first of the four slots of the board; the next ones are 73 pixels to the right. */
	int[] rectBoardSlot = { 20, 200, 64, 64 };
	/**
	 * x 160 is the screen's centre line.
	 */
	int[] pointRightA = { 160, 130 };

	// expedition result (form 123)
	int[] pointTopA = { 60, 56 };
	int[] pointTopRight = { 250, 56 };
	int[] pointLeftB = { 40, 100 };
	int[] pointLeftC = { 40, 140 };
	int[] pointCenterC = { 130, 140 };
	int[] pointRightB = { 180, 140 };
	int[] pointRightC = { 270, 140 };
	/** The five enemies of the fight: panel, icon, name and HP bar from each point. */
	int[][] pointsGridFive = { { 10, 170 }, { 165, 170 }, { 10, 220 }, { 165, 220 }, { 88, 270 } };
	/** The HP bar of an enemy: only its width and height are used. */
	int[] rectNarrowBar = { 0, 0, 80, 8 };
	int[] pointLowerLeft = { 60, 330 };
	/**
	 * x 160 centres on the screen, as pointMid does below.
	 */
	int[] pointLowerCenter = { 160, 330 };
	int[] pointMid = { 160, 366 };
	/** The drops button (the 100-wide OK of /Buttons): the page of the drops kept so far (105). */
	int[] rectDialogSmall = { 200, 314, 100, 40 };
	/** One button when the run is complete, else leave (middle) and continue (right). */
	int[] rectActionLeft = { 110, 414, 100, 44 };
	/**
	 * With rectActionRight this gives 40..140 and 180..280, 40 from each edge. rectActionLeft
	 * spans 110..210, so it is centred for the single-button case.
	 */
	int[] rectActionMiddle = { 40, 414, 100, 44 };
	int[] rectActionRight = { 180, 414, 100, 44 };

	// limit campaign (184, 185) and boss (188) panels, from the form's corner
	int[] rectTinyIcon = { 20, 12, 40, 40 };
	int[] rectSmallButtonA = { 20, 428, 70, 44 };
	int[] rectSmallButtonB = { 20, 428, 70, 44 };
	/** The first of the three difficulty slots of 184; the next ones are 93 pixels to the right. */
	int[] rectDifficultySlot = { 20, 290, 90, 60 };
	/** The first of the three upgrades of 185; the next ones are 88 pixels to the right. */
	int[] rectUpgradeSlot = { 40, 200, 64, 64 };

	/** Where the stars of the lottery lobby's two draws spawn (x, y, w, h); a tap there draws. */
	int[] rectGoldDraw = { 40, 160, 100, 110 };
	/**
	 * Mirrors rectGoldDraw: 40..140 and 180..280.
	 */
	int[] rectTokenDraw = { 180, 160, 100, 110 };

	// ---- online: form ids, ranking boards, check-in layout ----

	/** The online forms (OnlinePanels); 79 is the ranking page that the campaigns open too. */
	int FORM_MAIL = 200;
	/**
	 * The online form ids run 200..204. OnlinePanels switches on each of them in formOpen,
	 * drawForm and input.
	 */
	int FORM_MAIL_READ = 201;
	int FORM_CHECKIN = 202;
	int FORM_NOTICE = 203;
	int FORM_BACKUPS = 204;
	/**
	 * Lies outside 200..204 and must still be matched in all three OnlinePanels switches.
	 */
	int FORM_RANKING = 79;
	/** The leaderboards of the ranking page's tabs: the limit trial's and the boss raid's. */
	String[] rankBoards = { "limit_rank", "boss_rank" };
	/** Where a check-in row draws its "checked in" mark, from the row's corner. */
	int[] focusOffset = { 250, 10 };
	/** The icon image set of non-item rewards; the frame is the ResourceKind's ordinal. */
	int RESOURCE_ICONS = 4;

	// ---- storage: the ranking boards of older saves ----

	/**
	 * The boards whose scores older saves kept under keys of their own (GameSaveIo.loadItemMap):
	 * [0] the charge ranking, [1] the cost ranking, [2] the battle ranking.
	 */
	String[] legacyRankBoards = { "charge_rank", "cost_rank", "battle_rank" };
}
