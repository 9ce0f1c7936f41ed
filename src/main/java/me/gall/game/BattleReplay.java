/*
 * Simulates a battle between two sides spread over ten unit slots and records it as a JSON-like
 * string with unquoted keys. toJson runs the steps in a fixed order. writeActors fills the
 * per-slot arrays from the GameCanvas players and lineup tables and writes list a. computeTickRate
 * sets the turn gauge threshold, then writeTimeline alternates tickTimeline and processQueue until
 * updateFinishState sets finishState, and writeResult writes d and e. All methods share the
 * instance arrays indexed by slot 0 to 9, and resolveAttacks or resolveMultiTarget fill the scalar
 * action fields just before appendActionJson reads them.
 */
package me.gall.game;

import com.app.cache.StageController;
import com.app.cache.WonderlandPanel;
import com.app.campaign.CampaignType;
import com.app.game.campaign.BossCampaign;

/**
 * Simulates a whole battle and records it as a JSON-like string.
 */
public class BattleReplay implements Refreshable {
	/**
	 * Caps the number of queue entries processed (the iterations counter), not the number of
	 * ticks; reaching it ends the battle with finishState 3.
	 */
	static final int ROUND_MAX = 500;
	/**
	 * Lineup rows bound in loadTables and read by lineup index in loadSpawnedUnit: column 2 picks
	 * the unit type, 3 the table key, 4 the level, 5 to 7 the three base stats, 9 the HP of type 1
	 * units, 10 the row and 12 the vp flag.
	 */
	int[][] unitData;
	String[] unitCodes;
	String[] unitNames;
	int[][] skillIds;
	int[][] passiveIds;
	int[] equipIds;
	/**
	 * These scalars describe the action being written and must all be set before each
	 * appendActionJson call, which emits them under the keys ac through cb.
	 */
	int actorTargetCount;
	int actorTd;
	int targetTd;
	int slotIndex;
	int hitFlag;
	int hitDamage;
	int glanceFlag;
	int doubleFlag;
	int counterFlag;
	int lifestealAmount;
	int reflectDamage;
	int chainFlag;
	int pushFlag;
	/**
	 * Ten times the largest gauge rate (column 4) among living slots when the timeline starts; a
	 * slot acts each time its gauge in column 24 reaches it.
	 */
	int tickThreshold;
	/**
	 * Number of slots queued in the current tick; processQueue resets it, and tickTimeline
	 * enqueues each slot at most once per tick, so it stays within the ten entries of queue.
	 */
	int queueSize;
	int actorMode;

	/**
	 * Per-slot state with 31 columns. Column 0 is the unit type (0 or less means the slot is
	 * empty), 1 max HP, 2 current HP, 17 row, 19 the td id, 20 the weapon table row or -1, 22 the
	 * dead flag, 23 the side, 24 the turn gauge, and 25 to 30 the values echoed as pw, dx, sp, cl,
	 * lv and vp.
	 */
	int[][] unitState = new int[10][31];
	String[] displayNames = new String[10];
	String[] unitIds = new String[10];
	int[][] skillSlots = new int[10][100];
	int[][] passiveSlots = new int[10][100];
	/**
	 * Per-slot status counters. Entries 91 to 202 are timed statuses counted down in
	 * resetUnitEffects; entries below 91 are zeroed at the start of each of the slot's turns and
	 * read as modifiers by the roll and damage methods and by isIncapacitated.
	 */
	int[][] statusEffects = new int[10][203];
	/**
	 * Index 3 holds the most recent heal or revive amount written under ba, and indices 91 to 202
	 * hold the HP each type 5 status last removed, read back for bf; the whole row is zeroed when
	 * the slot's turn starts.
	 */
	int[][] effectAmounts = new int[10][203];
	/**
	 * Event ids (itemStats column 9) a slot gained during the current action, written under ba;
	 * chooseAction zeroes every slot's count unless the acting slot is incapacitated.
	 */
	int[][] eventLog = new int[10][203];
	int[] eventCounts = new int[10];
	/**
	 * Ids of statuses that ran out during the slot's last resetUnitEffects, written under nf;
	 * statuses 173 to 182 are never listed.
	 */
	int[][] removedEffects = new int[10][203];
	int[] removedCounts = new int[10];
	/**
	 * Set when a slot holding status 161 is hit and cleared when it dodges; while set, the slot's
	 * next resetUnitEffects drops 161 at once.
	 */
	boolean[] pendingFlags = new boolean[10];
	/**
	 * Ids of statuses active when the slot's turn began, leaving out 173 to 182 and 185 to 194,
	 * written under bf.
	 */
	int[][] activeEffects = new int[10][203];
	int[] activeCounts = new int[10];
	int[] skillCounts = new int[10];
	int[] passiveCounts = new int[10];
	/**
	 * Turns to wait per skill slot. Using a skill sets it to questTable column 6 plus 1, and
	 * tickCooldowns lowers it before each chooseAction, which needs 0; with column 6 equal to 2
	 * the value goes 3, 2, 1, 0, so the skill is skipped on two turns and usable on the third.
	 */
	int[][] cooldowns = new int[10][100];
	/**
	 * What each slot is doing: -1 incapacitated, 0 basic attack, 1 skill, 2 the strike set up by
	 * chainFlag, 3 the one set up by pushFlag, 4 a counter. The roll methods and processQueue's
	 * separator logic read it.
	 */
	int[] turnModes = new int[10];
	int selectedSlot = 0;
	int selectedSkill = 0;
	/**
	 * Slots due to act in this tick, in slot order; checkDeath marks a dead slot's entry -1 so
	 * processQueue skips it.
	 */
	int[] queue = new int[10];
	/**
	 * targets[u] lists the slots u hits this action and targetCounts[u] how many; chooseAction and
	 * the recursive strikes in resolveAttacks overwrite both.
	 */
	int[][] targets = new int[10][10];
	int[] targetCounts = new int[10];
	/**
	 * Final damage each slot took in the current strike before it came off HP; cleared for every
	 * slot whenever a turn starts.
	 */
	int[] damageDealt = new int[10];
	int iterations = 0;
	StringBuffer output = new StringBuffer();
	/**
	 * Slots 0 to sideACount-1 start on side 0 and the next sideBCount slots on side 1; status 183
	 * moves a unit between sides and adjusts both counts, and the target searches use their sum as
	 * the slot range.
	 */
	int sideACount = 0;
	int sideBCount = 0;
	/**
	 * Empty player entries seen so far, so loadMonster packs monsters into consecutive slots after
	 * the player.
	 */
	int skippedCount = 0;
	/**
	 * 0 while running, 1 when side 1 is beaten, 2 when side 0 is beaten, 3 when ROUND_MAX is
	 * reached.
	 */
	int finishState;

	/**
	 * loadTables binds the GameCanvas lineup arrays by reference, so they must be filled before
	 * construction.
	 */
	public BattleReplay() {
		loadTables();
		finishState = 0;
	}

	/**
	 * Writes one action object. Its ba list pairs each event of target with
	 * effectAmounts[target][3], the same value for every pair and 0 when negative, while nf and bf
	 * list actor's removed and active statuses. Callers handling a counter pass the two slots
	 * swapped.
	 */
	private void appendActionJson(int actor, int target) {
		output.append("{ac:" + actorMode + ",");
		output.append("am:" + actorTargetCount + ",");
		output.append("ak:" + actorTd + ",");
		output.append("tg:" + targetTd + ",");
		output.append("sk:" + slotIndex + ",");
		output.append("ht:" + hitFlag + ",");
		output.append("dm:" + hitDamage + ",");
		output.append("gd:" + glanceFlag + ",");
		output.append("ct:" + doubleFlag + ",");
		output.append("cn:" + counterFlag + ",");
		output.append("ab:" + lifestealAmount + ",");
		output.append("rf:" + reflectDamage + ",");
		output.append("co:" + chainFlag + ",");
		output.append("cb:" + pushFlag + ",");
		output.append("ba:[");
		for (int k = 0; k < eventCounts[target]; k++) {
			int eventId = eventLog[target][k];
			int amount = effectAmounts[target][3] > 0 ? effectAmounts[target][3] : 0;
			output.append("[" + eventId + "," + amount + "]");
			if (k < eventCounts[target] - 1)
				output.append(",");
		}
		output.append("],");

		output.append("nf:[");
		for (int k = 0; k < removedCounts[actor]; k++) {
			int removedId = removedEffects[actor][k];
			output.append("" + removedId);
			if (k < removedCounts[actor] - 1)
				output.append(",");
		}
		output.append("],");

		output.append("bf:[");
		for (int k = 0; k < activeCounts[actor]; k++) {
			int effectId = activeEffects[actor][k];
			// The bf value comes through the itemStats row whose column 9 equals the id: when any
			// of columns 1 to 5 of that row holds 5, it is the amount applyDotDamage stored for
			// that row, otherwise 0.
			int itemRow = GameCanvas.indexOfValue(effectId, GameCanvas.itemStats, 9);
			int value = 0;
			for (int col = 1; col <= 5; col++) {
				if (GameCanvas.itemStats[itemRow][col] == 5) {
					value = effectAmounts[actor][itemRow];
					break;
				}
			}
			output.append("[" + effectId + "," + value + "]");

			if (k < activeCounts[actor] - 1)
				output.append(",");
		}
		output.append("]");
		output.append("}");
	}

	/**
	 * Tells resetUnitEffects whether statusId stays frozen this turn. Statuses 161 and 162 always
	 * count down; any other status is frozen while 161 or 162 is active, and, unless it is 141
	 * itself, while 141 is active.
	 */
	private boolean checkRestricted(int unit, int statusId) {
		if (statusId != 161 && statusId != 162) {
			if (statusEffects[unit][161] > 0 || statusEffects[unit][162] > 0) {
				return true;
			}
			for (int k = 141; k <= 141; k++) {
				if (statusId == k || statusEffects[unit][k] <= 0) {
					continue;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Builds the td id from a group and an index: group 1 with slot 2 gives 12, group 2 with
	 * lineup index 3 gives 23.
	 */
	private int encodeId(int group, int index) {
		return group * 10 + index;
	}

	/**
	 * The revive restores HP as a permille of max HP taken from each effect of type 3. For
	 * example, a max of 2000 with 300 gives 600. It also clears the dead flag (index 22).
	 */
	private void applyFollowUp(int unit, int skillId) {
		// Maps revive skills 270 to 279 onto itemStats rows 163 to 172 to log the revive event on
		// the unit.
		eventLog[unit][eventCounts[unit]] = GameCanvas.itemStats[skillId + 163 - 270][9];
		eventCounts[unit]++;
		int k = 8;
		// Scans the five effect triples (type, value, chance) starting at columns 8, 11, 14, 17
		// and 20; each type 3 entry sets HP, so the last one wins.
		while (k <= 20) {
			if (GameCanvas.questTable[skillId][k] == 3) {
				effectAmounts[unit][3] = unitState[unit][1] * GameCanvas.questTable[skillId][k + 1] / 1000;
				unitState[unit][2] = effectAmounts[unit][3];
			}
			k += 3;
		}
		// Clearing the dead flag puts the slot back into alive counts, gauge ticks and target
		// searches.
		unitState[unit][22] = 0;
	}

	/**
	 * Searches the slot range of the given side (0 to sideACount-1, or the sideBCount slots after
	 * it) for a living slot of the target type; unknown target types match nothing because the
	 * fallback passed is false.
	 */
	private boolean hasTarget(int targetType, int side) {
		int start = side == 1 ? sideACount : 0;
		int count = side == 1 ? sideBCount : sideACount;
		for (int k = 0; k < count; k++) {
			int idx = start + k;
			if (!matchesTargetType(targetType, idx, false) || unitState[idx][22] != 0)
				continue;
			return true;
		}
		return false;
	}

	/**
	 * Skills of mode 2 are usable only while the caster's HP is at or below half of max and not
	 * negative. Mode 1 needs a living same-side unit that matches the skill's target type and is
	 * itself at or below half of max HP and not negative.
	 */
	private boolean isSkillUsable(int unit, int skillId) {
		// Only row skills (isRowSkill) are checked, and every other skill is usable. Half of max
		// HP comes from a shift, so for max 1001 the limit is 500.
		boolean result = true;
		if (isRowSkill(skillId)) {
			if (GameCanvas.questTable[skillId][4] == 2) {
				if (unitState[unit][2] > unitState[unit][1] >> 1 || unitState[unit][2] < 0) {
					result = false;
				}
			} else {
				if (GameCanvas.questTable[skillId][4] == 1) {
					int k = 0;
					while (k < unitState.length) {
						if (unitState[unit][23] == unitState[k][23]
								&& matchesTargetType(GameCanvas.questTable[skillId][5], k, true)
								&& unitState[k][22] == 0
								&& unitState[k][2] <= unitState[k][1] >> 1 && unitState[k][2] >= 0) {
							return result;
						}
						k++;
					}
				}
				// Reached when the row skill's mode is neither 1 nor 2, or when mode 1 found no
				// ally; such a skill is not usable.
				result = false;
			}
		}
		return result;
	}

	/**
	 * Damage for basic and follow-up strikes. Defence from column 3, column 18 and status 18 is
	 * taken from 1000 with a floor of 300, then the attacker's multiplier, a 90 to 110 random
	 * percent and two row bonuses apply. With column 14 at 200, no weapon, defence 500, multiplier
	 * 1000, a roll of 100, one unit in the mapped row and a matching defender row, the steps give
	 * 100, 100, 120, then 144.
	 */
	private int calcDamage(int attacker, int defender) {
		int extra = 0;
		boolean blocked = isStatusActive(defender, 162);
		// On a basic attack a successful rollExtraTurn gives the defender two turns of status 162
		// and logs it, unless the defender's gauge rate is 0 or isStatusActive blocks 162.
		if (rollExtraTurn(attacker) && unitState[defender][4] > 0 && !blocked) {
			statusEffects[defender][162] += 2;
			eventLog[defender][eventCounts[defender]] = GameCanvas.itemStats[162][9];
			eventCounts[defender]++;
		}

		int weaponRow = unitState[attacker][20];
		if (weaponRow >= 0) {
			int baseA;
			int baseB;
			if (unitState[attacker][0] == 1) {
				baseA = GameCanvas.abilityTable[weaponRow][4];
				baseB = GameCanvas.abilityTable[weaponRow][6];
			} else {
				baseA = GameCanvas.equipTable[weaponRow][4];
				baseB = GameCanvas.equipTable[weaponRow][6];
			}
			// Weapon damage is a random value between columns 4 and 6 of the weapon row, taken
			// from abilityTable for type 1 units and from equipTable otherwise, plus column 15.
			extra = GameCanvas.randomBetween(baseA, baseB) + unitState[attacker][15];
		}

		int baseDamage = unitState[attacker][14] + extra;
		int scaled = (1000 - unitState[defender][3] - unitState[defender][18] - statusEffects[defender][18] < 300
				? 300
				: 1000 - unitState[defender][3] - unitState[defender][18] - statusEffects[defender][18]) * baseDamage
				/ 1000;
		return ((statusEffects[attacker][28] == 0 ? 1000 : statusEffects[attacker][28]) + unitState[attacker][16])
				* scaled / 1000 * GameCanvas.randomBetween(90, 110) / 100
				* (countUnitsInRow(unitState[attacker][23], unitState[attacker][17]) * 20 + 100) / 100
				* (rowBonus(defender, unitState[attacker][17]) + 100) / 100;
	}

	/**
	 * Returns true when status may not be applied to unit. Statuses 141 to 150 are blocked by 161
	 * or 162, and 161 and 162 are blocked by each other or by any of 141 to 150. Any other status
	 * is blocked when an active status from 91 to 160 shares its non-negative itemStats column 7
	 * group, so a grouped status in that range cannot be stacked on itself.
	 */
	private boolean isStatusActive(int unit, int status) {
		int k = 141;
		boolean isActive = false;
		boolean activeFlag = true;
		switch (status) {
			case 141:
			case 142:
			case 143:
			case 144:
			case 145:
			case 146:
			case 147:
			case 148:
			case 149:
			case 150:
				return statusEffects[unit][161] > 0 || statusEffects[unit][162] > 0 ? true : isActive;
			case 161:
				if (statusEffects[unit][162] > 0) {
					return activeFlag;
				}
				for (; k <= 150; k++) {
					if (statusEffects[unit][k] > 0) {
						return activeFlag;
					}
				}
				return false;
			case 162:
				if (statusEffects[unit][161] > 0) {
					return activeFlag;
				}
				for (; k <= 150; k++) {
					if (statusEffects[unit][k] > 0) {
						return activeFlag;
					}
				}
				return false;
			default:
				break;
		}
		for (int id = 91; id <= 160; id++) {
			if (GameCanvas.itemStats[status][7] < 0 || statusEffects[unit][id] <= 0
					|| GameCanvas.itemStats[status][7] != GameCanvas.itemStats[id][7]) {
				continue;
			}
			return activeFlag;
		}
		return false;
	}

	/**
	 * Maps the attacker's row (0 to 4, 1 to 2, 2 to 0, 3 to 1, 4 to 3) and counts the occupied
	 * living units of side in the mapped row. The map has no fixed point, so the attacker never
	 * counts itself; each counted unit adds 20 percent to damage.
	 */
	private int countUnitsInRow(int side, int row) {
		switch (row) {
			case 0:
				row = 4;
				break;
			case 1:
				row = 2;
				break;
			case 2:
				row = 0;
				break;
			case 3:
				row = 1;
				break;
			case 4:
				row = 3;
		}
		int count = 0;
		for (int k = 0; k < 10; k++) {
			if (unitState[k][0] == 0 || unitState[k][22] == 1 || unitState[k][23] != side || unitState[k][17] != row)
				continue;
			++count;
		}
		return count;
	}

	/**
	 * Maps the attacker's row (0 to 1, 1 to 4, 2 to 3, 3 to 0, 4 to 2) and returns 20 when the
	 * defender stands in the mapped row; rows outside 0 to 4 are compared unchanged.
	 */
	private int rowBonus(int unit, int row) {
		switch (row) {
			case 0:
				row = 1;
				break;
			case 1:
				row = 4;
				break;
			case 2:
				row = 3;
				break;
			case 3:
				row = 0;
				break;
			case 4:
				row = 2;
		}
		return row == unitState[unit][17] ? 20 : 0;
	}

	/**
	 * Returns the change made by scaling value to percent: 200 at 150 gives 100, 200 at 80 gives
	 * -40, and 100 percent gives 0. The two branches round differently: 7 at 50 gives 3-7=-4.
	 */
	static int percentDelta(int value, int percent) {
		return percent < 100 ? value * percent / 100 - value : (percent - 100) * value / 100;
	}

	/**
	 * Takes a permille share, subtracting 1000 first when permille is 1000 or more, so 500 with
	 * either 1200 or 200 gives 100.
	 */
	static int fractionOf(int value, int permille) {
		return value * (permille >= 1000 ? permille - 1000 : permille) / 1000;
	}

	/**
	 * Passes 1 plus randomBetween(0, 3) to nodeAt, so the weapon loaded for the player can differ
	 * between runs.
	 */
	private TalentNode pickRandomNode(TalentNode node) {
		return node.nodeAt(GameCanvas.randomBetween(0, 3) + 1);
	}

	/**
	 * Resolves a strike from attacker on each of its targets and writes the action objects into a
	 * bracketed list; a counter (mode 4) writes into the list its caller opened. The flags enable
	 * counter, block and reflect rolls, and scale is a damage percent. Counters and chain and push
	 * strikes recurse with counters and blocks off. In every recursive call the attacker's mode is
	 * not 0, so chain and push cannot fire again and the recursion stays shallow.
	 */
	private void resolveAttacks(int attacker, boolean allowCounter, boolean allowBlock, boolean allowReflect,
			int scale) {
		// Basic and follow-up strikes always report skill slot 0.
		slotIndex = 0;
		if (targetCounts[attacker] > 0) {
			if (turnModes[attacker] != 4) {
				output.append("[");
			}
			for (int k = 0; k < targetCounts[attacker]; k++) {
				int target = targets[attacker][k];
				counterFlag = turnModes[attacker] == 4 ? 1 : 0;
				// A successful counter abandons the remaining targets of this attack. The target
				// strikes back at 70% damage, and the counter can itself trigger no further
				// counters, blocks or reflections.
				if (allowCounter && rollCounterAttack(target)) {
					// The counter overwrites the target's own target list and mode.
					targetCounts[target] = 1;
					targets[target][0] = attacker;
					turnModes[target] = 4;
					resolveAttacks(target, false, false, false, 70);
					return;
				}
				actorMode = turnModes[attacker];
				actorTargetCount = targetCounts[attacker];
				actorTd = unitState[attacker][19];
				targetTd = unitState[target][19];
				// Only basic attacks (mode 0) can be dodged.
				boolean dodged = rollDodge(target);
				if (turnModes[attacker] != 0) {
					dodged = false;
				}
				// A dodge still rolls chain and push on a basic attack and still runs the
				// attacker's type 5 statuses.
				if (dodged) {
					if (statusEffects[target][161] > 0) {
						pendingFlags[target] = false;
					}
					damageDealt[target] = 0;
					hitFlag = 0;
					hitDamage = 0;
					glanceFlag = 0;
					doubleFlag = 0;
					lifestealAmount = 0;
					reflectDamage = 0;
					chainFlag = rollChain(target) ? 1 : 0;
					pushFlag = rollPush(attacker) ? 1 : 0;
					if (turnModes[attacker] != 0) {
						pushFlag = 0;
						chainFlag = 0;
					}
					if (turnModes[attacker] == 0) {
						applyDotDamage(attacker);
					}
					appendActionJson(attacker, target);
					// The chain strike closes this list with "],", then the target hits back in
					// mode 2 in a list of its own, and the loop goes on with the remaining
					// targets.
					if (chainFlag == 1) {
						output.append("],");
						targetCounts[target] = 1;
						targets[target][0] = attacker;
						turnModes[target] = 2;
						resolveAttacks(target, false, false, false, 100);
						continue;
					}
					if (pushFlag == 1) {
						output.append("],");
						// Retargeting the attacker to this one slot sets targetCounts[attacker] to
						// 1, so this loop ends after the push strike. It also leaves the attacker
						// in mode 3, which processQueue reads for its separator.
						targetCounts[attacker] = 1;
						targets[attacker][0] = target;
						turnModes[attacker] = 3;
						resolveAttacks(attacker, false, false, true, 100);
						continue;
					}
					if (k < targetCounts[attacker] - 1) {
						output.append(",");
						continue;
					}
					output.append("]");
					continue;
				}
				if (statusEffects[target][161] > 0) {
					pendingFlags[target] = true;
				}
				// A counter passes scale 70, so 1000 becomes 700.
				damageDealt[target] = calcDamage(attacker, target) * scale / 100;
				hitFlag = 1;
				// A block cuts damage to 7/10 and cancels a double, so 1000 becomes 700; otherwise
				// a double on a basic attack doubles it.
				glanceFlag = allowBlock && rollBlock(target) ? 1 : 0;
				doubleFlag = rollDoubleDamage(attacker) && turnModes[attacker] == 0 ? 1 : 0;
				if (glanceFlag != 0) {
					damageDealt[target] = damageDealt[target] * 7 / 10;
					doubleFlag = 0;
				}
				if (doubleFlag != 0) {
					damageDealt[target] *= 2;
				}
				hitDamage = damageDealt[target];
				unitState[target][2] -= damageDealt[target];
				if (rollLifesteal(attacker)) {
					// Lifesteal returns 30 percent of the damage, at least 1 (3 damage gives 0,
					// raised to 1), capped at the attacker's max HP.
					lifestealAmount = damageDealt[target] * 3 / 10 > 0 ? damageDealt[target] * 3 / 10 : 1;
					unitState[attacker][2] = unitState[attacker][2] + lifestealAmount;
					unitState[attacker][2] = Math.min(unitState[attacker][2], unitState[attacker][1]);
				} else {
					lifestealAmount = 0;
				}
				// checkDeath returns false when a revive skill brought the target back, and the
				// strike then goes on to the reflect roll.
				if (checkDeath(target)) {
					unitState[target][2] = 0;
					// A dead target reflects nothing and starts no chain or push.
					reflectDamage = 0;
					chainFlag = 0;
					pushFlag = 0;
					// For a counter the slot arguments are swapped, so nf and bf come from the
					// struck unit and ba from the counterer.
					if (actorMode == 4) {
						appendActionJson(target, attacker);
					} else {
						appendActionJson(attacker, target);
					}
					if (k < targetCounts[attacker] - 1) {
						output.append(",");
						continue;
					}
					output.append("]");
					continue;
				}
				// Reflect sends half the final damage back (301 gives 150), needs the target's
				// gauge rate above 0, and never drops the attacker below 1 HP.
				if (allowReflect && rollReflect(target) && unitState[target][4] > 0) {
					reflectDamage = damageDealt[target] >> 1;
					unitState[attacker][2] = unitState[attacker][2] - reflectDamage;
					unitState[attacker][2] = Math.max(1, unitState[attacker][2]);
				} else {
					reflectDamage = 0;
				}
				if (actorMode == 4) {
					// In a counter the struck unit's type 5 statuses run instead of the
					// counterer's.
					chainFlag = 0;
					pushFlag = 0;
					applyDotDamage(target);
					appendActionJson(target, attacker);
				} else {
					// Chain uses the target's chance and push the attacker's; any mode other than
					// 0 zeroes both.
					chainFlag = rollChain(target) ? 1 : 0;
					pushFlag = rollPush(attacker) ? 1 : 0;
					if (turnModes[attacker] != 0) {
						pushFlag = 0;
						chainFlag = 0;
					}
					applyDotDamage(attacker);
					appendActionJson(attacker, target);
					if (chainFlag == 1) {
						output.append("],");
						targetCounts[target] = 1;
						targets[target][0] = attacker;
						turnModes[target] = 2;
						resolveAttacks(target, false, false, false, 100);
						continue;
					}
					if (pushFlag == 1) {
						output.append("],");
						targetCounts[attacker] = 1;
						targets[attacker][0] = target;
						turnModes[attacker] = 3;
						resolveAttacks(attacker, false, false, true, 100);
						continue;
					}
				}
				if (k < targetCounts[attacker] - 1) {
					output.append(",");
					continue;
				}
				output.append("]");
			}
			return;
		}
	}

	/**
	 * Walks forward from index, wrapping to slot 0 after slot sideACount+sideBCount-1, until a
	 * slot matches the target type, is not dead, is on side and, unless strict, is at or below
	 * half max HP. With 7 slots, index 6 moves on to 0.
	 */
	private int findValidTarget(int targetType, int index, int side, boolean strict) {
		int downed = unitState[index][0] > 0 && unitState[index][22] == 1 ? 1 : 0;
		boolean valid = matchesTargetType(targetType, index, true);
		int sideMatch = unitState[index][23] == side ? 1 : 0;
		int hpOk = !strict && unitState[index][2] > unitState[index][1] >> 1 ? 0 : 1;
		while (!valid || downed != 0 || sideMatch == 0 || hpOk == 0) {
			index += index >= sideACount + sideBCount - 1 ? -index : 1;
			downed = unitState[index][0] > 0 && unitState[index][22] == 1 ? 1 : 0;
			valid = matchesTargetType(targetType, index, valid);
			sideMatch = unitState[index][23] == side ? 1 : 0;
			hpOk = !strict && unitState[index][2] > unitState[index][1] >> 1 ? 0 : 1;
		}
		return index;
	}

	/**
	 * Tests a slot against a target type: 0 is any occupied slot; 1 is occupied with gauge rate
	 * above 0; 2 is the same but excludes type 2 units whose itemTable column 0 is 6; 3 is only
	 * type 2 units with rate above 0 whose itemTable column 0 is 0 or 1. Other types return
	 * fallback.
	 */
	private boolean matchesTargetType(int targetType, int index, boolean fallback) {
		boolean result = true;
		boolean none = false;
		switch (targetType) {
			case 0:
				if (unitState[index][0] > 0) {
					break;
				}
				result = false;
				break;
			case 1:
				if (unitState[index][0] > 0 && unitState[index][4] > 0) {
					break;
				}
				result = false;
				break;
			case 2: {
				boolean alive;
				if (unitState[index][0] > 0 && unitState[index][4] > 0) {
					alive = true;
				} else {
					alive = false;
				}
				if (unitState[index][0] == 2) {
					int itemRow = GameCanvas.indexOfValue(unitState[index][28], GameCanvas.itemTable, 48);
					if (GameCanvas.itemTable[itemRow][0] == 6) {
						result = false;
					}
					result &= alive;
					break;
				}
				result = alive & true;
				break;
			}
			case 3:
				if (unitState[index][0] == 2 && unitState[index][4] > 0) {
					result = true;
				} else {
					result = false;
				}
				if (unitState[index][0] == 2) {
					int itemRow = GameCanvas.indexOfValue(unitState[index][28], GameCanvas.itemTable, 48);
					int itemType = GameCanvas.itemTable[itemRow][0];
					result &= itemType == 0 || itemType == 1 ? true : none;
				}
				break;
			default:
				result = fallback;
		}
		return result;
	}

	/**
	 * Builds the slot from GameCanvas.players[unit] and writes its actor object; a stats[71] of 0
	 * or less leaves the slot untouched. Skills, passives, a random weapon node with its parameter
	 * and extra quads and fixed bonuses, and a panel card fill the bonus arrays. These then adjust
	 * the three base stats and the growth-based columns.
	 */
	private void loadPlayer(int unit) {
		Sprite player = GameCanvas.players[unit];
		int level = player.stats[71] - 1;
		if (level < 0) {
			return;
		}
		unitState[unit][28] = level + 1;
		unitState[unit][30] = GameCanvas.anyFlagSet() ? 1 : 0;
		int tier = player.stats[64] - 1;
		unitState[unit][29] = player.stats[64];
		TalentNode weapon;
		if (player.extraEffects.next == null) {
			weapon = null;
		} else {
			weapon = pickRandomNode(player.extraEffects);
		}
		TalentNode effects = player.effects;
		TalentNode hitEffects = player.hitEffects;
		TalentNode panelNode = GameCanvas.panels[12].next;
		displayNames[unit] = player.actorName;
		unitIds[unit] = player.actorId;
		unitState[unit][0] = player.stats[79];
		unitState[unit][20] = weapon == null ? -1 : weapon.index;
		// Bonus totals indexed by bonus kind 0 to 64: itemBonus from the weapon and card,
		// talentBonus from the passives.
		int[] itemBonus = new int[65];
		int[] talentBonus = new int[65];
		while (effects.next != null) {
			int group = effects.next.group;
			if (group > 0) {
				skillSlots[unit][skillCounts[unit]] = GameCanvas.indexOfValue(group, GameCanvas.questTable, 30);
				skillCounts[unit]++;
			}
			effects = effects.next;
		}
		while (hitEffects.next != null) {
			int index = hitEffects.next.index;
			if (index >= 0) {
				passiveSlots[unit][passiveCounts[unit]] = index;
				passiveCounts[unit]++;
				// Each passive row holds two bonus pairs, in columns 3/4 and 6/7.
				for (int c = 3; c <= 6; c += 3) {
					talentBonus[GameCanvas.bonusRates[index][c]] += GameCanvas.bonusRates[index][c + 1];
				}
			}
			hitEffects = hitEffects.next;
		}
		int paramLen = weapon != null && weapon.getParamValues() != null ? weapon.getParamValues().length : 0;
		// Each quad is bonus kind, multiplier, percent and base, and a negative kind is skipped.
		// For base 40, percent 125, multiplier 2 and rate 100, value is 40+10=50, inc is 1000, and
		// the bonus grows by (100*100*10/2+1000)/1000=51.
		for (int k = 0; k < paramLen; k += 4) {
			int extraRow;
			if (weapon.getParamValues()[k] < 0)
				continue;
			int abilityRow = GameCanvas.indexOfValue(weapon.group, GameCanvas.abilityTable, 19);
			int rate = GameCanvas.abilityTable[abilityRow][0];
			int value = weapon.getParamValues()[k + 3]
					+ percentDelta(weapon.getParamValues()[k + 3], weapon.getParamValues()[k + 2]);
			extraRow = weapon.getParamValues()[k];
			int grow = itemBonus[extraRow];
			int inc = weapon.getParamValues()[k + 1] * value * 10;
			itemBonus[extraRow] = grow + (rate * (value * weapon.getParamValues()[k + 1]) * 10 / 2 + inc) / 1000;
		}
		if (weapon != null) {
			int[] extraValues = weapon.getExtraValues();
			if (extraValues != null && extraValues.length >= 0) {
				for (int k = 0; k < extraValues.length; k += 4) {
					int extraRow;
					if (extraValues[k] < 0)
						continue;
					int abilityRow = GameCanvas.indexOfValue(weapon.group, GameCanvas.abilityTable, 19);
					int rate = GameCanvas.abilityTable[abilityRow][0];
					int value = extraValues[k + 3] + percentDelta(extraValues[k + 3], extraValues[k + 2]);
					extraRow = extraValues[k];
					int grow = itemBonus[extraRow];
					int inc = extraValues[k + 1] * value * 10;
					itemBonus[extraRow] = grow + (rate * (value * extraValues[k + 1]) * 10 / 2 + inc) / 1000;
				}
			}
		}
		if (weapon != null) {
			// Adds the weapon row's three fixed pairs, in columns 3/4, 5/6 and 7/8.
			for (int k = 3; k <= 7; k += 2) {
				itemBonus[GameCanvas.abilityTable[weapon.index][k]] += GameCanvas.abilityTable[weapon.index][k + 1];
			}
		}
		// The first node of panel 12 adds its card value to up to two bonus kinds from rewardTable
		// columns 0 and 2; kinds of 0 or less are skipped.
		if (panelNode != null) {
			int cardRow = GameCanvas.cardInfo[panelNode.index][2];
			int cardValue = GameCanvas.cardInfo[panelNode.index][3];
			for (int col = 0; col <= 2; col += 2) {
				int slot = GameCanvas.rewardTable[cardRow][col];
				if (slot <= 0)
					continue;
				itemBonus[slot] += cardValue;
			}
		}
		player.stats[6] = GameCanvas.parseCount(player.labels[12]);
		// Power is the parsed label value plus a percent change from stats[12] and talent kind 29,
		// a permille from item kind 29, and flat kinds 12 and 15. In game mode 9 the stage percent
		// is added on top: 200 with getPower 10 gives 220.
		int power = player.stats[6] + (percentDelta(player.stats[6], player.stats[12] + talentBonus[29])
				+ fractionOf(player.stats[6], itemBonus[29]) + talentBonus[12] + itemBonus[12] + talentBonus[15]
				+ itemBonus[15]);
		if (GameCanvas.gameMode == 9) {
			power += StageController.getPower() * power / 100;
		}
		unitState[unit][25] = power;
		player.stats[7] = GameCanvas.parseCount(player.labels[13]);
		int dex = player.stats[7] + (percentDelta(player.stats[7], player.stats[13] + talentBonus[30])
				+ fractionOf(player.stats[7], itemBonus[30]) + talentBonus[13] + itemBonus[13] + talentBonus[15]
				+ itemBonus[15]);
		if (GameCanvas.gameMode == 9) {
			dex += StageController.getSkill() * dex / 100;
		}
		unitState[unit][26] = dex;
		player.stats[8] = GameCanvas.parseCount(player.labels[14]);
		int spirit = player.stats[8] + (percentDelta(player.stats[8], player.stats[14] + talentBonus[31])
				+ fractionOf(player.stats[8], itemBonus[31]) + talentBonus[14] + itemBonus[14] + talentBonus[15]
				+ itemBonus[15]);
		if (GameCanvas.gameMode == 9) {
			spirit += StageController.getSpeed() * spirit / 100;
		}
		unitState[unit][27] = spirit;
		// Here the growthTable row is the player level, the tier is the per-level multiplier, and
		// power feeds the stat term.
		unitState[unit][1] = calcMaxHp(level, tier, power) + player.stats[17]
				+ GameCanvas.parseCount(player.labels[6]);
		unitState[unit][1] += percentDelta(unitState[unit][1], player.stats[26]);
		if (GameCanvas.gameMode == 9) {
			unitState[unit][1] += unitState[unit][1] * StageController.getLife() / 100;
		}
		unitState[unit][2] = unitState[unit][1];
		unitState[unit][14] = calcMaxSp(level, tier, power) + player.stats[18] + bonusFromTable(level, 3, itemBonus[16]);
		// Adds stats[27] as a percent: 500 with 20 becomes 600.
		unitState[unit][14] += percentDelta(unitState[unit][14], player.stats[27] + 100);
		unitState[unit][3] = calcAtk(level, tier, dex) + player.stats[19] + bonusFromTable(level, 6, itemBonus[18]);
		unitState[unit][3] += percentDelta(unitState[unit][3], player.stats[28] + 100);
		unitState[unit][8] = calcDef(level, tier, power) + player.stats[20] + player.stats[29] + itemBonus[19];
		unitState[unit][9] = calcSpd(level, tier, dex) + player.stats[21] + player.stats[30] + itemBonus[20];
		unitState[unit][5] = calcAgi(level, tier, dex) + player.stats[22] + player.stats[31] + itemBonus[27];
		unitState[unit][6] = calcEvade(level, tier, spirit) + player.stats[24] + player.stats[33] + itemBonus[22];
		unitState[unit][7] = calcCritRate(level, tier, spirit) + player.stats[25] + player.stats[34] + itemBonus[23];
		// Column 4 is the gauge rate tickTimeline adds each tick; a rate of 0 means the unit never
		// acts, and allSideDown treats it as down.
		unitState[unit][4] = calcBlockRate(level, tier, spirit);
		unitState[unit][10] = GameCanvas.growthTable[level][29] + talentBonus[24] + itemBonus[24];
		unitState[unit][11] = GameCanvas.growthTable[level][30] + talentBonus[26] + itemBonus[26];
		unitState[unit][12] = GameCanvas.growthTable[level][27] + talentBonus[21] + itemBonus[21];
		unitState[unit][13] = GameCanvas.growthTable[level][28] + talentBonus[25] + itemBonus[25];
		unitState[unit][15] = itemBonus[17];
		unitState[unit][16] = itemBonus[28];
		unitState[unit][18] = itemBonus[18];
		unitState[unit][23] = 0;
		unitState[unit][17] = player.stats[61];
		// Players are group 1, so slot 0 gets td 10.
		unitState[unit][19] = encodeId(1, unit);
		unitState[unit][2] = unitState[unit][1];
		// Names and ids are written verbatim between single quotes, and wx reports the row plus 1.
		output.append("{id:'" + unitIds[unit] + "',");
		output.append("na:'" + displayNames[unit] + "',");
		output.append("yp:" + unitState[unit][0] + ",");
		output.append("cl:" + unitState[unit][28] + ",");
		output.append("lv:" + unitState[unit][29] + ",");
		output.append("pw:" + unitState[unit][25] + ",");
		output.append("dx:" + unitState[unit][26] + ",");
		output.append("sp:" + unitState[unit][27] + ",");
		output.append("hc:" + unitState[unit][2] + ",");
		output.append("hm:" + unitState[unit][1] + ",");
		output.append("wx:" + (unitState[unit][17] + 1) + ",");
		output.append("td:" + unitState[unit][19] + ",");
		output.append("vp:" + unitState[unit][30] + ",");
		output.append("as:[");
		for (int k = 0; k < skillCounts[unit]; k++) {
			output.append(GameCanvas.questTable[skillSlots[unit][k]][30]);
			if (k < skillCounts[unit] - 1) {
				output.append(",");
			}
		}
		output.append("],ps:[");
		for (int k = 0; k < passiveCounts[unit]; k++) {
			output.append(GameCanvas.bonusRates[passiveSlots[unit][k]][14]);
			if (k < passiveCounts[unit] - 1) {
				output.append(",");
			}
		}
		output.append("],eq:[[");
		if (unitState[unit][20] >= 0) {
			output.append(GameCanvas.abilityTable[unitState[unit][20]][19]);
		}
		output.append("]]}");
	}

	/**
	 * Loads a players entry whose stats[71] is an itemTable key (column 48) into slot unit -
	 * skippedCount; an unknown key leaves the slot empty. Entries 1 and 2 add ten times values
	 * from the hero's text rows to their base stats.
	 */
	private void loadMonster(int unit) {
		Sprite player = GameCanvas.players[unit];
		int itemRow = GameCanvas.indexOfValue(player.stats[71], GameCanvas.itemTable, 48);
		if (itemRow >= 0) {
			unitState[unit - skippedCount][28] = player.stats[71];
			unitState[unit - skippedCount][30] = 0;
			int level = GameCanvas.itemTable[itemRow][5] + 1;
			unitState[unit - skippedCount][29] = level;
			int[] heroStats = new int[] { 0, 0, 0 };
			if (unit >= 1 && unit <= 2) {
				heroStats[0] = GameCanvas.players[0].getTexts()[unit - 1][5];
				heroStats[1] = GameCanvas.players[0].getTexts()[unit - 1][6];
				heroStats[2] = GameCanvas.players[0].getTexts()[unit - 1][7];
			}
			int basePower = GameCanvas.itemTable[itemRow][10];
			int power = heroStats[0] * 10 + basePower;
			int powerBase = heroStats[0] * 10;
			// In mode 9 the stage percents raise only powerBase, dexBase and spiritBase, which
			// feed HP and the combat columns; the reported power, dex and spirit stay unchanged.
			if (GameCanvas.gameMode == 9) {
				powerBase += StageController.getPower() * power / 100;
			}
			unitState[unit - skippedCount][25] = power;
			int baseDex = GameCanvas.itemTable[itemRow][11];
			int dex = heroStats[1] * 10 + baseDex;
			int dexBase = heroStats[1] * 10;
			if (GameCanvas.gameMode == 9) {
				dexBase += StageController.getSkill() * dex / 100;
			}
			unitState[unit - skippedCount][26] = dex;
			int spirit = GameCanvas.itemTable[itemRow][12] + heroStats[2] * 10;
			int spiritBase = heroStats[2] * 10;
			if (GameCanvas.gameMode == 9) {
				spiritBase += StageController.getSpeed() * spirit / 100;
			}
			unitState[unit - skippedCount][27] = spirit;
			for (int c = 24; c <= 25; c++) {
				int value = GameCanvas.itemTable[itemRow][c];
				if (value < 0)
					continue;
				skillSlots[unit - skippedCount][skillCounts[unit - skippedCount]] = value;
				skillCounts[unit - skippedCount]++;
			}
			displayNames[unit - skippedCount] = GameCanvas.stringTable[itemRow + 443];
			unitIds[unit - skippedCount] = String.valueOf(player.stats[71]);
			// itemTable column 0 of 2 gives type 3, 4 gives type 4, and anything else gives type
			// 2.
			if (GameCanvas.itemTable[itemRow][0] == 2) {
				unitState[unit - skippedCount][0] = 3;
			} else if (GameCanvas.itemTable[itemRow][0] == 4) {
				unitState[unit - skippedCount][0] = 4;
			} else {
				unitState[unit - skippedCount][0] = 2;
			}
			unitState[unit - skippedCount][20] = GameCanvas.itemTable[itemRow][26];
			int[] equipBonus = new int[65];
			if (unitState[unit - skippedCount][20] >= 0) {
				for (int c = 3; c <= 7; c += 2) {
					int key = GameCanvas.equipTable[unitState[unit - skippedCount][20]][c];
					equipBonus[key] += GameCanvas.equipTable[unitState[unit - skippedCount][20]][c + 1];
				}
			}

			// Each point of powerBase adds 10 HP: a hero value of 3 gives powerBase 30 and 300 HP.
			unitState[unit - skippedCount][1] = getBaseHp(itemRow) + player.stats[17] + powerBase * 10;
			if (GameCanvas.gameMode == 9) {
				unitState[unit - skippedCount][1] += unitState[unit - skippedCount][1] * StageController.getLife() / 100;
			}
			unitState[unit - skippedCount][2] = unitState[unit - skippedCount][1];
			unitState[unit - skippedCount][14] = getBaseSp(itemRow) + powerBase * 10;
			int baseDef = getBaseDef(itemRow);
			unitState[unit - skippedCount][3] = player.stats[19] + baseDef + dexBase;
			int atkBase = getBaseAtk(itemRow) + equipBonus[19];
			// These 25/1000 terms add nothing until the base reaches 40.
			unitState[unit - skippedCount][8] = powerBase * 25 / 1000 + atkBase;
			unitState[unit - skippedCount][9] = getBaseSpd(itemRow) + equipBonus[20] + dexBase * 25 / 1000;
			int agiBase = getBaseAgi(itemRow) + equipBonus[27];
			unitState[unit - skippedCount][5] = dexBase * 25 / 1000 + agiBase;
			unitState[unit - skippedCount][6] = getBaseEvade(itemRow)
					+ equipBonus[22] + spiritBase * 25 / 1000;
			unitState[unit - skippedCount][7] = getBaseCrit(itemRow)
					+ equipBonus[23] + spiritBase * 25 / 1000;
			unitState[unit - skippedCount][4] = spiritBase * 5
					+ getBaseSkill(itemRow);

			unitState[unit - skippedCount][10] = GameCanvas.itemTable[itemRow][22] + equipBonus[24];
			unitState[unit - skippedCount][11] = 0;
			unitState[unit - skippedCount][12] = GameCanvas.itemTable[itemRow][23] + equipBonus[21];
			unitState[unit - skippedCount][13] = 0;
			unitState[unit - skippedCount][15] = 0;
			unitState[unit - skippedCount][16] = 0;
			unitState[unit - skippedCount][23] = 0;
			unitState[unit - skippedCount][17] = GameCanvas.itemTable[itemRow][9];
			unitState[unit - skippedCount][19] = encodeId(1, unit - skippedCount);
			unitState[unit - skippedCount][2] = unitState[unit - skippedCount][1];
			output.append("{id:'" + unitIds[unit - skippedCount] + "',");
			output.append("na:'" + displayNames[unit - skippedCount] + "',");
			output.append("yp:" + unitState[unit - skippedCount][0] + ",");
			output.append("cl:" + unitState[unit - skippedCount][28] + ",");
			output.append("lv:" + unitState[unit - skippedCount][29] + ",");
			output.append("pw:" + unitState[unit - skippedCount][25] + ",");
			output.append("dx:" + unitState[unit - skippedCount][26] + ",");
			output.append("sp:" + unitState[unit - skippedCount][27] + ",");
			output.append("hc:" + unitState[unit - skippedCount][2] + ",");
			output.append("hm:" + unitState[unit - skippedCount][1] + ",");
			output.append("wx:" + (unitState[unit - skippedCount][17] + 1) + ",");
			output.append("td:" + unitState[unit - skippedCount][19] + ",");
			output.append("vp:" + unitState[unit - skippedCount][30] + ",");
			output.append("as:[");
			for (int k = 0; k < skillCounts[unit - skippedCount]; k++) {
				output.append(GameCanvas.questTable[skillSlots[unit - skippedCount][k]][30]);
				if (k < skillCounts[unit - skippedCount] - 1) {
					output.append(",");
				}
			}
			// No passives are loaded here, so ps is always empty.
			output.append("],ps:[");
			output.append("],eq:[[");
			if (unitState[unit - skippedCount][20] >= 0) {
				output.append(GameCanvas.equipTable[unitState[unit - skippedCount][20]][14]);
			}
			output.append("]]}");
		}
	}

	/**
	 * Loads lineup row index into slot sideACount+index on side 1 and writes its actor object.
	 * Type 1 units use column 3 minus 1 as their growth row, and other types look column 3 up in
	 * itemTable column 48. When the row is negative, only column 0 of the slot is set.
	 */
	private void loadSpawnedUnit(int index) {

		int unit = index + sideACount;
		unitState[unit][0] = unitData[index][2];
		int itemRow;
		if (unitState[unit][0] == 1) {
			itemRow = unitData[index][3] - 1;
		} else {
			itemRow = GameCanvas.indexOfValue(unitData[index][3], GameCanvas.itemTable, 48);
		}
		if (itemRow >= 0) {
			unitState[unit][28] = unitData[index][3];
			int level = unitData[index][4];
			unitState[unit][29] = level;
			displayNames[unit] = unitNames[index];
			// Ids carry an mh- prefix before the lineup code.
			unitIds[unit] = "mh-" + unitCodes[index];
			int[] itemBonus = new int[65];
			unitState[unit][20] = -1;
			switch (unitState[unit][0]) {
				case 1:
					unitState[unit][30] = unitData[index][12];
					// Keeps the last of the first 400 abilityTable rows whose column 19 equals the
					// lineup weapon id.
					for (int k = 0; k < 400; k++) {
						if (GameCanvas.abilityTable[k][19] != equipIds[index])
							continue;
						unitState[unit][20] = k;
					}
					if (unitState[unit][20] >= 0) {
						for (int k = 3; k <= 7; k += 2) {
							int key = GameCanvas.abilityTable[unitState[unit][20]][k];
							itemBonus[key] += GameCanvas.abilityTable[unitState[unit][20]][k + 1];
						}
					}
					// A vp flag of 1 adds two random bonuses: a random rewardTable row gives kind
					// and base, the multiplier is 125, and the percent is random between 75 and
					// 125. With base 40, percent 100 and rate 0, the bonus grows by
					// 125*40*10/1000=50.
					if (unitState[unit][30] == 1) {
						for (int k = 0; k < 2; k++) {
							int[] spawnStats = new int[4];
							int rewardRow = GameCanvas.randomBetween(0, GameCanvas.rewardTable.length);
							int abilityRow = GameCanvas.indexOfValue(equipIds[index], GameCanvas.abilityTable, 19);
							int rate = GameCanvas.abilityTable[abilityRow][0];
							spawnStats[0] = GameCanvas.rewardTable[rewardRow][0];
							spawnStats[1] = 125;
							spawnStats[2] = GameCanvas.randomBetween(100 - 25, 100 + 25);
							spawnStats[3] = GameCanvas.rewardTable[rewardRow][1];
							int value = spawnStats[3] + percentDelta(spawnStats[3], spawnStats[2]);
							int extraRow = spawnStats[0];
							int grow = itemBonus[extraRow];
							int inc = spawnStats[1] * value * 10;
							itemBonus[extraRow] = grow + (spawnStats[1] * value * rate * 10 / 2 + inc) / 1000;
						}
					}
					break;
				case 2:
				case 3:
				case 4:
					unitState[unit][30] = 0;
					// Keeps the last of the first 3500 equipTable rows whose column 14 equals the
					// lineup weapon id.
					for (int k = 0; k < 3500; k++) {
						if (GameCanvas.equipTable[k][14] != equipIds[index])
							continue;
						unitState[unit][20] = k;
					}
					if (unitState[unit][20] >= 0) {
						for (int k = 3; k <= 7; k += 2) {
							int key = GameCanvas.equipTable[unitState[unit][20]][k];
							itemBonus[key] += GameCanvas.equipTable[unitState[unit][20]][k + 1];
						}
					}
					break;
			}
			unitState[unit][0] = unitData[index][2];
			int[] passiveRows = new int[passiveIds[index].length];
			int[] passiveBonus = new int[65];
			int passiveCount = 0;
			// Passive ids stop at the first id of 0 or less; every bonusRates row among the first
			// 150 whose column 14 matches is kept.
			for (int k = 0; k < passiveIds[index].length && passiveIds[index][k] > 0; k++) {
				for (int c = 0; c < 150; c++) {
					if (GameCanvas.bonusRates[c][14] != passiveIds[index][k])
						continue;
					passiveRows[passiveCount] = c;
					passiveCount++;
				}
			}
			for (int k = 0; k < passiveCount; k++) {
				for (int c = 3; c <= 6; c += 3) {
					int extraRow = GameCanvas.bonusRates[passiveRows[k]][c];
					passiveBonus[extraRow] += GameCanvas.bonusRates[passiveRows[k]][c + 1];
				}
			}
			// Unlike passives, skill ids of 0 or less are skipped and the scan goes on, and each
			// of the first 5462 questTable rows whose column 30 matches adds a skill.
			for (int k = 0; k < skillIds[index].length; k++) {
				if (skillIds[index][k] <= 0)
					continue;
				for (int c = 0; c < 5462; c++) {
					if (GameCanvas.questTable[c][30] != skillIds[index][k])
						continue;
					skillSlots[unit][skillCounts[unit]] = c;
					skillCounts[unit]++;
				}
			}
			int basePower = unitData[index][5];
			// The gaps are the lineup stats minus the itemTable baseline and drive the type 2 to 4
			// columns below.
			int powerGap = unitData[index][5] - GameCanvas.itemTable[itemRow][10];
			// Power is the lineup value plus a percent from passive kind 29, a permille from item
			// kinds 29 and 15, and flat kinds 12: base 100 with passive 10 gains 10 from the
			// percent.
			int power = percentDelta(unitData[index][5], passiveBonus[29] + 100)
					+ fractionOf(unitData[index][5], itemBonus[29] + itemBonus[15])
					+ passiveBonus[12] + itemBonus[12] + basePower;
			unitState[unit][25] = power;
			int dexRaw = unitData[index][6];
			int dexGap = unitData[index][6] - GameCanvas.itemTable[itemRow][11];
			int dex = percentDelta(unitData[index][6], passiveBonus[30] + 100)
					+ fractionOf(unitData[index][6], itemBonus[30] + itemBonus[15])
					+ passiveBonus[13] + itemBonus[13] + dexRaw;
			unitState[unit][26] = dex;
			int spiritRaw = unitData[index][7];
			int spiritGap = unitData[index][7] - GameCanvas.itemTable[itemRow][12];
			int spirit = percentDelta(unitData[index][7], passiveBonus[31] + 100)
					+ fractionOf(unitData[index][7], itemBonus[31] + itemBonus[15])
					+ passiveBonus[14] + itemBonus[14] + spiritRaw;
			unitState[unit][27] = spirit;
			switch (unitState[unit][0]) {
				case 1: {
					// Type 1 takes HP straight from the lineup row and uses itemRow as the
					// growthTable row, with the lineup level as multiplier.
					unitState[unit][1] = unitData[index][9];
					unitState[unit][2] = unitState[unit][1];
					int base = calcMaxSp(itemRow, level, power);
					// Below level 5 the base is halved: 300 at level 4 gives 150.
					int spBase = level < 5 ? base >> 1 : base;
					unitState[unit][14] = spBase + passiveBonus[16]
							+ bonusFromTable(itemRow, 3, itemBonus[32]);
					unitState[unit][3] = calcAtk(itemRow, level, dex) + passiveBonus[18]
							+ bonusFromTable(itemRow, 6, itemBonus[18]);
					unitState[unit][8] = calcDef(itemRow, level, power) + passiveBonus[19] + itemBonus[19];
					unitState[unit][9] = calcSpd(itemRow, level, dex) + passiveBonus[20] + itemBonus[20];
					unitState[unit][5] = calcAgi(itemRow, level, dex) + passiveBonus[27] + itemBonus[27];
					unitState[unit][6] = calcEvade(itemRow, level, spirit) + passiveBonus[22] + itemBonus[22];
					unitState[unit][7] = calcCritRate(itemRow, level, spirit) + passiveBonus[23] + itemBonus[23];
					unitState[unit][4] = calcBlockRate(itemRow, level, spirit);
					unitState[unit][10] = GameCanvas.growthTable[itemRow][29] + passiveBonus[24]
							+ itemBonus[24];
					unitState[unit][11] = GameCanvas.growthTable[itemRow][30] + passiveBonus[26]
							+ itemBonus[26];
					unitState[unit][12] = GameCanvas.growthTable[itemRow][27] + passiveBonus[21]
							+ itemBonus[21];
					unitState[unit][13] = GameCanvas.growthTable[itemRow][28] + passiveBonus[25]
							+ itemBonus[25];
					unitState[unit][15] = itemBonus[17];
					unitState[unit][18] = itemBonus[18];
					unitState[unit][16] = itemBonus[28];
					unitState[unit][2] = unitState[unit][1];
					break;
				}
				case 2:
				case 3:
				case 4: {
					// Keeps the last itemTable row whose key equals the unit's key. If none matches,
					// itemRow stays as it was.
					for (int k = 0; k < 3905; k++) {
						itemRow = unitData[index][3] == GameCanvas.itemTable[k][48] ? k : itemRow;
					}

					int baseHp = getBaseHp(itemRow);
					// Passive kind 1 adds a percent of the base HP (10 on 2000 adds 200), plus ten
					// HP per point of power gap.
					unitState[unit][1] = baseHp + passiveBonus[1] * GameCanvas.itemTable[itemRow][13] / 100
							+ powerGap * 10;
					// In game mode 10 max HP comes from the current boss campaign, and current HP
					// is set from its boss HP further down.
					unitState[unit][1] = GameCanvas.gameMode == 10 ? ((BossCampaign) CampaignType.current).getBoss().getHp()
							: unitState[unit][1];
					unitState[unit][2] = unitState[unit][1];
					unitState[unit][14] = getBaseSp(itemRow) + powerGap * 10;
					unitState[unit][3] = getBaseDef(itemRow) + passiveBonus[18] * GameCanvas.itemTable[itemRow][16] / 100
							+ dexGap;
					int atkBase = getBaseAtk(itemRow) + passiveBonus[19] * GameCanvas.itemTable[itemRow][15] / 100;
					unitState[unit][8] = powerGap * 25 / 1000 + atkBase;
					unitState[unit][9] = getBaseSpd(itemRow) + passiveBonus[20] + dexGap;
					unitState[unit][5] = getBaseAgi(itemRow) + passiveBonus[27] + dexGap * 25 / 1000;
					unitState[unit][6] = getBaseEvade(itemRow) + passiveBonus[22] + spiritGap * 25 / 1000;
					unitState[unit][7] = getBaseCrit(itemRow) + passiveBonus[23] + spiritGap * 5;
					unitState[unit][4] = getBaseSkill(itemRow)
							+ spiritGap * 5;
					unitState[unit][10] = GameCanvas.itemTable[itemRow][22] + passiveBonus[24];
					unitState[unit][11] = 0;
					unitState[unit][12] = GameCanvas.itemTable[itemRow][23] + passiveBonus[21];
					unitState[unit][13] = 0;
					unitState[unit][15] = 0;
					unitState[unit][18] = 0;
					unitState[unit][16] = itemBonus[28];
					break;
				}
			}
			// Lineup units start on side 1 with td 20 plus their index, so index 3 gets 23.
			unitState[unit][23] = 1;
			unitState[unit][17] = unitData[index][10];
			unitState[unit][19] = encodeId(2, index);
			// In game mode 3 the saved counts come off current HP, and reaching 0 marks the unit
			// dead before the battle starts.
			if (GameCanvas.gameMode == 3 && WonderlandPanel.savedCounts[index] > 0) {
				unitState[unit][2] = unitState[unit][2] - WonderlandPanel.savedCounts[index];
				if (unitState[unit][2] <= 0) {
					unitState[unit][2] = 0;
					unitState[unit][22] = 1;
				}
			}
			if (GameCanvas.gameMode == 10) {
				unitState[unit][2] = ((BossCampaign) CampaignType.current).getBossHp();
			}
			output.append("{id:'" + unitIds[unit] + "',");
			output.append("na:'" + displayNames[unit] + "',");
			output.append("yp:" + unitState[unit][0] + ",");
			output.append("cl:" + unitState[unit][28] + ",");
			output.append("lv:" + unitState[unit][29] + ",");
			output.append("pw:" + unitState[unit][25] + ",");
			output.append("dx:" + unitState[unit][26] + ",");
			output.append("sp:" + unitState[unit][27] + ",");
			output.append("hc:" + unitState[unit][2] + ",");
			output.append("hm:" + unitState[unit][1] + ",");
			output.append("wx:" + (unitState[unit][17] + 1) + ",");
			output.append("td:" + unitState[unit][19] + ",");
			output.append("vp:" + unitState[unit][30] + ",");
			output.append("as:[");
			// Skills and passives are written from the lineup ids up to the first id of 0 or less,
			// with a comma only when the next id is positive.
			for (int k = 0; k < skillIds[index].length && skillIds[index][k] > 0; k++) {
				output.append(skillIds[index][k]);
				if (k < skillIds[index].length - 1 && skillIds[index][k + 1] > 0) {
					output.append(",");
				}
			}
			output.append("],ps:[");
			for (int k = 0; k < passiveIds[index].length && passiveIds[index][k] > 0; k++) {
				output.append(passiveIds[index][k]);
				if (k < passiveIds[index].length - 1 && passiveIds[index][k + 1] > 0) {
					output.append(",");
				}
			}
			output.append("],eq:[[");
			switch (unitState[unit][0]) {
				case 1:
					if (unitState[unit][20] >= 0) {
						output.append(GameCanvas.abilityTable[unitState[unit][20]][19]);
					}
					output.append("]]}");
					break;
				case 2:
				case 3:
				case 4:
					if (unitState[unit][20] >= 0) {
						output.append(GameCanvas.equipTable[unitState[unit][20]][14]);
					}
					output.append("]]}");
			}
		}
	}

	/**
	 * Starts a slot's turn by zeroing statuses below 91, all effect amounts and its nf and bf
	 * lists, then walks statuses 91 to 202. Each active status is recorded for bf and counts down
	 * unless checkRestricted freezes it. When it reaches 0 it clears the entries named in its
	 * itemStats columns 1, 3 and 5 and is recorded for nf, so a count of 2 shows in bf on two
	 * turns and expires on the second.
	 */
	private void resetUnitEffects(int unit) {
		int k = 0;
		for (k = 0; k < 91; ++k) {
			statusEffects[unit][k] = 0;
		}
		for (k = 0; k < 203; ++k) {
			effectAmounts[unit][k] = 0;
		}
		removedCounts[unit] = 0;
		activeCounts[unit] = 0;
		k = 91;
		while (k < 203) {
			int c;
			if (statusEffects[unit][k] > 0) {
				int activeId = GameCanvas.itemStats[k][9];
				if ((k < 173 || k > 182) && (k < 185 || k > 194)) {
					activeEffects[unit][activeCounts[unit]] = activeId;
					activeCounts[unit]++;
				}
				// A hit taken while 161 was active ends it here instead of waiting for its count.
				if (k == 161 && pendingFlags[unit]) {
					statusEffects[unit][k] = 0;
					pendingFlags[unit] = false;
				}
				// Statuses 173 to 182 last a single turn and are never listed in bf or nf.
				if (k >= 173 && k <= 182) {
					statusEffects[unit][k] = 0;
				} else if (statusEffects[unit][k] > 0 && !checkRestricted(unit, k)) {
					--statusEffects[unit][k];
				}
				if (statusEffects[unit][k] <= 0) {
					int removedId = GameCanvas.itemStats[k][9];
					for (c = 1; c <= 5; c += 2) {
						int statId = GameCanvas.itemStats[k][c];
						statusEffects[unit][statId] = 0;
					}
					if (k < 173 || k > 182) {
						removedEffects[unit][removedCounts[unit]] = removedId;
						removedCounts[unit]++;
					}
				}
			}
			++k;
		}
		// Damage from the previous action is cleared for every slot.
		for (int i = 0; i < damageDealt.length; ++i) {
			damageDealt[i] = 0;
		}
	}

	private void tickCooldowns(int unit) {
		for (int k = 0; k < skillCounts[unit]; ++k) {
			if (cooldowns[unit][k] <= 0)
				continue;
			--cooldowns[unit][k];
		}
	}

	/**
	 * Picks the slot's action and targets, and an incapacitated slot gets mode -1 and does
	 * nothing. When randomBetween(0, 100) is at most 50 and a usable skill exists, one is chosen
	 * at random; modes 1 and 2 aim at the own side, other modes at the other side. If no skill is
	 * used or it has no target, the slot makes a basic attack on one slot of the other side.
	 */
	private void chooseAction(int unit) {
		if (isIncapacitated(unit)) {
			turnModes[unit] = -1;
			return;
		}
		for (int k = 0; k < 10; ++k) {
			eventCounts[k] = 0;
		}
		for (int k = 0; k < 10; ++k) {
			targetCounts[k] = 0;
		}
		int aliveA = countAliveSide(0);
		int aliveB = countAliveSide(1);
		int side = unitState[unit][23];
		if (skillCounts[unit] > 0) {
			int[] usableSkills = new int[skillCounts[unit]];
			int[] usableSlots = new int[skillCounts[unit]];
			int usableCount = 0;
			for (int k = 0; k < skillCounts[unit]; ++k) {
				// Skills on cooldown, with questTable column 8 equal to 4, or failing
				// isSkillUsable are left out.
				if (cooldowns[unit][k] != 0 || GameCanvas.questTable[skillSlots[unit][k]][8] == 4
						|| !isSkillUsable(unit, skillSlots[unit][k]))
					continue;
				usableSkills[usableCount] = skillSlots[unit][k];
				usableSlots[usableCount] = k;
				++usableCount;
			}
			boolean useSkill = GameCanvas.randomBetween(0, 100) <= 50;
			if (useSkill && usableCount > 0) {
				int pick = usableCount > 1 ? GameCanvas.randomBetween(0, usableCount) : 0;
				selectedSlot = usableSlots[pick];
				selectedSkill = usableSkills[pick];
				int targetType = GameCanvas.questTable[selectedSkill][5];
				int mode = GameCanvas.questTable[selectedSkill][4];
				int targetSide = 0;
				switch (mode) {
					case 0: {
						targetSide = side == 0 ? 1 : 0;
						break;
					}
					case 1: {
						targetSide = side;
						break;
					}
					case 2: {
						targetSide = side;
						break;
					}
					default: {
						targetSide = side == 0 ? 1 : 0;
					}
				}
				// A skill without a valid target falls back to a basic attack and leaves its
				// cooldown unspent.
				if (!hasTarget(targetType, targetSide)) {
					turnModes[unit] = 0;
				} else {
					turnModes[unit] = 1;
					cooldowns[unit][selectedSlot] = GameCanvas.questTable[selectedSkill][6] + 1;
					int startIdx = -1;
					// Here mode is reused as the side to search and aliveA as the number of living
					// slots on it; mode 2 starts at the caster with a single target, and an
					// unknown mode gets no targets.
					switch (mode) {
						case 0: {
							mode = unitState[unit][23] == 0 ? 1 : 0;
							aliveA = side == 1 ? aliveA : aliveB;
							startIdx = side == 1 ? GameCanvas.randomBetween(0, sideACount)
									: GameCanvas.randomBetween(sideACount, sideACount + sideBCount);
							break;
						}
						case 1: {
							mode = unitState[unit][23];
							aliveA = side == 1 ? aliveB : aliveA;
							startIdx = side == 0 ? GameCanvas.randomBetween(0, sideACount)
									: GameCanvas.randomBetween(sideACount, sideACount + sideBCount);
							break;
						}
						case 2: {
							mode = unitState[unit][23];
							aliveA = 1;
							startIdx = unit;
							break;
						}
						default: {
							startIdx = -1;
							aliveA = 0;
						}
					}
					// Column 3 of 0 hits every living slot on the target side; otherwise it caps
					// the count, so 3 against 2 living gives 2.
					if (GameCanvas.questTable[selectedSkill][3] == 0) {
						targetCounts[unit] = aliveA;
					} else {
						targetCounts[unit] = Math.min(aliveA, GameCanvas.questTable[selectedSkill][3]);
					}
					for (int k = 0; k < targetCounts[unit]; ++k) {
						int picked;
						// Only single-target row skills pass strict false, so only they require a
						// target at or below half max HP.
						if (isRowSkill(selectedSkill) && targetCounts[unit] <= 1) {
							targets[unit][k] = findValidTarget(targetType, startIdx, mode, false);
						} else {
							targets[unit][k] = findValidTarget(targetType, startIdx, mode, true);
						}
						picked = targets[unit][k];
						// The next search starts one slot after the last pick, wrapping to 0 after
						// the last slot.
						startIdx = picked + (picked >= sideACount + sideBCount - 1 ? -picked : 1);
					}
				}
			} else {
				turnModes[unit] = 0;
			}
		} else {
			turnModes[unit] = 0;
		}
		if (turnModes[unit] == 0) {
			int fallbackSide = side == 1 ? 0 : 1;
			targetCounts[unit] = 1;
			int startIdx = side == 1 ? GameCanvas.randomBetween(0, sideACount)
					: GameCanvas.randomBetween(sideACount, sideACount + sideBCount);
			for (int k = 0; k < targetCounts[unit]; ++k) {
				targets[unit][k] = findValidTarget(0, startIdx, fallbackSide, true);
				int picked = targets[unit][k];
				startIdx = picked + (picked >= sideACount + sideBCount - 1 ? -picked : 1);
			}
		}
	}

	/**
	 * Resolves a skill. Each target gets applySkillEffects, a possible double, the HP loss and a
	 * death check, then the caster's type 5 statuses run and the action is written. Double damage
	 * needs a hit and nonzero damage, and a dead target's HP is pinned at 0.
	 */
	private void resolveMultiTarget(int unit) {
		turnModes[unit] = 1;
		if (targetCounts[unit] > 0) {
			output.append("[");
			for (int k = 0; k < targetCounts[unit]; ++k) {
				int target = targets[unit][k];
				if (statusEffects[target][161] > 0) {
					pendingFlags[target] = true;
				}
				hitFlag = 0;
				glanceFlag = 0;
				doubleFlag = 0;
				counterFlag = 0;
				lifestealAmount = 0;
				reflectDamage = 0;
				chainFlag = 0;
				pushFlag = 0;
				damageDealt[target] = applySkillEffects(unit, target, selectedSkill);
				actorMode = turnModes[unit];
				actorTargetCount = targetCounts[unit];
				actorTd = unitState[unit][19];
				targetTd = unitState[target][19];
				slotIndex = selectedSlot;
				if (rollDoubleDamage(unit) && hitFlag == 1 && damageDealt[target] != 0) {
					damageDealt[target] *= 2;
					doubleFlag = 1;
				}
				hitDamage = hitFlag == 1 ? damageDealt[target] : 0;
				unitState[target][2] -= damageDealt[target];
				boolean targetDied = checkDeath(target);
				applyDotDamage(unit);
				appendActionJson(unit, target);
				if (targetDied) {
					unitState[target][2] = 0;
					if (k < targetCounts[unit] - 1) {
						output.append(",");
					}
					continue;
				}
				if (k < targetCounts[unit] - 1) {
					output.append(",");
				}
			}
			output.append("]");
		}
	}

	/**
	 * For each active status from 91 to 202, every type 5 pair in itemStats columns 1/2, 3/4 and
	 * 5/6 removes that permille of current HP, at least 1 and never below 1 HP, and stores the
	 * loss for bf: 800 HP at 50 loses 40. Incapacitated units take none.
	 */
	private void applyDotDamage(int unit) {
		for (int k = 91; k < 203; ++k) {
			if (statusEffects[unit][k] <= 0)
				continue;
			int c = 1;
			while (c <= 5) {
				int type = GameCanvas.itemStats[k][c];
				int amount = GameCanvas.itemStats[k][c + 1];
				switch (type) {
					case 5: {
						if (isIncapacitated(unit))
							break;
						effectAmounts[unit][k] = amount * unitState[unit][2] / 1000;
						effectAmounts[unit][k] = effectAmounts[unit][k] == 0 ? 1 : effectAmounts[unit][k];
						unitState[unit][2] = unitState[unit][2] - effectAmounts[unit][k];
						unitState[unit][2] = Math.max(1, unitState[unit][2]);
						break;
					}
				}
				c += 2;
			}
		}
	}

	private void enqueueUnit(int unit) {
		queue[queueSize] = unit;
		++queueSize;
	}

	// A unit holding an unused revive skill (270-279) comes back instead of dying.
	private boolean checkDeath(int unit) {
		// HP and every status are zeroed and the dead flag is set before the revive search, so a
		// revived unit has lost all statuses. The first slot skill from 270 to 279 with cooldown 0
		// is used, and its cooldown starts.
		if (unitState[unit][2] <= 0) {
			unitState[unit][2] = 0;
			clearStatuses(unit);
			unitState[unit][22] = 1;
			for (int k = 0; k < skillSlots[unit].length; ++k) {
				int skillId = skillSlots[unit][k];
				if (skillId < 270 || skillId > 279 || cooldowns[unit][k] != 0)
					continue;
				cooldowns[unit][k] = GameCanvas.questTable[skillId][6] + 1;
				applyFollowUp(unit, skillId);
				return false;
			}
			// The unit is removed from this tick's queue by marking its entry -1; the units queued
			// after it keep their turns.
			for (int k = 0; k < queue.length; ++k) {
				if (queue[k] != unit)
					continue;
				queue[k] = -1;
			}
			return true;
		}
		return false;
	}

	private void clearStatuses(int unit) {
		for (int k = 0; k < statusEffects[unit].length; ++k) {
			statusEffects[unit][k] = 0;
		}
	}

	/**
	 * Counts occupied, not-dead slots of a side; chooseAction uses it to size all-target skills.
	 */
	private int countAliveSide(int side) {
		int count = 0;
		for (int k = 0; k < 10; ++k) {
			if (unitState[k][0] <= 0 || unitState[k][23] != side || unitState[k][22] != 0)
				continue;
			++count;
		}
		return count;
	}

	/**
	 * True when no living slot of side has a gauge rate above 0, since such a side can never act
	 * again.
	 */
	private boolean allSideDown(int side) {
		for (int k = 0; k < 10; ++k) {
			if (unitState[k][0] <= 0 || unitState[k][23] != side || unitState[k][22] != 0
					|| unitState[k][4] <= 0)
				continue;
			return false;
		}
		return true;
	}

	/**
	 * Each roll compares randomBetween(0, 1000) with a permille chance made of a unit column plus
	 * a status modifier: column 7 of 150 and status 23 of 50 give a threshold of 200.
	 * Incapacitated units cannot counter.
	 */
	private boolean rollCounterAttack(int unit) {
		return !isIncapacitated(unit)
				&& GameCanvas.randomBetween(0, 1000) < unitState[unit][7] + statusEffects[unit][23];
	}

	/**
	 * Dodge fails for incapacitated units, and for units whose own mode is 1 while the selected
	 * skill's questTable column 4 is not 0.
	 */
	private boolean rollDodge(int unit) {
		return !isIncapacitated(unit) && (turnModes[unit] != 1 || GameCanvas.questTable[selectedSkill][4] == 0)
				? GameCanvas.randomBetween(0, 1000) < unitState[unit][9] + statusEffects[unit][20]
				: false;
	}

	private boolean rollBlock(int unit) {
		return !isIncapacitated(unit)
				&& GameCanvas.randomBetween(0, 1000) < unitState[unit][8] + statusEffects[unit][19];
	}

	private boolean rollChain(int unit) {
		return !isIncapacitated(unit)
				&& GameCanvas.randomBetween(0, 1000) < unitState[unit][6] + statusEffects[unit][22];
	}

	/**
	 * Push has no incapacitation check.
	 */
	private boolean rollPush(int unit) {
		return GameCanvas.randomBetween(0, 1000) < unitState[unit][12] + statusEffects[unit][21];
	}

	/**
	 * In mode 1 only a selected skill whose questTable column 4 is 0 can double, and it adds its
	 * column 7 to the chance.
	 */
	private boolean rollDoubleDamage(int unit) {
		return (turnModes[unit] != 1 || GameCanvas.questTable[selectedSkill][4] == 0)
				&& GameCanvas.randomBetween(0, 1000) < (turnModes[unit] == 1
						? GameCanvas.questTable[selectedSkill][7]
						: 0) + (unitState[unit][5] + statusEffects[unit][27]);
	}

	private boolean rollReflect(int unit) {
		return GameCanvas.randomBetween(0, 1000) < unitState[unit][10] + statusEffects[unit][24];
	}

	/**
	 * Only basic attacks roll this, and never in game mode 10; calcDamage uses it to put status
	 * 162 on the defender.
	 */
	private boolean rollExtraTurn(int unit) {
		return turnModes[unit] == 0 && GameCanvas.gameMode != 10
				&& GameCanvas.randomBetween(0, 1000) < unitState[unit][13] + statusEffects[unit][25];
	}

	/**
	 * Only basic attacks can lifesteal.
	 */
	private boolean rollLifesteal(int unit) {
		return turnModes[unit] == 0
				&& GameCanvas.randomBetween(0, 1000) < unitState[unit][11] + statusEffects[unit][26];
	}

	/**
	 * Statuses 6, 7, 8, 161, 162 or any of 141 to 150 stop the unit from acting, dodging,
	 * blocking, countering, chaining and taking type 5 damage.
	 */
	private boolean isIncapacitated(int unit) {
		return statusEffects[unit][7] > 0 || statusEffects[unit][8] > 0 || statusEffects[unit][161] > 0
				|| statusEffects[unit][6] > 0 || statusEffects[unit][162] > 0
				|| hasControlStatus(unit);
	}

	/**
	 * Row skills are those whose questTable column 17 names a status from 173 to 182 or from 185
	 * to 194.
	 */
	private boolean isRowSkill(int skillId) {
		return GameCanvas.questTable[skillId][17] >= 173 && GameCanvas.questTable[skillId][17] <= 182
				|| GameCanvas.questTable[skillId][17] >= 185 && GameCanvas.questTable[skillId][17] <= 194;
	}

	private boolean hasControlStatus(int unit) {
		for (int k = 141; k <= 150; ++k) {
			if (statusEffects[unit][k] <= 0)
				continue;
			return true;
		}
		return false;
	}

	/**
	 * Each base getter reads one fixed itemTable column; getBaseAtk reads 15 and getBaseDef reads
	 * 16.
	 */
	private static int getBaseHp(int row) {
		return GameCanvas.itemTable[row][13];
	}

	private static int getBaseSp(int row) {
		return GameCanvas.itemTable[row][14];
	}

	private static int getBaseDef(int row) {
		return GameCanvas.itemTable[row][16];
	}

	private static int getBaseAtk(int row) {
		return GameCanvas.itemTable[row][15];
	}

	private static int getBaseSpd(int row) {
		return GameCanvas.itemTable[row][18];
	}

	private static int getBaseAgi(int row) {
		return GameCanvas.itemTable[row][17];
	}

	private static int getBaseEvade(int row) {
		return GameCanvas.itemTable[row][20];
	}

	private static int getBaseCrit(int row) {
		return GameCanvas.itemTable[row][21];
	}

	private static int getBaseSkill(int row) {
		return GameCanvas.itemTable[row][19];
	}

	/**
	 * Walks the skill's effect triples in columns 8 to 20 (type, value, chance percent), and the
	 * first failed chance roll sets hitFlag 0 and drops the remaining triples. Types 32, 33 and 34
	 * set the attack scale, weapon scale and fixed damage. Types from 91 up apply a status unless
	 * the target's gauge rate is 0 or isStatusActive blocks it. Damage then uses the same defence
	 * floor and multipliers as calcDamage.
	 */
	private int applySkillEffects(int unit, int target, int skillId) {
		int fixedDamage = 0;
		int weaponScale = 0;
		int attackScale = 0;
		int dmg = 0;
		int k = 8;
		while (k <= 20) {
			if (GameCanvas.randomBetween(0, 100) >= GameCanvas.questTable[skillId][k + 2]) {
				hitFlag = 0;
				break;
			}
			hitFlag = 1;
			int effectType = GameCanvas.questTable[skillId][k];
			switch (effectType) {
				case 32: {
					attackScale = GameCanvas.questTable[skillId][k + 1];
					break;
				}
				case 33: {
					weaponScale = GameCanvas.questTable[skillId][k + 1];
					break;
				}
				case 34: {
					fixedDamage = GameCanvas.questTable[skillId][k + 1];
					break;
				}
				default: {
					if (unitState[target][4] <= 0 || effectType < 91
							|| isStatusActive(target, effectType))
						break;
					// Statuses 141 to 150 and 162 get one extra count because the holder's
					// resetUnitEffects counts down before chooseAction checks them. A value of 1
					// becomes 2, drops to 1 at the next turn and blocks it, then expires a turn
					// later.
					statusEffects[target][effectType] += GameCanvas.questTable[skillId][k + 1];
					if (effectType == 162 || effectType >= 141
							&& effectType <= 150) {
						statusEffects[target][effectType]++;
					}
					eventLog[target][eventCounts[target]] = GameCanvas.itemStats[effectType][9];
					eventCounts[target]++;
					// Status 183 moves a type 2 target on side 0 to side 1, and a target on side 1
					// to side 0.
					if (effectType == 183) {
						if (unitState[target][23] == 0 && unitState[target][0] == 2) {
							unitState[target][23] = 1;
							--sideACount;
							++sideBCount;
						} else if (unitState[target][23] == 1) {
							unitState[target][23] = 0;
							++sideACount;
							--sideBCount;
						}
					}
					// Row statuses with an itemStats type 3 pair heal that permille of max HP,
					// capped at max: 2000 max at 150 heals 300.
					if (effectType >= 173 && effectType <= 182
							|| effectType >= 185 && effectType <= 194) {
						for (int c = 1; c <= 5; c += 2) {
							if (GameCanvas.itemStats[effectType][c] != 3)
								continue;
							effectAmounts[target][3] = unitState[target][1]
									* GameCanvas.itemStats[effectType][c + 1] / 1000;
							unitState[target][2] += effectAmounts[target][3];
							unitState[target][2] = Math.min(unitState[target][2], unitState[target][1]);
						}
					}
					break;
				}
			}
			k += 3;
		}
		int row = unitState[unit][20];
		int weaponBase;
		if (row >= 0) {
			int statA;
			int statB;
			if (unitState[unit][0] == 1) {
				statA = GameCanvas.abilityTable[row][4];
				statB = GameCanvas.abilityTable[row][6];
			} else {
				statA = GameCanvas.equipTable[row][4];
				statB = GameCanvas.equipTable[row][6];
			}
			weaponBase = GameCanvas.randomBetween(statA, statB) + unitState[unit][15];
		} else {
			weaponBase = 0;
		}
		// A fixed damage of 99999 or more deals the target's whole max HP and skips defence.
		if (fixedDamage >= 99999) {
			dmg = unitState[target][1];
		} else {
			int mixed = weaponScale * weaponBase + attackScale * unitState[unit][14];
			// Fixed damage is divided by 10 before the sum is divided by 1000: an attack scale of
			// 1500 with column 14 at 200 gives 300000 and raw damage 300.
			int rawDamage = (fixedDamage / 10 + mixed) / 1000;
			int reduced = (1000 - unitState[target][3] - unitState[target][18]
					- statusEffects[target][18] < 300
							? 300
							: 1000 - unitState[target][3] - unitState[target][18] - statusEffects[target][18])
					* rawDamage / 1000;
			dmg = ((statusEffects[unit][28] == 0 ? 1000 : statusEffects[unit][28]) + unitState[unit][16]) * reduced
					/ 1000
					* GameCanvas.randomBetween(90, 110) / 100
					* (countUnitsInRow(unitState[unit][23], unitState[unit][17]) * 20 + 100) / 100
					* (rowBonus(target, unitState[unit][17]) + 100) / 100;
		}
		return dmg;
	}

	/**
	 * Scales a value by a growthTable permille: 400 with 250 gives 100.
	 */
	static int bonusFromTable(int row, int col, int value) {
		return GameCanvas.growthTable[row][col] * value / 1000;
	}

	private void loadTables() {
		unitData = GameCanvas.lineupUnits;
		unitCodes = GameCanvas.lineupCodes;
		unitNames = GameCanvas.lineupNames;
		skillIds = GameCanvas.lineupSkills;
		passiveIds = GameCanvas.lineupPassives;
		equipIds = GameCanvas.lineupWeapons;
	}

	/**
	 * Sets both side counts and zeroes skill counts, because the loaders append to them. It then
	 * loads the player into slot 0, each later players entry with a positive stats[71] as a
	 * monster, and each lineup row into the slots from sideACount on, and writes the actor objects
	 * under a.
	 */
	private void writeActors() {
		sideACount = countPlayers();
		sideBCount = countSpawnRows();
		output.append("a:[");
		for (int k = 0; k < skillCounts.length; ++k) {
			skillCounts[k] = 0;
		}
		loadPlayer(0);
		output.append(",");
		int k;
		for (k = 1; k < GameCanvas.players.length; ++k) {
			if (GameCanvas.players[k].stats[71] > 0) {
				loadMonster(k);
				output.append(",");
				continue;
			}
			++skippedCount;
		}
		for (k = 0; k < sideBCount; ++k) {
			loadSpawnedUnit(k);
			if (k >= sideBCount - 1)
				continue;
			output.append(",");
		}
		output.append("],");
	}

	/**
	 * Sets the threshold to ten times the largest gauge rate among living slots and empties their
	 * gauges. Rates 50 and 80 give 800, so the faster unit first acts after 10 ticks and the
	 * slower after 16.
	 */
	private void computeTickRate() {
		tickThreshold = 0;
		queueSize = 0;
		for (int k = 0; k < 10; ++k) {
			if (unitState[k][0] <= 0 || unitState[k][22] != 0 || unitState[k][2] <= 0)
				continue;
			tickThreshold = Math.max(tickThreshold, unitState[k][4]);
			unitState[k][24] = 0;
		}
		tickThreshold *= 10;
	}

	private void writeTimeline() {
		output.append("b:[");
		// Runs until updateFinishState, called inside processQueue, decides the battle.
		while (finishState == 0) {
			tickTimeline();
			processQueue();
		}
		output.append("],");
	}

	private void writeResult() {
		output.append("d:");
		// Only a side 1 defeat is written as 1; a side 0 defeat and the round cap both give 0.
		output.append(finishState == 1 ? "1" : "0");
		output.append(",");
		output.append("e:[");
		writeUnitList();
		output.append("]");
	}

	/**
	 * Writes every occupied slot with its final HP. The comma goes before each entry past slot 0,
	 * which relies on slot 0 being occupied.
	 */
	private void writeUnitList() {
		int k;
		for (k = 0; k < unitState.length; ++k) {
			if (unitState[k][0] <= 0)
				continue;
			if (k > 0) {
				output.append(",");
			}
			output.append("{id:'" + unitIds[k] + "',");
			output.append("na:'" + displayNames[k] + "',");
			output.append("yp:" + unitState[k][0] + ",");
			output.append("cl:" + unitState[k][28] + ",");
			output.append("lv:" + unitState[k][29] + ",");
			output.append("pw:" + unitState[k][25] + ",");
			output.append("dx:" + unitState[k][26] + ",");
			output.append("sp:" + unitState[k][27] + ",");
			output.append("hc:" + unitState[k][2] + ",");
			output.append("hm:" + unitState[k][1] + ",");
			output.append("wx:" + (unitState[k][17] + 1) + ",");
			output.append("td:" + unitState[k][19] + "}");
		}
	}

	/**
	 * Adds each living slot's rate to its gauge and queues the slot once the gauge reaches the
	 * threshold, keeping the remainder; within a tick, slots act in slot order.
	 */
	private void tickTimeline() {
		for (int k = 0; k < 10; ++k) {
			if (unitState[k][0] <= 0 || unitState[k][22] != 0 || unitState[k][2] <= 0)
				continue;
			unitState[k][24] = unitState[k][24] + unitState[k][4];
			if (unitState[k][24] < tickThreshold)
				continue;
			unitState[k][24] -= tickThreshold;
			enqueueUnit(k);
		}
	}

	/**
	 * Runs each queued slot's turn in order: skip entries marked -1, count the iteration, reset
	 * statuses, tick cooldowns, then choose and resolve. The loop stops mid-tick as soon as the
	 * battle is decided, so no comma follows the last action.
	 */
	private void processQueue() {
		for (int k = 0; k < queueSize; ++k) {
			int unit = queue[k];
			if (unit < 0)
				continue;
			++iterations;
			resetUnitEffects(unit);
			tickCooldowns(unit);
			chooseAction(unit);
			switch (turnModes[unit]) {
				case 0: {
					resolveAttacks(unit, true, true, true, 100);
					break;
				}
				case 1: {
					resolveMultiTarget(unit);
					break;
				}
			}
			if (updateFinishState()) {
				break;
			}
			// A comma follows each written action list. Mode 3 is included because a push leaves
			// the attacker in that mode, and mode -1 writes nothing.
			switch (turnModes[unit]) {
				case 0: {
					if (targetCounts[unit] <= 0)
						break;
					output.append(",");
					break;
				}
				case 1: {
					if (targetCounts[unit] <= 0)
						break;
					output.append(",");
					break;
				}
				case 3: {
					if (targetCounts[unit] <= 0)
						break;
					output.append(",");
				}
			}
		}
		// The queue is rebuilt from zero every tick.
		queueSize = 0;
	}

	private boolean updateFinishState() {
		boolean result = true;
		// Side 1 is checked first, so if both sides fall in the same action the result is 1.
		if (countAliveSide(1) == 0 || allSideDown(1) || sideBCount <= 0) {
			finishState = 1;
		} else if (countAliveSide(0) == 0 || allSideDown(0) || sideACount <= 0) {
			finishState = 2;
		} else if (iterations >= ROUND_MAX) {
			finishState = 3;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Counts every players entry with a positive stats[71], entry 0 included; the result becomes
	 * sideACount.
	 */
	private int countPlayers() {
		int count = 0;
		for (int k = 0; k < GameCanvas.players.length; ++k) {
			if (GameCanvas.players[k].stats[71] <= 0)
				continue;
			++count;
		}
		return count;
	}

	private int countSpawnRows() {
		int count = 0;
		// Row 0 always counts, and counting stops at the first later row whose type is 0 or less
		// or equal to 1.
		for (int k = 0; k < GameCanvas.lineupUnits.length; ++k) {
			if (k == 0) {
				++count;
				continue;
			}
			if (unitData[k][2] <= 0 || unitData[k][2] == 1)
				return count;
			++count;
		}
		return count;
	}

	/**
	 * Each growth formula is a table base, plus a per-level value times level, plus a stat
	 * coefficient divided by 10 or 40: calcAtk with 50, 4 and 8 at level 10 and stat 200 gives
	 * 50+40+40=130.
	 */
	private static int calcMaxHp(int row, int level, int base) {
		return GameCanvas.growthTable[row][0] + GameCanvas.growthTable[row][1] * level
				+ GameCanvas.growthTable[row][2] * base / 10;
	}

	private static int calcMaxSp(int row, int level, int base) {
		return GameCanvas.growthTable[row][3] + GameCanvas.growthTable[row][4] * level
				+ GameCanvas.growthTable[row][5] * base / 10;
	}

	private static int calcAtk(int row, int level, int base) {
		return GameCanvas.growthTable[row][6] + GameCanvas.growthTable[row][7] * level
				+ GameCanvas.growthTable[row][8] * base / 40;
	}

	private static int calcDef(int row, int level, int base) {
		return GameCanvas.growthTable[row][9] + GameCanvas.growthTable[row][10] * level
				+ GameCanvas.growthTable[row][11] * base / 40;
	}

	private static int calcSpd(int row, int level, int base) {
		return GameCanvas.growthTable[row][12] + GameCanvas.growthTable[row][13] * level
				+ GameCanvas.growthTable[row][14] * base / 40;
	}

	private static int calcAgi(int row, int level, int base) {
		return GameCanvas.growthTable[row][15] + GameCanvas.growthTable[row][16] * level
				+ GameCanvas.growthTable[row][17] * base / 40;
	}

	private static int calcEvade(int row, int level, int base) {
		return GameCanvas.growthTable[row][21] + GameCanvas.growthTable[row][22] * level
				+ GameCanvas.growthTable[row][23] * base / 40;
	}

	private static int calcCritRate(int row, int level, int base) {
		return GameCanvas.growthTable[row][24] + GameCanvas.growthTable[row][25] * level
				+ GameCanvas.growthTable[row][26] * base / 40;
	}

	private static int calcBlockRate(int row, int level, int base) {
		return GameCanvas.growthTable[row][18] + GameCanvas.growthTable[row][19] * level
				+ GameCanvas.growthTable[row][20] * base / 10;
	}

	/**
	 * Runs the steps in order and returns {a:[...],b:[...],d:...,e:[...]}. The buffer and slot
	 * state are never reset, so a second call appends to the earlier text.
	 */
	public String toJson() {
		output.append("{");
		writeActors();
		computeTickRate();
		writeTimeline();
		writeResult();
		output.append("}");
		return output.toString();
	}

	/**
	 * In game mode 10, returns the current HP of the first side 1 slot; otherwise returns -1.
	 */
	public int getLeadHp() {
		if (unitState != null && GameCanvas.gameMode == 10) {
			for (int k = 0; k < unitState.length; ++k) {
				if (unitState[k][23] != 1)
					continue;
				return unitState[k][2];
			}
			return -1;
		}
		return -1;
	}
}
