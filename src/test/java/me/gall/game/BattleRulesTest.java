/*
 * Builds test units by patching rows of itemTable, growthTable and questTable, runs BattleReplay
 * over them and reads the JSON it writes. In that JSON, "b" holds rounds of actions with actor
 * "ak", target "tg", damage "dm", hit "ht" and status lists. "a" and "e" list the units before and
 * after the battle, and "d" is the outcome, 1 for a team win. arena saves each table row and the
 * player array it replaces, and restore puts them back, so no test leaks into the next. Some tests
 * pass the same JSON to ConfigLoader.parseConfig and compare the GameCanvas tables it fills;
 * others check TalentNode, the CommandNode pool and StreamReader directly.
 */
package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The battle's rules as BattleReplay fights and writes them (damage, statuses, turn order, the
 * end) and ConfigLoader's reading of it. The units are test rows of itemTable (200 on, key 9000
 * on) with no chance of a dodge, block, double, counter, chain or push, all in the front row; the
 * hero (td 10) never acts. The companion is td 11, the foes 20 on.
 */
public class BattleRulesTest implements GameConstants {
	private Sprite[] players;
	/**
	 * The four itemTable rows from 200 on that unit overwrites, kept for restore.
	 */
	private int[][] rows = new int[4][];
	private int[] growth;
	/**
	 * The original questTable rows by row number, saved the first time skill patches each row.
	 */
	private Map<Integer, int[]> skills = new HashMap<Integer, int[]>();

	@Before
	public void arena() throws Exception {
		TestEmulator.bootToHub();
		GameCanvas.gameMode = -1;
		players = GameCanvas.players;
		GameCanvas.players = new Sprite[5];
		// Five fresh players with empty effect lists replace the game's own for the duration of a
		// test.
		for (int i = 0; i < 5; i++) {
			Sprite p = new Sprite();
			p.stats = new int[203];
			p.stats[12] = p.stats[13] = p.stats[14] = p.stats[26] = 100;
			p.effects = TalentNode.acquire();
			p.hitEffects = TalentNode.acquire();
			p.extraEffects = TalentNode.acquire();
			p.setTexts(new int[4][8]);
			GameCanvas.players[i] = p;
		}
		System.arraycopy(GameCanvas.itemTable, 200, rows, 0, rows.length);
		growth = GameCanvas.growthTable[7];
		// the hero, class 8: 100000 HP, no attack, defence or speed
		GameCanvas.growthTable[7] = new int[31];
		GameCanvas.growthTable[7][0] = 100000;
		GameCanvas.players[0].stats[71] = 8;
		GameCanvas.players[0].stats[64] = 1;
		GameCanvas.players[0].stats[79] = 1;
	}

	@After
	public void restore() {
		GameCanvas.players = players;
		System.arraycopy(rows, 0, GameCanvas.itemTable, 200, rows.length);
		GameCanvas.growthTable[7] = growth;
		for (Iterator<Map.Entry<Integer, int[]>> it = skills.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, int[]> e = it.next();
			GameCanvas.questTable[e.getKey()] = e.getValue();
		}
	}

	/**
	 * Test skill at questTable row: columns 3 on (targets, side, target kind, cooldown, double
	 * bonus, five effects of type, value, chance); its key is 399000 + row.
	 */
	private int skill(int row, int... columns) {
		// Only the first patch of a row saves it, so patching a row twice still restores the
		// game's own row.
		if (!skills.containsKey(row)) {
			skills.put(row, GameCanvas.questTable[row]);
		}
		int[] r = GameCanvas.questTable[row] = new int[31];
		// The given values land from column 3 on, and columns 0 to 2 stay 0.
		System.arraycopy(columns, 0, r, 3, columns.length);
		r[30] = 399000 + row;
		return row;
	}

	/** Test unit k with up to two skills (questTable rows, -1 none); k 0 is the companion. */
	private static int unit(int k, int hp, int attack, int defence, int speed, int skillA, int skillB) {
		int[] r = GameCanvas.itemTable[200 + k] = new int[49];
		r[0] = 3;
		r[13] = hp;
		r[14] = attack;
		r[16] = defence;
		r[19] = speed;
		r[24] = skillA;
		r[25] = skillB;
		r[26] = -1;
		r[48] = 9000 + k;
		// Every call points player 1 at key 9000, the row of unit 0, which is why unit 0 is always
		// the companion.
		GameCanvas.players[1].stats[71] = 9000;
		return 200 + k;
	}

	/** The battle of the team against these test units. */
	private static JSONObject fight(int[] foes) throws Exception {
		GameCanvas.loadLineup(foes, 0);
		return new JSONObject(new BattleReplay().toJson());
	}

	private static JSONObject act(JSONArray rounds, int r) throws Exception {
		return rounds.getJSONArray(r).getJSONObject(0);
	}

	/** The value of status id in list (of ids, or of [id, value]); -1 when it is not there. */
	private static int status(JSONArray list, int id) throws Exception {
		for (int i = 0; i < list.length(); i++) {
			JSONArray pair = list.optJSONArray(i);
			// Entries are either plain ids or [id, value] pairs; a plain id reports value 0. For
			// example, looking up 1141 in [[1120, 100], 1141] gives 0.
			if ((pair != null ? pair.getInt(0) : list.getInt(i)) == id) {
				return pair != null ? pair.getInt(1) : 0;
			}
		}
		return -1;
	}

	@Test
	public void damageIsTheAttackCutByDefenceNeverBelow300PerMilleWithinTenPercent() throws Exception {
		unit(0, 10000, 100, 0, 10, -1, -1);
		JSONObject battle = fight(new int[] { unit(1, 1500, 50, 200, 10, -1, -1), unit(2, 1500, 40, 950, 10, -1, -1) });
		// actor, target, base: 100 less 20 % for defence 200, 30 % at most for 950, 50 and 40
		// against no defence; each hit is 90 % to 109 % of its base, and the HP follow it
		int[][] base = { { 11, 20, 80 }, { 11, 21, 30 }, { 20, 10, 50 }, { 20, 11, 50 }, { 21, 10, 40 }, { 21, 11, 40 } };
		int[] hp = { 100000, 10000, 1500, 1500 };
		JSONArray b = battle.getJSONArray("b");
		for (int r = 0; r < b.length(); r++) {
			JSONObject act = act(b, r);
			assertEquals(1, b.getJSONArray(r).length());
			int known = 0;
			for (int i = 0; i < base.length; i++) {
				if (base[i][0] == act.getInt("ak") && base[i][1] == act.getInt("tg")) {
					known++;
					// For base 80 the accepted damage runs from 72 to 87.
					assertTrue(act.toString(), act.getInt("dm") >= base[i][2] * 90 / 100 && act.getInt("dm") <= base[i][2] * 109 / 100);
				}
			}
			// The product is 1 only when the actor-target pair is listed exactly once and the
			// action hit.
			assertEquals(act.toString(), 1, known * act.getInt("ht"));
			// Maps the unit number to its place in "e": 10 becomes 0, 11 becomes 1, 20 becomes 2
			// and 21 becomes 3.
			int t = act.getInt("tg") % 10 + act.getInt("tg") / 10 * 2 - 2;
			hp[t] = Math.max(0, hp[t] - act.getInt("dm"));
		}
		assertEquals(1, battle.getInt("d"));
		for (int i = 0; i < hp.length; i++) {
			assertEquals(hp[i], battle.getJSONArray("e").getJSONObject(i).getInt("hc"));
		}
	}

	@Test
	public void aStunCostsTheNextTurnAndPoisonTakesFivePercentOfHpWhenThePoisonedActs() throws Exception {
		// Stun Bash (questTable row 2) and Poison Arrow (row 3); companion and foe take turns
		unit(0, 5000, 40, 0, 10, 2, 3);
		JSONObject battle = fight(new int[] { unit(1, 2000, 1, 0, 10, -1, -1) });
		JSONArray b = battle.getJSONArray("b");
		int hp = 2000;
		int stuns = 0;
		int poisoned = 0;
		boolean stunned = false;
		for (int r = 0; r < b.length(); r++) {
			JSONObject act = act(b, r);
			if (act.getInt("ak") == 20) {
				assertFalse("a stunned foe loses its next turn", stunned);
				// If the foe carried a stun before acting, that stun must be ending on this very
				// turn.
				assertTrue("it acts on the turn the stun ends", status(act.getJSONArray("bf"), 1141) < 0
						|| status(act.getJSONArray("nf"), 1141) == 0);
				int dot = status(act.getJSONArray("bf"), 1120);
				if (dot >= 0) {
					boolean ends = status(act.getJSONArray("nf"), 1120) == 0;
					// Poison takes 50 per mille of the current HP, at least 1, and nothing on the
					// turn it ends; for example, at 2000 HP it takes 100.
					assertEquals(act.toString(), ends ? 0 : Math.max(1, hp * 50 / 1000), dot);
					// Poison never takes the last point of HP.
					hp = Math.max(1, hp - dot);
					poisoned += dot > 0 ? 1 : 0;
				}
			} else {
				hp = Math.max(0, hp - act.getInt("dm"));
				// The foe counts as stunned for its next turn when the companion's action puts
				// status 1141 on it.
				stunned = status(act.getJSONArray("ba"), 1141) >= 0;
				stuns += stunned ? 1 : 0;
			}
		}
		assertTrue(stuns + " stuns, " + poisoned + " hurt by poison", stuns > 0 && poisoned > 0);
		// Place 2 in "e" is foe 20.
		assertEquals(hp, battle.getJSONArray("e").getJSONObject(2).getInt("hc"));
	}

	@Test
	public void theFasterUnitActsMoreOftenAndTiesGoByPlace() throws Exception {
		unit(0, 10000, 10, 0, 20, -1, -1);
		JSONArray b = fight(new int[] { unit(1, 10000, 10, 0, 15, -1, -1), unit(2, 10000, 10, 0, 5, -1, -1) })
				.getJSONArray("b");
		// speeds 20, 15 and 5 against ten times the fastest: 11 acts on ticks 10, 20, 30 ...; 20 on
		// 14, 27, 40, 54 ... (what is left over counts on); 21 on 40 and 80; a tie goes by place
		int[] order = { 11, 20, 11, 20, 11, 11, 20, 21, 11, 20, 11, 20, 11, 11, 20, 21 };
		for (int r = 0; r < order.length; r++) {
			assertEquals("round " + r, order[r], act(b, r).getInt("ak"));
		}
	}

	@Test
	public void theBattleEndsOnTheTurnThatDecidesItOrAfter500Turns() throws Exception {
		unit(0, 1000, 1000, 0, 20, -1, -1);
		JSONObject won = fight(new int[] { unit(1, 50, 1, 0, 10, -1, -1) });
		assertEquals(1, won.getInt("d"));
		// The companion's 1000 attack kills the 50 HP foe in a single round.
		assertEquals("the first blow kills the only foe", 1, won.getJSONArray("b").length());

		// a hero who cannot act does not hold the field: the side falls with its last fighter
		unit(0, 10, 1, 0, 10, -1, -1);
		JSONObject lost = fight(new int[] { unit(1, 5000, 1000, 0, 20, -1, -1) });
		assertEquals(0, lost.getInt("d"));
		JSONArray b = lost.getJSONArray("b");
		assertEquals(11, act(b, b.length() - 1).getInt("tg"));
		// Place 1 in "e" is the companion, which ends at 0 HP.
		assertEquals(0, lost.getJSONArray("e").getJSONObject(1).getInt("hc"));

		unit(0, 1000, 0, 0, 10, -1, -1);
		JSONObject drawn = fight(new int[] { unit(1, 1000, 0, 0, 10, -1, -1) });
		// With 0 attack on both sides, nobody can take any HP, so the battle runs its full length.
		assertEquals("no side can win: a loss after 500 turns", 0, drawn.getInt("d"));
		assertEquals(BattleReplay.ROUND_MAX, drawn.getJSONArray("b").length());
	}

	@Test
	public void parseConfigFillsTheBattleTablesWithTheReplay() throws Exception {
		unit(0, 5000, 40, 0, 10, 2, 3);
		GameCanvas.loadLineup(new int[] { unit(1, 800, 5, 0, 10, -1, -1), unit(2, 800, 5, 0, 7, -1, -1) }, 0);
		String json = new BattleReplay().toJson();
		JSONObject battle = new JSONObject(json);
		// battleWon is preset to the opposite of the result, so the later check proves parseConfig
		// wrote it.
		GameCanvas.battleWon = battle.getInt("d") == 0;
		GameCanvas.resetBattleTables();
		ConfigLoader.parseConfig(json, 0);

		assertEquals(battle.getInt("d") == 1, GameCanvas.battleWon);
		for (int i = 0; i < 4; i++) {
			JSONObject a = battle.getJSONArray("a").getJSONObject(i);
			JSONObject e = battle.getJSONArray("e").getJSONObject(i);
			assertEquals(a.getString("id") + a.getString("na"), GameCanvas.replyUnitIds[i] + GameCanvas.replyUnitNames[i]);
			assertEquals(e.getString("id") + e.getString("na"), GameCanvas.afterUnitIds[i] + GameCanvas.afterUnitNames[i]);
			// Columns 2 to 11 of each unit row follow the keys in attrKeysB.
			for (int c = 2; c < 12; c++) {
				assertEquals(attrKeysB[c], a.getInt(attrKeysB[c]), GameCanvas.replyUnits[i][c]);
				assertEquals(attrKeysB[c], e.getInt(attrKeysB[c]), GameCanvas.afterUnits[i][c]);
			}
		}
		assertEquals(300004, GameCanvas.actionTable[1][1]);
		assertEquals(-1, GameCanvas.actionTable[1][2]);

		JSONArray b = battle.getJSONArray("b");
		// dataShorts holds one more entry than there are rounds.
		assertEquals(b.length() + 1, GameCanvas.dataShorts.length);
		int statuses = 0;
		for (int r = 0; r < b.length(); r++) {
			JSONArray round = b.getJSONArray(r);
			for (int k = 0; k < 10; k++) {
				for (int c = 0; c < actionKeys.length; c++) {
					// Each round has ten action slots; slots past the round's own actions must
					// read 0.
					int want = k < round.length() ? round.getJSONObject(k).getInt(actionKeys[c]) : 0;
					assertEquals(r + "." + k + actionKeys[c], want, GameCanvas.dataTable[r][k][c]);
				}
			}
			// statuses put on ("ba", by action); those that ended and those on after the round
			JSONObject last = round.getJSONObject(round.length() - 1);
			for (int i = 0; i < 10; i++) {
				JSONArray ba = last.getJSONArray("ba");
				JSONArray nf = last.getJSONArray("nf");
				JSONArray bf = last.getJSONArray("bf");
				if (i < ba.length()) {
					statuses++;
					int[] cell = GameCanvas.statusEvents[r][round.length() - 1][i];
					// Id times 10000 plus value compares both halves of a status event at once.
					assertEquals(ba.getJSONArray(i).toString(), ba.getJSONArray(i).getInt(0) * 10000 + ba.getJSONArray(i).getInt(1), cell[0] * 10000 + cell[1]);
				}
				// Past the end of its list, each status table slot reads -1.
				assertEquals(i < nf.length() ? nf.getInt(i) : -1, GameCanvas.endedStatuses[r][i]);
				assertEquals(i < bf.length() ? bf.getJSONArray(i).getInt(0) : -1, GameCanvas.activeStatuses[r][i][0]);
				assertEquals(i < bf.length() ? bf.getJSONArray(i).getInt(1) : -1, GameCanvas.activeStatuses[r][i][1]);
			}
		}
		assertTrue(statuses > 0);
	}

	@Test
	public void aUnitThatDiesLeavesTheUnitsQueuedAfterItTheirTurn() throws Exception {
		// all three act on the same ticks, in place order: companion, foe 20, foe 21
		unit(0, 10000, 1000, 0, 10, -1, -1);
		JSONArray b = fight(new int[] { unit(1, 50, 1, 0, 10, -1, -1), unit(2, 10000, 1, 0, 10, -1, -1) })
				.getJSONArray("b");
		for (int r = 0; r < b.length(); r++) {
			// The first blow on foe 20 kills it, so the next action in the same tick must still
			// belong to foe 21.
			if (act(b, r).getInt("tg") == 20) {
				assertEquals("foe 21 still acts in the tick foe 20 fell", 21, act(b, r + 1).getInt("ak"));
				return;
			}
		}
		throw new AssertionError("foe 20 was never hit");
	}

	@Test
	public void aCharmOnAUnitThatCannotChangeSidesLeavesTheSidesAsTheyWere() throws Exception {
		skill(101, 1, 0, 0, 0, 0, 183, 1, 100, 0, 0, 100, 0, 0, 100, 0, 0, 100, 0, 0, 100);
		unit(0, 1000, 0, 0, 10, -1, -1);
		GameCanvas.itemTable[200][0] = 2; // a pet: a unit of type 3, which the charm does not move
		GameCanvas.loadLineup(new int[] { unit(1, 1000, 0, 0, 10, -1, -1) }, 0);
		// Gives the companion the test skill under its key, 399000 plus row 101.
		GameCanvas.lineupSkills[0] = new int[] { 399101 };
		JSONObject battle = new JSONObject(new BattleReplay().toJson());
		JSONArray b = battle.getJSONArray("b");
		int charms = 0;
		for (int r = 0; r < b.length(); r++) {
			// Counts the actions that put status 1183 on a unit.
			charms += status(act(b, r).getJSONArray("ba"), 1183) >= 0 ? 1 : 0;
		}
		assertTrue(charms > 0);
		assertEquals("no side can win: a loss after 500 turns", 0, battle.getInt("d"));
		assertEquals(BattleReplay.ROUND_MAX, b.length());
	}

	@Test
	public void aReviveRestoresTheHpOfItsType3EffectAlone() throws Exception {
		// back at 500 per mille of max HP; the daze for 3 turns after it is not read as a heal
		int revive = skill(270, 1, 0, 0, 99, 0, 4, 0, 100, 3, 500, 100, 162, 3, 100, 0, 0, 100, 0, 0, 100);
		unit(0, 1000, 0, 0, 10, revive, -1);
		JSONArray b = fight(new int[] { unit(1, 100000, 5000, 0, 10, -1, -1) }).getJSONArray("b");
		for (int r = 0; r < b.length(); r++) {
			if (act(b, r).getInt("tg") == 11) {
				// The revive's entry under id 0 carries 500, the value of its type 3 effect, and
				// not the daze's 3.
				assertEquals(500, status(act(b, r).getJSONArray("ba"), 0));
				return;
			}
		}
		throw new AssertionError("the companion was never hit");
	}

	@Test(timeout = 20000)
	public void aHealWithNoWoundedAllyOfItsKindIsNotCast() throws Exception {
		// the healer (kind 6) heals kind 2 allies; the only other one never falls to half HP
		int heal = skill(100, 1, 1, 2, 0, 0, 0, 0, 100, 0, 0, 100, 0, 0, 100, 173, 1, 100, 0, 0, 100);
		unit(0, 1000, 0, 0, 10, heal, -1);
		GameCanvas.itemTable[200][0] = 6;
		// Player 2 is pointed at unit 3, whose 100000 HP the foe's 40 attack never halves, so the
		// heal never has a target; the timeout catches a battle that would loop.
		GameCanvas.players[2].stats[71] = 9003;
		unit(3, 100000, 0, 0, 10, -1, -1);
		JSONObject battle = fight(new int[] { unit(1, 100000, 40, 0, 10, -1, -1) });
		assertEquals(0, battle.getInt("d"));
		assertEquals(BattleReplay.ROUND_MAX, battle.getJSONArray("b").length());
	}

	@Test(timeout = 20000)
	public void aTalentWithNoRowIsPassedOver() throws Exception {
		TalentNode none = TalentNode.acquire();
		none.index = -1;
		// A talent node with index -1 sits in the hero's hit effects; the battle must still finish
		// with a win.
		GameCanvas.players[0].hitEffects.insertAfter(none);
		unit(0, 1000, 1000, 0, 20, -1, -1);
		assertEquals(1, fight(new int[] { unit(1, 50, 1, 0, 10, -1, -1) }).getInt("d"));
	}

	@Test
	public void aFoeHasTheStatsOfItsOwnRow() throws Exception {
		unit(0, 10000, 1000, 0, 20, -1, -1);
		int foe = unit(2, 1500, 1, 0, 10, -1, -1);
		unit(3, 7000, 1, 0, 10, -1, -1);
		// Row 203's key equals the foe's own row number, and the foe must still take 1500 HP from
		// row 202, not 7000 from row 203.
		GameCanvas.itemTable[203][48] = foe; // a key that is also the foe's row
		JSONObject battle = fight(new int[] { foe });
		assertEquals(1500, battle.getJSONArray("a").getJSONObject(2).getInt("hm"));
	}

	@Test
	public void aFreezeEndedByAHitStopsAtZero() throws Exception {
		BattleReplay replay = new BattleReplay();
		// Freeze status 161 stands at 2 with the pending flag set, so the turn start clears it to
		// 0 instead of counting it down.
		replay.statusEffects[2][161] = 2;
		replay.pendingFlags[2] = true;
		Method turnStart = BattleReplay.class.getDeclaredMethod("resetUnitEffects", int.class);
		turnStart.setAccessible(true);
		turnStart.invoke(replay, 2);
		assertEquals(0, replay.statusEffects[2][161]);
		// so a new freeze of 2 turns holds the unit on its next turn
		replay.statusEffects[2][161] += 2;
		turnStart.invoke(replay, 2);
		// Without a pending flag, a turn start counts the freeze down from 2 to 1.
		assertEquals(1, replay.statusEffects[2][161]);
	}

	@Test
	public void parseConfigReadsEachWeaponAndARecordsOwnType() throws Exception {
		int[] weapons = GameCanvas.unitWeapons[0].clone();
		int session = GameCanvas.activeSession;
		try {
			GameCanvas.resetBattleTables();
			// Each "eq" entry is a list; its first value goes into unitWeapons for that slot.
			ConfigLoader.parseConfig("{a:[{id:'u',na:'n',eq:[[500001],[500002]]}]}", 0);
			assertEquals(500001, GameCanvas.unitWeapons[0][0]);
			assertEquals(500002, GameCanvas.unitWeapons[0][1]);

			GameCanvas.activeSession = 1;
			// With session 1, the "obj" record lands in campaignData, and its "yp" of 5 goes into
			// column 2.
			ConfigLoader.parseConfig("{obj:[{id:'x',na:'y',yp:5,cl:1,lv:2,pw:3,dx:4,sp:5,hc:6,hp:7,wx:8,td:9,vp:1,lk:1}]}", 0);
			assertEquals(5, GameCanvas.campaignData[0][2]);
		} finally {
			GameCanvas.unitWeapons[0] = weapons;
			GameCanvas.activeSession = session;
			GameCanvas.clearPlayerRecords();
			GameCanvas.resetBattleTables();
		}
	}

	@Test
	public void talentListsSortByATableColumnAndTakeParameterListsOfAnyLength() {
		int[][] table = { { 5 }, { 3 }, { 1 }, { 4 } };
		TalentNode list = TalentNode.acquire();
		for (int i = 0; i < table.length; i++) {
			TalentNode node = TalentNode.acquire();
			node.index = i;
			list.last().insertAfter(node);
		}
		list.sortByColumn(table, 0);
		// Ascending by column 0: values 5, 3, 1 and 4 put the nodes in order 2, 1, 3, 0; idAt
		// counts the list head as 0, hence the offset of one.
		int[] order = { 2, 1, 3, 0 };
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], list.idAt(i + 1));
		}
		list.recycleChildren();
		list.recycle();

		TalentNode weapon = TalentNode.acquire();
		weapon.allocParams(8);
		// Four values in an eight-slot parameter list come back as an array of length 4.
		weapon.setParamValues(new int[] { 12, 1, 100, 5 });
		assertEquals(4, weapon.getParamValues().length);
		assertEquals(5, weapon.getParamValues()[3]);
		weapon.setParamValues(null);
		weapon.recycle();
	}

	@Test
	public void aCommandNodeLostWithoutReleaseStaysOutOfThePool() throws Exception {
		CommandNode.initPool();
		int top = CommandNode.poolTop;
		CommandNode kept = CommandNode.obtain();
		WeakReference<CommandNode> lost = new WeakReference<CommandNode>(CommandNode.obtain());
		// The kept node goes back into the pool, while the other is dropped without release and
		// left to the collector.
		kept.release(); // into the lost node's place
		for (int i = 0; i < 100 && lost.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertTrue(lost.get() == null);
		System.runFinalization();
		System.runFinalization();
		// After collection and finalization the pool holds one node fewer than at the start: the
		// kept node came back, the lost one did not.
		assertEquals(top - 1, CommandNode.poolTop);
	}

	@Test(timeout = 10000)
	public void aStreamReaderReadsTheStreamItIsGiven() throws Exception {
		StreamReader reader = new StreamReader();
		reader.start("reply", new DataInputStream(new ByteArrayInputStream("{}".getBytes("UTF-8"))), 0);
		// Polls until the reader stops; the timeout fails the test if it never does.
		while (reader.isRunning()) {
			Thread.sleep(10);
		}
		assertTrue(reader.finished);
	}
}
