/*
 * Holds one statistics record and serialises arrays of them into compact object text with unquoted
 * keys and single-quoted strings. toJson writes one object per packet, with an im list built from
 * the packet's matrix, and buildAll appends the text of a fixed series of GameCanvas packet arrays
 * to a caller's prefix, adding commas only between non-empty parts, then closes with jsonClose.
 * The remaining static methods copy arrays and test a string's last character; savePackets hands
 * saving to GameCanvas.saveManager.
 */
package me.gall.game;

import com.app.storage.SaveManager;

import java.lang.reflect.Array;

public class StatsPacket implements Refreshable {

	int mapId;
	int groupId;
	int typeId;
	int eventId;
	int[][] matrix;
	String text;
	String caption;
	/**
	 * Opening text for buildAll's destination; buildAll ends it with jsonClose.
	 */
	public static String jsonOpen = "{c:[";
	static String jsonClose = "]}";

	/**
	 * Each pair ends in a comma; a null value is written as 'null' by string concatenation.
	 */
	private static String quotedPair(String key, String value) {
		return key + ":" + "'" + value + "'" + ",";
	}

	private static String intPair(int key, int value) {
		return key + ":" + value + ",";
	}

	/**
	 * Asks the save manager to apply the player-server slot; always returns 0.
	 */
	public static int savePackets(boolean unused) {
		GameCanvas.saveManager.applySlot(true, SaveManager.PLAYER_SERVER);
		return 0;
	}

	/**
	 * Null or empty input gives an empty string. Each field carries its own trailing comma, so an
	 * object reads like {md:1,te:'a',gp:2,tp:3,cc:'b',ep:4,}.
	 */
	public static String toJson(StatsPacket srcPacket[]) {
		String out = "";
		if (srcPacket != null && srcPacket.length > 0) {
			for (int k = 0; k < srcPacket.length; k++) {
				if (k > 0) {
					out += ",{";
				} else {
					out += "{";
				}
				out += keyIntPair("md", srcPacket[k].mapId);
				out += quotedPair("te", srcPacket[k].text);
				out += keyIntPair("gp", srcPacket[k].groupId);
				out += keyIntPair("tp", srcPacket[k].typeId);
				out += quotedPair("cc", srcPacket[k].caption);
				out += keyIntPair("ep", srcPacket[k].eventId);
				// Each matrix row is read as a pair: a value over 1000 opens a bracket, a positive
				// value of 1000 or less closes it, and zero or negative values are skipped.
				// Example: {{1001,5},{1002,3}} becomes im:[[1001,5],[1002,3]]; the comma before a
				// bracket depends only on the row index.
				if (srcPacket[k].matrix != null && srcPacket[k].matrix.length > 0) {
					out += "im:[";
					for (int i = 0; i < srcPacket[k].matrix.length; i++) {
						for (int j = 0; j < srcPacket[k].matrix[i].length; j++) {
							if (srcPacket[k].matrix[i][j] > 1000) {
								if (i > 0) {
									out += ",[" + srcPacket[k].matrix[i][j];
								} else {
									out += "[" + srcPacket[k].matrix[i][j];
								}
							} else if (srcPacket[k].matrix[i][j] > 0) {
								out += "," + srcPacket[k].matrix[i][j] + "]";
							}
						}
					}
					out += "]";
				}
				out += "}";
			}
		}
		return out;
	}

	/**
	 * Decodes and re-encodes both arrays with the platform default charset to join them.
	 */
	static byte[] concatBytes(byte[] src1, byte[] src2) {
		String first = new String(src1);
		String second = new String(src2);
		String joined = first + second;
		return joined.getBytes();
	}

	/**
	 * Copies each row into a new array, so the result shares no rows with src.
	 */
	static int[][] copyMatrix(int[][] src) {
		int[][] dst = new int[src.length][];
		for (int i = 0; i < src.length; i++) {
			dst[i] = new int[src[i].length];
			for (int k = 0; k < src[i].length; k++) {
				dst[i][k] = src[i][k];
			}
		}
		return dst;
	}

	/**
	 * New array holding the same String references.
	 */
	static String[] copyStrings(String[] src) {
		String[] dst = new String[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i];
		}
		return dst;
	}

	/**
	 * source must be non-empty, since charAt is called at length - 1.
	 */
	static boolean lastNotComma(String source) {
		if (source.charAt(source.length() - 1) != ',') {
			return true;
		} else {
			return false;
		}
	}

	static boolean lastNotOpenBracket(String source) {
		if (source.charAt(source.length() - 1) != '[') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Appends each packet group in a fixed order: A to F, O to T, then pieces 4001, 4002, 4003,
	 * 9000 and 7000. A comma goes before a group only when its text is non-empty and destination
	 * does not already end in ',' or '['. Example: from jsonOpen, group A is appended bare after
	 * '[', and a non-empty group B then gets a leading comma. destination must be non-empty.
	 */
	public static String buildAll(String destination) {
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupA).equals("")) {
				destination += "," + toJson(GameCanvas.groupA);
			} else {
				destination += toJson(GameCanvas.groupA);
			}
		} else {
			destination += toJson(GameCanvas.groupA);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupB).equals("")) {
				destination += "," + toJson(GameCanvas.groupB);
			} else {
				destination += toJson(GameCanvas.groupB);
			}
		} else {
			destination += toJson(GameCanvas.groupB);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupC).equals("")) {
				destination += "," + toJson(GameCanvas.groupC);
			} else {
				destination += toJson(GameCanvas.groupC);
			}
		} else {
			destination += toJson(GameCanvas.groupC);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupD).equals("")) {
				destination += "," + toJson(GameCanvas.groupD);
			} else {
				destination += toJson(GameCanvas.groupD);
			}
		} else {
			destination += toJson(GameCanvas.groupD);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupE).equals("")) {
				destination += "," + toJson(GameCanvas.groupE);
			} else {
				destination += toJson(GameCanvas.groupE);
			}
		} else {
			destination += toJson(GameCanvas.groupE);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupF).equals("")) {
				destination += "," + toJson(GameCanvas.groupF);
			} else {
				destination += toJson(GameCanvas.groupF);
			}
		} else {
			destination += toJson(GameCanvas.groupF);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupO).equals("")) {
				destination += "," + toJson(GameCanvas.groupO);
			} else {
				destination += toJson(GameCanvas.groupO);
			}
		} else {
			destination += toJson(GameCanvas.groupO);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupP).equals("")) {
				destination += "," + toJson(GameCanvas.groupP);
			} else {
				destination += toJson(GameCanvas.groupP);
			}
		} else {
			destination += toJson(GameCanvas.groupP);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupQ).equals("")) {
				destination += "," + toJson(GameCanvas.groupQ);
			} else {
				destination += toJson(GameCanvas.groupQ);
			}
		} else {
			destination += toJson(GameCanvas.groupQ);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupR).equals("")) {
				destination += "," + toJson(GameCanvas.groupR);
			} else {
				destination += toJson(GameCanvas.groupR);
			}
		} else {
			destination += toJson(GameCanvas.groupR);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupS).equals("")) {
				destination += "," + toJson(GameCanvas.groupS);
			} else {
				destination += toJson(GameCanvas.groupS);
			}
		} else {
			destination += toJson(GameCanvas.groupS);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.groupT).equals("")) {
				destination += "," + toJson(GameCanvas.groupT);
			} else {
				destination += toJson(GameCanvas.groupT);
			}
		} else {
			destination += toJson(GameCanvas.groupT);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.pieces4001).equals("")) {
				destination += "," + toJson(GameCanvas.pieces4001);
			} else {
				destination += toJson(GameCanvas.pieces4001);
			}
		} else {
			destination += toJson(GameCanvas.pieces4001);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.pieces4002).equals("")) {
				destination += "," + toJson(GameCanvas.pieces4002);
			} else {
				destination += toJson(GameCanvas.pieces4002);
			}
		} else {
			destination += toJson(GameCanvas.pieces4002);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.pieces4003).equals("")) {
				destination += "," + toJson(GameCanvas.pieces4003);
			} else {
				destination += toJson(GameCanvas.pieces4003);
			}
		} else {
			destination += toJson(GameCanvas.pieces4003);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.pieces9000).equals("")) {
				destination += "," + toJson(GameCanvas.pieces9000);
			} else {
				destination += toJson(GameCanvas.pieces9000);
			}
		} else {
			destination += toJson(GameCanvas.pieces9000);
		}
		if (lastNotComma(destination) && lastNotOpenBracket(destination)) {
			if (!toJson(GameCanvas.pieces7000).equals("")) {
				destination += "," + toJson(GameCanvas.pieces7000);
			} else {
				destination += toJson(GameCanvas.pieces7000);
			}
		} else {
			destination += toJson(GameCanvas.pieces7000);
		}
		// jsonClose is added even when every group was empty, so jsonOpen alone yields {c:[]}.
		destination += jsonClose;
		return destination;
	}

	private static String keyIntPair(String key, int value) {
		return key + ":" + value + ",";
	}

	static int[] copyArray(int[] src) {
		int[] dst = new int[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i];
		}
		return dst;
	}

	/**
	 * Copies fields by assignment, so both packets share the same matrix array.
	 */
	void copyFrom(StatsPacket srcPacket) {
		mapId = srcPacket.mapId;
		groupId = srcPacket.groupId;
		typeId = srcPacket.typeId;
		eventId = srcPacket.eventId;
		matrix = srcPacket.matrix;
		text = srcPacket.text;
		caption = srcPacket.caption;
	}

	/**
	 * Builds a rows × 2 zero-filled array, one value pair per row, as toJson reads it.
	 */
	public void allocMatrix(int rows) {
		int[] dimensions = { rows, 2 };
		matrix = (int[][]) Array.newInstance(Integer.TYPE, dimensions);
	}

	/**
	 * Returns every field to the constructor's defaults.
	 */
	void clear() {
		if (mapId != 0) {
			mapId = 0;
		}
		if (groupId != 0) {
			groupId = 0;
		}
		if (typeId != 0) {
			typeId = 0;
		}
		if (eventId != 0) {
			eventId = 0;
		}
		if (text != null) {
			text = null;
		}
		if (caption != null) {
			caption = null;
		}
		if (matrix != null) {
			matrix = null;
		}
	}

	public StatsPacket() {
		mapId = 0;
		groupId = 0;
		typeId = 0;
		eventId = 0;
		matrix = null;
		text = null;
		caption = null;
	}
}
