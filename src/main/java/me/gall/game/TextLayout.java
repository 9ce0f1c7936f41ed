/*
 * Lays out and draws text with inline markup, and adds small string and resource helpers. The
 * markup is an opening tag <name=hex> that sets a color or decoration, a closing tag </name> that
 * ends it, and </enter> or </N> for a forced line break. countWrappedLines, measureWrappedHeight
 * and drawMarkupText walk the characters with the same loop and wrap rule, so their line counts
 * agree; measureClamped gives the unwrapped width that drawMarkupText uses for alignment.
 * formatString and replacePlaceholders fill [..] slots from left to right, and readUtf16Text and
 * readUtf8Text load text resources.
 */
package me.gall.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout {
	
	/**
	 * 字符串插入
	 * 用text替换fmt字符串内的中括号部分
	 */
	private static String replaceBracketed(String fmt, String text){
		// Uses only the first '[' and the first ']', so each call fills one slot: fmt "Get [n] x"
		// with text "3" gives "Get 3 x". Without a '[', or without a ']' after index 0, fmt comes
		// back unchanged.
		int start = fmt.indexOf('[');
		int end = fmt.indexOf(']');
		if(start>=0&&end>0){
			fmt = fmt.substring(0, start)+text+fmt.substring(end+1);
		}
		return fmt;
	}

	/** 计算截断长度 */
	public static int measureClamped(Font font, char[] chars, int limit) {
		// Sums the font widths of all characters outside tags, ignoring line breaks, and caps the
		// result at limit. Every '<' needs a later '>', because the tag scan stops only there.
		String tag;
		int w = 0;
		int i = 0;
		while (i < chars.length) {
			if (chars[i] == '<') {// 对于每个标记，跳过其内容，该标记不在界限内使用。
				for (tag = ""; chars[i] != '>'; i++)
					tag += chars[i];
				i++;
			}
			if (i >= chars.length)
				break;
			// When one tag directly follows another, i is stepped back so the i++ below lands on
			// the next '<' and the loop scans it as a tag.
			if (chars[i] == '<') {
				i--;
			} else if (i < chars.length) {
				w += font.charWidth(chars[i]);
			}
			i++;
		}
		if (w >= limit)
			return limit;
		return w;
	}


	/**
	 * 测量换行总行数
	 * @param limit 换行模式下的宽度
	 * @return 这段文字用指定宽度换行模式下的文字总行数
	 */
	public static int countWrappedLines(Graphics gc, String str, int limit) {
		char[] tgtArray = str.toCharArray();
		int currentWidth = 0;
		int characterSize = gc.getFont().charWidth('国');
		int totalLines = 1;
		int i = 0;
		while (i < tgtArray.length) {
			if (tgtArray[i] == '<') {
				String tag;
				for (tag = ""; tgtArray[i] != '>'; i++)
					tag += tgtArray[i];
				tag += tgtArray[i];
				int tagKind;
				// A tag whose name starts with '/' is closing (kind 2); only closing line-break
				// tags change the count, and opening tags are skipped.
				if (tag.substring(tag.indexOf("<") + 1, tag.indexOf(">")).startsWith(
						"/")) {
					tagKind = 2;
				} else {
					tagKind = 1;
				}
				if (tagKind == 2) {
					tag = tag.substring(tag.indexOf("/") + 1, tag.indexOf(">"));
					if (tag.equals("enter") || tag.equals("N")) {
						totalLines++;
						currentWidth = 0;
					}
				}
				i++;
			}
			if (i >= tgtArray.length)
				break;

			if (tgtArray[i] == '<') {
				i--;
			} else {
				int characterWidth = gc.getFont().charWidth(tgtArray[i]);
				if (currentWidth + characterWidth > limit) {
					totalLines++;
					currentWidth = 0;
				}
				currentWidth += characterWidth;
			}

			i++;
		}
		return totalLines;
	}
	
	public static int drawMarkupText(Graphics gc, String str, int baseX,
			int baseY, int limit, int alignPoint) {
		// Draws str one character at a time from (baseX, baseY), applying the markup and wrapping
		// at limit. It returns the height used, which is the last line's offset plus one font
		// height.
		char[] tgtArray = str.toCharArray();
		int x = 0;
		int y = 0;
		int characterHoriz = gc.getFont().charWidth('国');
		int verticalOffset = gc.getFont().getHeight();
		int renderMode = 0;
		int shadowColor = 0, underlineColor = 0, textColor = 0x00ffffff, outlineColor = 0;
		gc.setColor(0x00ffffff);
		// alignPoint is a Graphics anchor. For centred or right anchors, baseX moves left by the
		// clamped text width (or half of it) and right by half the width of '国', because each
		// glyph is drawn with that same anchor at its own x. The VCENTER forms 3, 6 and 10 become
		// the TOP forms 17, 20 and 24, with baseY raised by half the font height, because
		// drawString does not accept VCENTER.
		if (alignPoint == 17) {
			baseX = baseX - measureWidth(gc, tgtArray, limit) / 2
					+ characterHoriz / 2;
		} else {
			if (alignPoint == 40) {
				baseX = baseX - measureWidth(gc, tgtArray, limit)
						+ characterHoriz / 2;
			} else {
				if (alignPoint == 33) {
					baseX = baseX - measureWidth(gc, tgtArray, limit) / 2
							+ characterHoriz / 2;
				} else {
					if (alignPoint == 3) {
						alignPoint = 17;
						baseX = baseX - measureWidth(gc, tgtArray, limit) / 2
								+ characterHoriz / 2;
						baseY = baseY - gc.getFont().getHeight() / 2;
					} else {
						if (alignPoint == 6) {
							alignPoint = 20;
							baseY = baseY - gc.getFont().getHeight() / 2;
						} else {
							if (alignPoint == 10) {
								alignPoint = 24;
								baseY = baseY - gc.getFont().getHeight() / 2;
								baseX = baseX
										- measureWidth(gc, tgtArray, limit)
										+ characterHoriz / 2;
							}
						}
					}
				}
			}
		}
		int i = 0;
		while (i < tgtArray.length) {
			if (tgtArray[i] == '<') {
				String tag = "";
				while (tgtArray[i] != '>') {
					tag += tgtArray[i];
					i++;
				}
				tag += tgtArray[i];
				int tagKind;
				if (tag.substring(tag.indexOf("<") + 1, tag.indexOf(">")).startsWith(
						"/")) {
					tagKind = 2;
				} else {
					tagKind = 1;
				}
				if (tagKind == 1) {
					// An opening tag's name is the text between '<' and '=', and its value is
					// parsed as hexadecimal after trimming, so every opening tag needs an '=' and
					// a hex value. For example, <C=ff0000> makes glyphs red until </C>. bold and B
					// behave exactly like shadow.
					String action = tag.substring(tag.indexOf("<") + 1, tag
							.indexOf("="));
					if (action.equals("color") || action.equals("C")) {
						textColor = Integer.parseInt(tag.substring(tag.indexOf("=") + 1,
								tag.indexOf(">")).trim(), 16);
					} else if (action.equals("shadow") || action.equals("S")) {
						shadowColor = Integer.parseInt(tag.substring(tag.indexOf("=") + 1,
								tag.indexOf(">")).trim(), 16);
						// Only one decoration is active at a time (renderMode 1 is shadow, 2
						// outline, 3 underline), and a later opening tag replaces an earlier one.
						renderMode = 1;
					} else if (action.equals("bold") || action.equals("B")) {
						shadowColor = Integer.parseInt(tag.substring(tag.indexOf("=") + 1,
								tag.indexOf(">")).trim(), 16);
						renderMode = 1;
					} else if (action.equals("underline") || action.equals("U")) {
						underlineColor = Integer.parseInt(tag.substring(tag.indexOf("=") + 1,
								tag.indexOf(">")).trim(), 16);
						renderMode = 3;
					} else if (action.equals("outlined") || action.equals("O")) {
						outlineColor = Integer.parseInt(tag.substring(tag.indexOf("=") + 1,
								tag.indexOf(">")).trim(), 16);
						renderMode = 2;
					}
				}
				// A closing color tag restores white, and any closing decoration tag clears
				// renderMode whichever decoration was open; other closing names, apart from the
				// line breaks, are ignored.
				if (tagKind == 2) {
					tag = tag.substring(tag.indexOf("/") + 1, tag.indexOf(">"));
					if (tag.equals("color") || tag.equals("C")) {
						textColor = 0x00ffffff;
					} else if (tag.equals("shadow") || tag.equals("S")) {
						renderMode = 0;
					} else if (tag.equals("bold") || tag.equals("B")) {
						renderMode = 0;
					} else if (tag.equals("underline") || tag.equals("U")) {
						renderMode = 0;
					} else if (tag.equals("outlined") || tag.equals("O")) {
						renderMode = 0;
					} else {
						if (tag.equals("enter") || tag.equals("N")) {
							y += verticalOffset;
							x = 0;
						}
					}
				}
				i++;
			}
			if (i >= tgtArray.length)
				break;

			if (tgtArray[i] == '<') {
				i--;
			} else {
				int characterWidth = gc.getFont().charWidth(tgtArray[i]);
				// Wrapping is checked before drawing, so a character that would cross limit is
				// drawn at x 0 on the next line.
				if (x + characterWidth > limit) {
					y += verticalOffset;
					x = 0;
				}
				// Shadow draws the glyph in shadowColor one pixel right and one pixel down, before
				// the main glyph is drawn on top.
				if (renderMode == 1) {
					int savedColor = gc.getColor();
					gc.setColor(shadowColor);
					gc.drawString(String.valueOf(tgtArray[i]), baseX + x + 1, baseY
							+ y, alignPoint);
					gc.drawString(String.valueOf(tgtArray[i]), baseX + x, baseY + y
							+ 1, alignPoint);
					gc.setColor(savedColor);
				}
				// Outline draws four copies, each offset one pixel in a different direction, which
				// leaves a border around the main glyph.
				if (renderMode == 2) {
					int savedColor = gc.getColor();
					gc.setColor(outlineColor);
					gc.drawString(String.valueOf(tgtArray[i]), baseX + x + 1, baseY
							+ y, alignPoint);
					gc.drawString(String.valueOf(tgtArray[i]), baseX + x, baseY + y
							- 1, alignPoint);
					gc.drawString(String.valueOf(tgtArray[i]), baseX + x, baseY + y
							+ 1, alignPoint);
					gc.drawString(String.valueOf(tgtArray[i]), baseX + x - 1, baseY
							+ y, alignPoint);
					gc.setColor(savedColor);
				}
				if (renderMode == 3) {
					int savedColor = gc.getColor();
					gc.setColor(underlineColor);
					// The underline spans this character's width on the last pixel row of the
					// line.
					gc.drawLine(baseX + x, baseY + y + verticalOffset
							- 1, baseX + x + characterWidth, baseY + y
							+ verticalOffset - 1);
					gc.setColor(savedColor);
				}
				// The glyph colour is reset for every character, so textColor wins over anything a
				// decoration set.
				gc.setColor(textColor);
				gc.drawString(String.valueOf(tgtArray[i]), baseX + x,
						baseY + y, alignPoint);
				x += characterWidth;
			}
			i++;
		}

		// A string that fits on one line returns exactly one font height.
		return y += verticalOffset;
	}
	
	/** 测量截断宽度 */
	public static int measureWidth(Graphics gc, char[] tgtArray, int width) {
		// The width is clamped, so text longer than width aligns as if it were width pixels wide.
		return measureClamped(gc.getFont(), tgtArray, width);
	}

	/** 格式化字符串 */
	public static String formatString(int replacedIdx, String... replacementTxt) {
		// Fills the [..] slots of the string table entry at replacedIdx with the arguments, in
		// order.
		return replacePlaceholders(GameCanvas.stringTable[replacedIdx],
				replacementTxt);
	}
	
	public static String substringBetween(String start, String source,
			int startOffset, String terminator) {
		// Returns the trimmed text from the first start found at or after startOffset up to the
		// next terminator: ("id=", "x id= 7;", 0, ";") gives "7". Both start and terminator must
		// occur in source.
		int s = source.indexOf(start, startOffset) + start.length();
		return source.substring(s, source.indexOf(terminator, s)).trim();
	}

	public static String replacePlaceholders(String fmt, String... tgtTxt) {
		// Each argument fills the next remaining slot. Arguments beyond the number of slots leave
		// fmt unchanged, and slots without an argument stay as they are.
		for (String t : tgtTxt) {
			fmt = replaceBracketed(fmt, t);
		}
		return fmt;
	}
	/**
	 * 测量换行模式下的总高度
	 * @param limit 换行的宽度
	 * @return 按照指定宽度换行后的文字总高度
	 */
	public static int measureWrappedHeight(Graphics gc, String str, int limit) {
		// Uses the same scan and wrap rule as countWrappedLines but counts in pixels: one font
		// height to start and one more for each forced or width break. The result therefore equals
		// countWrappedLines times the font height.
		char[] tgtArray = str.toCharArray();
		int verticalOffset = gc.getFont().getHeight();
		int currentWidth = 0;
		// Canonical character size is the width of a Chinese ideogram
		int characterSize = gc.getFont().charWidth('国');
		int totalHeight = verticalOffset;
		int i = 0;
		while (i < tgtArray.length) {
			if (tgtArray[i] == '<') {
				String tag;
				for (tag = ""; tgtArray[i] != '>'; i++)
					tag += tgtArray[i];
				tag += tgtArray[i];
				int tagKind;
				if (tag.substring(tag.indexOf("<") + 1, tag.indexOf(">")).startsWith(
						"/")) {
					tagKind = 2;
				} else {
					tagKind = 1;
				}
				if (tagKind == 2) {
					tag = tag.substring(tag.indexOf("/") + 1, tag.indexOf(">"));
					if (tag.equals("enter") || tag.equals("N")) {
						totalHeight += verticalOffset;
						currentWidth = 0;
					}
				}
				i++;
			}
			if (i >= tgtArray.length)
				break;
			if (tgtArray[i] == '<') {
				i--;
			} else {
				int characterWidth = gc.getFont().charWidth(tgtArray[i]);
				if (currentWidth + characterWidth > limit) {
					totalHeight += verticalOffset;
					currentWidth = 0;
				}
				currentWidth += characterWidth;
			}
			i++;
		}
		return totalHeight;
	}

	public static String[] splitByChar(String inputString, char token) {
		// Splits on token and drops empty pieces, so "a,,b," with ',' gives {"a", "b"}. The last
		// piece is added when the final character is reached, because no token follows it. Returns
		// null for null input or when no piece remains, as with an empty string or one made only
		// of tokens.
		if (inputString != null) {
			Vector tgtVector = new Vector();
			int len = inputString.length();
			int i = 0;
			int oldIndex = 0;
			for (; i < len; i++) {
				char currentChar = inputString.charAt(i);
				if (currentChar != token) {
					if (i == len - 1)
						tgtVector.addElement(inputString.substring(oldIndex,
								len));
					continue;
				}
				int newLen = i - oldIndex;
				if (newLen >= 1)
					tgtVector.addElement(inputString
							.substring(oldIndex, i));
				oldIndex = i + 1;
			}

			String returnString[] = null;
			int vecLen = tgtVector.size();
			if (vecLen != 0) {
				returnString = new String[vecLen];
				for (i = 0; i < vecLen; i++)
					returnString[i] = (String) tgtVector.elementAt(i);

			}
			return returnString;
		} else {
			return null;
		}
	}

	public static String extractSegment(String stringTable, String headTag,
			String footTag, String mode) {
		// mode works as three flags: the first digit includes headTag and the last includes
		// footTag, and only modes with a middle 1 are handled, while any other mode returns "".
		// The foot is searched for after the first head, so for "x<a>body</a>y" mode "010" gives
		// "body" and "111" gives "<a>body</a>".
		if (mode.equals("010")) {
			return stringTable
					.substring(
							stringTable.indexOf(headTag) + headTag.length(),
							stringTable.indexOf(footTag, stringTable
									.indexOf(headTag)
									+ headTag.length()));
		}
		if (mode.equals("110")) {
			return stringTable.substring(stringTable.indexOf(headTag),
					stringTable.indexOf(footTag, stringTable.indexOf(headTag)
							+ headTag.length()));
		}
		if (mode.equals("111")) {
			return stringTable.substring(stringTable.indexOf(headTag),
					stringTable.indexOf(footTag, stringTable.indexOf(headTag)
							+ headTag.length())
							+ footTag.length());
		}
		if (mode.equals("011")) {
			return stringTable
					.substring(
							stringTable.indexOf(headTag) + headTag.length(),
							stringTable.indexOf(footTag, stringTable
									.indexOf(headTag)
									+ headTag.length())
									+ footTag.length());
		}
		return "";
	}

	/** 从资源文件中读取UTF-16LE编码的字符串 */
	public static String readUtf16Text(String resourceFile) {
		String returnString= null;
		
		try {

			Class clazz = "".getClass();
			InputStream is = MIDPHelper.d(clazz,
					resourceFile);
			DataInputStream in = new DataInputStream(is);

			// The buffer is sized from is.available() before any read, and that length is then
			// used to size the text that follows the header.
			byte[] data = new byte[is.available()];

			// The first two bytes are read and tested: 0xfd 0xfb starts a 4-byte header, anything
			// else a 2-byte one. data is then sized to the text after the header and read in full.
			in.readFully(data, 0, 2);
			if (data[0] == (byte) 0xfd && data[1] == (byte) 0xfb) {

				is.skip(2);
				data = new byte[data.length - 4];
			} else {

				data = new byte[data.length - 2];
			}

			in.readFully(data);
			is.close();

			StringBuffer sBuffer = new StringBuffer("");
			// Each character is built from two bytes, low byte first, so 0x41 0x00 becomes 'A'.
			for (int iend = 0, index = 0; iend < data.length;) {

				sBuffer
						.append((char) ((data[index++] & 0x00ff) | ((data[index++] << 8) & 0xff00)));

				iend += 2;
			}

			returnString = sBuffer.toString();

		} catch (IOException e) {
			System.out.println(e);
		}
		return returnString;
	}
	
	public static String readUtf8Text(String aFileName) {

		// Stays "" if reading fails, because it is assigned only after the whole stream has been
		// read. Carriage returns are dropped, so CRLF line ends become LF.
		String data = "";
		try {
			Class clazz = "".getClass();
			InputStream is = MIDPHelper.d(clazz,
					aFileName);
			InputStreamReader r = new InputStreamReader(is,"UTF-8");

			StringBuffer sBuffer = new StringBuffer();

			int ch = 0;
			while ((ch = r.read()) != -1) {

				// 跳过回车符
				if (ch != 0x0d) {
					sBuffer.append((char) ch);
				}
			}
			r.close();
			data = sBuffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return data;
	}

}
