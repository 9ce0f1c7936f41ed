/*
 * Turns game actions into analytics event names and hands them to the logger returned by
 * APIBridge.getLoggerUtil(). Each public log method maps its numeric input to a fixed name, mostly
 * through switch tables, and then calls sendEvent. logPetUpgrade goes through logPetUpgradeLevel,
 * which may send zero, one or two events. The static sendDisabled flag is shared by both send
 * methods, so the first exception from either one turns off all later sending. initLogger
 * configures the logger separately and guards itself with initFailed.
 */
package me.gall.game;

import me.gall.verdandi.APIBridge;

import com.app.cache.WonderlandPanel;

/** 事件记录器 */
public class EventLogger implements Refreshable{

	/**
	 * Set once initLogger throws; it only blocks later initLogger calls, not sending.
	 */
	static boolean initFailed = false;

	/**
	 * Shared by sendEventWithParams and sendEvent; once true, both return without calling the
	 * logger, and nothing in this class sets it back to false.
	 */
	static boolean sendDisabled =false;
	/**
	 * Passes the key and value arrays to the logger as given; any exception, including one from
	 * getLoggerUtil, is swallowed and disables all further sending.
	 */
	static void sendEventWithParams(String eventCode, String tgtParamKey[],
			String tgtParamVal[]) {
		try {
			if(sendDisabled)	return;
			
			APIBridge.getLoggerUtil().send(eventCode, tgtParamKey,
					tgtParamVal);
		} catch (Exception e) {
		
			sendDisabled = true;
	
		}
	}
	/**
	 * Splits params into a two-digit level (params % 100) and a group base (the rest), then picks
	 * the group prefix from the table. For params 200315 the level is 15, the base is 200300 and
	 * the prefix is Upgrade_Pet4_. Level 15 sends no level event, so only a self or universal
	 * event can follow.
	 */
	public static void logPetUpgrade(int targetPet, int params) {
		int level = params % 100;

		switch (params - level) {
		case 200000:
			logPetUpgradeLevel("Upgrade_Pet1_", targetPet, level);
			break;

		
		case 200100:
			logPetUpgradeLevel("Upgrade_Pet2_", targetPet, level);
			break;
		case 200200:
			logPetUpgradeLevel("Upgrade_Pet3_", targetPet, level);
			break;
		case 200300:
			logPetUpgradeLevel("Upgrade_Pet4_", targetPet, level);
			break;
		case 200400:
			logPetUpgradeLevel("Upgrade_Pet5_", targetPet, level);
			break;
		case 200500:
			logPetUpgradeLevel("Upgrade_Pet6_", targetPet, level);
			break;
		case 200600:
			logPetUpgradeLevel("Upgrade_Pet7_", targetPet, level);
			break;
		case 200700:
			logPetUpgradeLevel("Upgrade_Pet8_", targetPet, level);
		    break;
		case 200800:
			logPetUpgradeLevel("Upgrade_Pet9_", targetPet, level);
			break;	
        case 200900:
        	logPetUpgradeLevel("Upgrade_Pet10_", targetPet, level);
        	 break;	
        case 201000:
        	logPetUpgradeLevel("Upgrade_Pet11_", targetPet, level);
			break;
        case 201100:
        	logPetUpgradeLevel("Upgrade_Pet12_", targetPet, level);
    		break;
        case 201200:
        	logPetUpgradeLevel("Upgrade_Pet13_", targetPet, level);
    		break;
        case 201300:
        	logPetUpgradeLevel("Upgrade_Pet14_", targetPet, level);
    		break;
        case 201400:
        	logPetUpgradeLevel("Upgrade_Pet15_", targetPet, level);
    		break;
        case 201500:
        	logPetUpgradeLevel("Upgrade_Pet16_", targetPet, level);
    		break;
        case 201600:
        	logPetUpgradeLevel("Upgrade_Pet17_", targetPet, level);
    		break;
        case 201700:
        	logPetUpgradeLevel("Upgrade_Pet18_", targetPet, level);
    		break;
        case 201800:
        	logPetUpgradeLevel("Upgrade_Pet19_", targetPet, level);
    		break;
        case 201900:
        	logPetUpgradeLevel("Upgrade_Pet20_", targetPet, level);
    		break;
        // The prefix numbers follow this table, not the base: 202000 maps to Pet31, while 207000
        // maps to Pet21.
        case 202000:
        	logPetUpgradeLevel("Upgrade_Pet31_", targetPet, level);
			break;
        case 202100:
        	logPetUpgradeLevel("Upgrade_Pet32_", targetPet, level);
			break;			
	    case 207000:
	        	logPetUpgradeLevel("Upgrade_Pet21_", targetPet, level);
			break;
	    case 207100:
	        	logPetUpgradeLevel("Upgrade_Pet22_", targetPet, level);
			break;
	    case 207200:
	        	logPetUpgradeLevel("Upgrade_Pet23_", targetPet, level);
		     break;
	    case 207300:
	        	logPetUpgradeLevel("Upgrade_Pet24_", targetPet, level);
			    break;
	    case 207400:
	        	logPetUpgradeLevel("Upgrade_Pet25_", targetPet, level);
		    	break;
	    case 207500:
	        	logPetUpgradeLevel("Upgrade_Pet26_", targetPet, level);
		    	break;
	    case 207600:
	        	logPetUpgradeLevel("Upgrade_Pet27_", targetPet, level);
			     break;
	    case 207700:
	        	logPetUpgradeLevel("Upgrade_Pet28_", targetPet, level);
			     break;
	    case 207800:
	        	logPetUpgradeLevel("Upgrade_Pet29_", targetPet, level);
			     break;
	    case 207900:
	        	logPetUpgradeLevel("Upgrade_Pet30_", targetPet, level);
			     break;				
	    // An unlisted base still logs, but with an empty prefix, so names such as level_10 or self
	    // are sent bare.
	    default:
	        	logPetUpgradeLevel("", targetPet, level);
			     break;
		}
	}

	/**
	 * Only levels 10, 20, 30 and 40 produce a level event, and only targetPet 0 or 1 produces a
	 * target event, so one call may send zero, one or two events.
	 */
	public static void logPetUpgradeLevel(String petGroup, int targetPet,
			int level) {

		switch (level) {
		case 10:
			sendEvent(petGroup + "level_10");
			break;
		case 20:
			sendEvent(petGroup + "level_20");
			break;
		case 30:
			sendEvent(petGroup + "level_30");
			break;
		case 40:
			sendEvent(petGroup + "level_40");
			break;
		default:
			break;
		}

		// Checked independently of the level switch, so level 20 with targetPet 1 sends
		// Upgrade_PetN_level_20 and then Upgrade_PetN_universal.
		switch (targetPet) {
		case 0:
			sendEvent(petGroup + "self");
			break;
		case 1:
			sendEvent(petGroup + "universal");
			break;
		default:
			break;
		}
	}

	/**
	 * Sends a name-only event unless sending is disabled; an exception from getLoggerUtil or send
	 * sets sendDisabled, so one failure silences every later event.
	 */
	public static void sendEvent(String eventCode) {
		try {
			
			if(sendDisabled)	return;
			
			APIBridge.getLoggerUtil().send(eventCode);
		} catch (Exception e) {
			
			sendDisabled =true;
			
	
		}
	}

	/**
	 * Only the listed shop item ids send an event; any other id sends nothing.
	 */
	public static void logShopPurchase(int id) {
		switch (id) {
		case 830060:
			sendEvent("Buy_WeaponBox");
			break;
		case 830061:
			sendEvent("Buy_PetBox");
			break;
		case 830071:
			sendEvent("Buy_HP100Potion");
			break;
		case 830121:/* 扩充属性栏 */
			sendEvent("Buy_InventoryExpander");
			break;
		case 830122:/* 扩充武器 */
			sendEvent("Buy_WeaponHouseExpander");
			break;
		case 830300: // China god
			sendEvent("Buy_ChineseGodCard");
			break;

		case 820023:
			sendEvent("Buy_SPPet1");
			break;
		case 820024:
			sendEvent("Buy_SPPet2");
			break;
		case 820027:
			sendEvent("Buy_SPPet3");
			break;
		case 820028:
			sendEvent("Buy_SPPet4");
			break;
		default:
			break;
		}
	}

	/**
	 * Sends for every value below 5 and for each multiple of 5: 3 sends LevelUp_3, 7 sends nothing
	 * and 10 sends LevelUp_10.
	 */
	public static void logLevelUp(int levelUp) {
		if (levelUp < 5 || levelUp % 5 == 0)
			sendEvent("LevelUp_" + levelUp);
	}

	/**
	 * arenaMoney is a bucket index from 0 to 9 mapped to a range suffix, so 2 sends
	 * Battle_Arena_Money_20-29. Any other value leaves ext empty and sends Battle_Arena_Money with
	 * no suffix.
	 */
	public static void logArenaMoney(int arenaMoney) {
		String ext = "";
		// 1-9、10-19、20-29、30-39、40-49、50-59、60-69、70-79、80-89、90-99
		switch (arenaMoney) {
		case 0:
			ext = "_1-9";
			break;
		case 1:
			ext = "_10-19";
			break;
		case 2:
			ext = "_20-29";
			break;
		case 3:
			ext = "_30-39";
			break;
		case 4:
			ext = "_40-49";
			break;
		case 5:
			ext = "_50-59";
			break;
		case 6:
			ext = "_60-69";
			break;
		case 7:
			ext = "_70-79";
			break;
		case 8:
			ext = "_80-89";
			break;
		case 9:
			ext = "_90-99";
			break;
		}
		sendEvent("Battle_Arena_Money" + ext);
	}

	public static void logArenaToken(int arenaToken) {

		String ext = "";
		// After the shift, an input of -2 maps to _1-9 and an input of 0 to _20-29. Inputs above 7
		// or below -2 send Battle_Arena_Token with no suffix.
		arenaToken += 2;// offset by 2

		switch (arenaToken) {
		case 0:
			ext = "_1-9";
			break;
		case 1:
			ext = "_10-19";
			break;
		case 2:
			ext = "_20-29";
			break;
		case 3:
			ext = "_30-39";
			break;
		case 4:
			ext = "_40-49";
			break;
		case 5:
			ext = "_50-59";
			break;
		case 6:
			ext = "_60-69";
			break;
		case 7:
			ext = "_70-79";
			break;
		case 8:
			ext = "_80-89";
			break;
		case 9:
			ext = "_90-99";
			break;
		}
		sendEvent("Battle_Arena_Token" + ext);
	}

	/**
	 * Reads entries 0, 1 and 2 from the /res text resource and passes them, in that order, to the
	 * logger's setProperty. Any exception sets initFailed, after which every call returns at once.
	 */
	public static void initLogger() {
		try {

			if (initFailed)
				return;

			TextResource t = new TextResource();
			t.loadFromFile("/res");

			String[] tgtString = { t.lookup("0", " "), t.lookup("1", " "),
					t.lookup("2", " ") };

			APIBridge.getLoggerUtil().setProperty(tgtString[0], tgtString[1],
					tgtString[2]);
		} catch (Exception e) {
			
			
			initFailed = true;
		}

	}

	/**
	 * Builds the name from WonderlandPanel's selected card, shown 1-based, and its selected slot:
	 * card 2 with slot 1 gives Battle_Wonderland_Map3_Normal. A slot outside 0 to 3 leaves off the
	 * difficulty suffix.
	 */
	public static void logWonderlandMap() {

		String levelString = "";

		switch (WonderlandPanel.selectedSlot) {
		case 0:
			levelString = "_Easy";
			break;
		case 1:
			levelString = "_Normal";
			break;
		case 2:
			levelString = "_Hard";
			break;
		case 3:
			levelString = "_Nightmare";
			break;
		}

		sendEvent("Battle_Wonderland_Map" + (WonderlandPanel.selectedCard + 1)
				+ levelString);

	}

}
