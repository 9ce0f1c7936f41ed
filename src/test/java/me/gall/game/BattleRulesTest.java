package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
	private int[][] rows = new int[4][];
	private int[] growth;

	@Before
	public void arena() throws Exception {
		TestEmulator.bootToHub();
		GameCanvas.gameMode = -1;
		players = GameCanvas.players;
		GameCanvas.players = new Sprite[5];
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
					assertTrue(act.toString(), act.getInt("dm") >= base[i][2] * 90 / 100 && act.getInt("dm") <= base[i][2] * 109 / 100);
				}
			}
			assertEquals(act.toString(), 1, known * act.getInt("ht"));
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
				assertTrue("it acts on the turn the stun ends", status(act.getJSONArray("bf"), 1141) < 0
						|| status(act.getJSONArray("nf"), 1141) == 0);
				int dot = status(act.getJSONArray("bf"), 1120);
				if (dot >= 0) {
					boolean ends = status(act.getJSONArray("nf"), 1120) == 0;
					assertEquals(act.toString(), ends ? 0 : Math.max(1, hp * 50 / 1000), dot);
					hp = Math.max(1, hp - dot);
					poisoned += dot > 0 ? 1 : 0;
				}
			} else {
				hp = Math.max(0, hp - act.getInt("dm"));
				stunned = status(act.getJSONArray("ba"), 1141) >= 0;
				stuns += stunned ? 1 : 0;
			}
		}
		assertTrue(stuns + " stuns, " + poisoned + " hurt by poison", stuns > 0 && poisoned > 0);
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
		assertEquals("the first blow kills the only foe", 1, won.getJSONArray("b").length());

		// a hero who cannot act does not hold the field: the side falls with its last fighter
		unit(0, 10, 1, 0, 10, -1, -1);
		JSONObject lost = fight(new int[] { unit(1, 5000, 1000, 0, 20, -1, -1) });
		assertEquals(0, lost.getInt("d"));
		JSONArray b = lost.getJSONArray("b");
		assertEquals(11, act(b, b.length() - 1).getInt("tg"));
		assertEquals(0, lost.getJSONArray("e").getJSONObject(1).getInt("hc"));

		unit(0, 1000, 0, 0, 10, -1, -1);
		JSONObject drawn = fight(new int[] { unit(1, 1000, 0, 0, 10, -1, -1) });
		assertEquals("no side can win: a loss after 500 turns", 0, drawn.getInt("d"));
		assertEquals(BattleReplay.ROUND_MAX, drawn.getJSONArray("b").length());
	}

	@Test
	public void parseConfigFillsTheBattleTablesWithTheReplay() throws Exception {
		unit(0, 5000, 40, 0, 10, 2, 3);
		GameCanvas.loadLineup(new int[] { unit(1, 800, 5, 0, 10, -1, -1), unit(2, 800, 5, 0, 7, -1, -1) }, 0);
		String json = new BattleReplay().toJson();
		JSONObject battle = new JSONObject(json);
		GameCanvas.hardMode = battle.getInt("d") == 0;
		GameCanvas.resetBattleTables();
		ConfigLoader.parseConfig(json, 0);

		assertEquals(battle.getInt("d") == 1, GameCanvas.hardMode);
		for (int i = 0; i < 4; i++) {
			JSONObject a = battle.getJSONArray("a").getJSONObject(i);
			JSONObject e = battle.getJSONArray("e").getJSONObject(i);
			assertEquals(a.getString("id") + a.getString("na"), GameCanvas.unitNames[i] + GameCanvas.clipLabels[i]);
			assertEquals(e.getString("id") + e.getString("na"), GameCanvas.itemNames[i] + GameCanvas.itemLabels[i]);
			for (int c = 2; c < 12; c++) {
				assertEquals(attrKeysB[c], a.getInt(attrKeysB[c]), GameCanvas.frameTable[i][c]);
				assertEquals(attrKeysB[c], e.getInt(attrKeysB[c]), GameCanvas.enemyTable[i][c]);
			}
		}
		assertEquals(300004, GameCanvas.actionTable[1][1]);
		assertEquals(-1, GameCanvas.actionTable[1][2]);

		JSONArray b = battle.getJSONArray("b");
		assertEquals(b.length() + 1, GameCanvas.dataShorts.length);
		int statuses = 0;
		for (int r = 0; r < b.length(); r++) {
			JSONArray round = b.getJSONArray(r);
			for (int k = 0; k < 10; k++) {
				for (int c = 0; c < statKeys.length; c++) {
					int want = k < round.length() ? round.getJSONObject(k).getInt(statKeys[c]) : 0;
					assertEquals(r + "." + k + statKeys[c], want, GameCanvas.dataTable[r][k][c]);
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
					int[] cell = GameCanvas.mapCells[r][round.length() - 1][i];
					assertEquals(ba.getJSONArray(i).toString(), ba.getJSONArray(i).getInt(0) * 10000 + ba.getJSONArray(i).getInt(1), cell[0] * 10000 + cell[1]);
				}
				assertEquals(i < nf.length() ? nf.getInt(i) : -1, GameCanvas.mapIndex[r][i]);
				assertEquals(i < bf.length() ? bf.getJSONArray(i).getInt(0) : -1, GameCanvas.mapLinks[r][i][0]);
				assertEquals(i < bf.length() ? bf.getJSONArray(i).getInt(1) : -1, GameCanvas.mapLinks[r][i][1]);
			}
		}
		assertTrue(statuses > 0);
	}
}
