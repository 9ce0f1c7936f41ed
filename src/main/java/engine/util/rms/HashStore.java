package engine.util.rms;

import engine.util.pool.Poolable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A key to string store, saved as properties-style "key=value" lines (escaped, ASCII) in key
 * order, so toString, which the checksums are taken over, is the same for the same content.
 * A null value is not stored: putting one removes the key. Arrays of int, long, byte, boolean,
 * String or Object, nested to any depth, are kept as text too; Object cells come back as
 * strings.
 */
public class HashStore implements Poolable {
	private final TreeMap<String, String> map = new TreeMap<String, String>();

	public void putString(String key, String value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	public void putInt(String key, int value) {
		map.put(key, String.valueOf(value));
	}

	public void putLong(String key, long value) {
		map.put(key, String.valueOf(value));
	}

	public void putByte(String key, byte value) {
		map.put(key, String.valueOf(value));
	}

	public void putBoolean(String key, boolean value) {
		map.put(key, String.valueOf(value));
	}

	public void putArray(String key, Object array) {
		putString(key, array == null ? null : arrayToString(array));
	}

	public String getString(String key, String defaultValue) {
		String value = map.get(key);
		return value == null ? defaultValue : value;
	}

	public int getInt(String key, int defaultValue) {
		String value = map.get(key);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public long getLong(String key, long defaultValue) {
		String value = map.get(key);
		return value == null ? defaultValue : Long.parseLong(value);
	}

	public byte getByte(String key, byte defaultValue) {
		String value = map.get(key);
		return value == null ? defaultValue : Byte.parseByte(value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = map.get(key);
		return value == null ? defaultValue : Boolean.valueOf(value).booleanValue();
	}

	/**
	 * Returns a new array of the given array type, or null when the key is absent.
	 */
	public Object getArray(String key, Class type) {
		String value = map.get(key);
		return value == null ? null : stringToArray(value, type.getComponentType());
	}

	/**
	 * Fills the given array in place, nested arrays too where they exist, up to the shorter of
	 * the stored and the given length. An absent key leaves the array as it is.
	 */
	public void getArray(String key, Object target) {
		String value = map.get(key);
		if (value != null) {
			fill(target, stringToArray(value, target.getClass().getComponentType()));
		}
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	@Override
	public void reset() {
		map.clear();
	}

	/**
	 * Adds the entries of saved bytes; an empty array adds nothing.
	 */
	public void load(byte[] bytes) throws IOException {
		LineReader reader = new LineReader(this, new ByteArrayInputStream(bytes));
		int len;
		while ((len = reader.readLine()) >= 0) {
			char[] line = reader.lineBuf;
			int sep = 0;
			boolean escaped = false;
			while (sep < len && (escaped || (line[sep] != '=' && line[sep] != ':'))) {
				escaped = !escaped && line[sep] == '\\';
				sep++;
			}
			int start = sep + 1;
			while (start < len && (line[start] == ' ' || line[start] == '\t' || line[start] == '\f'))
				start++;
			map.put(unescape(line, 0, sep), start < len ? unescape(line, start, len) : "");
		}
	}

	public byte[] save() {
		return saveToString().getBytes(StandardCharsets.ISO_8859_1);
	}

	public String saveToString() {
		StringBuffer sb = new StringBuffer();
		for (Iterator<Map.Entry<String, String>> i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, String> e = i.next();
			escape(sb, e.getKey(), true);
			sb.append('=');
			escape(sb, e.getValue(), false);
			sb.append('\n');
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return saveToString();
	}

	private static void escape(StringBuffer sb, String s, boolean key) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '=' || c == ':' || c == '#' || c == '!' || (c == ' ' && (key || i == 0))) {
				sb.append('\\').append(c);
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\f') {
				sb.append("\\f");
			} else if (c < 0x20 || c > 0x7e) {
				String hex = Integer.toHexString(c);
				sb.append("\\u0000", 0, 6 - hex.length()).append(hex);
			} else {
				sb.append(c);
			}
		}
	}

	private static String unescape(char[] chars, int from, int to) {
		StringBuffer sb = new StringBuffer(to - from);
		for (int i = from; i < to; i++) {
			char c = chars[i];
			if (c == '\\' && i + 1 < to) {
				c = chars[++i];
				if (c == 'u') {
					c = (char) Integer.parseInt(new String(chars, i + 1, 4), 16);
					i += 4;
				} else if (c == 't') {
					c = '\t';
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 'r') {
					c = '\r';
				} else if (c == 'f') {
					c = '\f';
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * "[count]" and then each element as "length:text", or "-" for null.
	 */
	private static String arrayToString(Object array) {
		int n = Array.getLength(array);
		StringBuffer sb = new StringBuffer().append('[').append(n).append(']');
		for (int i = 0; i < n; i++) {
			Object e = Array.get(array, i);
			if (e == null) {
				sb.append('-');
			} else {
				String s = e.getClass().isArray() ? arrayToString(e) : e.toString();
				sb.append(s.length()).append(':').append(s);
			}
		}
		return sb.toString();
	}

	private static Object stringToArray(String s, Class component) {
		int p = s.indexOf(']');
		int n = Integer.parseInt(s.substring(1, p));
		Object array = Array.newInstance(component, n);
		p++;
		for (int i = 0; i < n; i++) {
			if (s.charAt(p) == '-') {
				p++;
				continue;
			}
			int colon = s.indexOf(':', p);
			int end = colon + 1 + Integer.parseInt(s.substring(p, colon));
			String e = s.substring(colon + 1, end);
			p = end;
			if (component.isArray()) {
				Array.set(array, i, stringToArray(e, component.getComponentType()));
			} else if (component == int.class) {
				Array.setInt(array, i, Integer.parseInt(e));
			} else if (component == long.class) {
				Array.setLong(array, i, Long.parseLong(e));
			} else if (component == byte.class) {
				Array.setByte(array, i, Byte.parseByte(e));
			} else if (component == boolean.class) {
				Array.setBoolean(array, i, Boolean.valueOf(e).booleanValue());
			} else {
				Array.set(array, i, e);
			}
		}
		return array;
	}

	private static void fill(Object target, Object source) {
		int n = Math.min(Array.getLength(target), Array.getLength(source));
		for (int i = 0; i < n; i++) {
			Object t = Array.get(target, i);
			Object s = Array.get(source, i);
			if (t != null && s != null && t.getClass().isArray()) {
				fill(t, s);
			} else {
				Array.set(target, i, s);
			}
		}
	}
}
