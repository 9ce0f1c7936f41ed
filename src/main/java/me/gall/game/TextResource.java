/*
 * String table loaded from resource files or text. loadFromFile and loadFromText store lines under
 * the keys "0", "1" and so on, numbered by count, and values returns them in that order;
 * loadProperties adds trimmed key:value entries to the same table. lookup falls back to a default
 * for missing keys. A load that creates entries has to come before loadProperties and lookup.
 */
package me.gall.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.enhance.MIDPHelper;

public class TextResource {

    /**
     * Null until loadFromFile or a non-empty loadFromText; reset empties and drops it.
     */
    private Hashtable entries;
    /**
     * Number of numbered lines stored, which is also the next numeric key.
     */
    int count;

    public TextResource() {
        count = 0;
        entries = null;
    }

    /**
     * Returns the text between the end of the first separator and the next newline. Example:
     * "name=abc" followed by a newline, with "=", gives "abc"; a newline must follow the
     * separator.
     */
    static String extractAfter(String source, String separator) {
        int start = source.indexOf(separator) + separator.length();
        int end = source.indexOf('\n', start);
        return source.substring(start, end);
    }

    static String readFileUtf8(String filePath) throws IOException {
        // The bytes are gathered first and decoded once, so a character split by the chunk edge
        // stays whole.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        InputStream input = null;
        try {
            input = MIDPHelper.d(IMARPGAndroid.game.getClass(), filePath);
            byte[] buffer = new byte[255];
            int len;
            while ((len = input.read(buffer)) > 0) {
                content.write(buffer, 0, len);
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return new String(content.toByteArray(), "UTF-8");
    }

    /**
     * Reads one byte at a time, drops CR and LF, and decodes the line as UTF-8 when LF arrives. At
     * end of stream it returns null, so a last line with no trailing LF is not returned; a line
     * over 1024 bytes also ends reading with null, since the exception is caught.
     */
    private static String readLine(InputStream input) {
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        try {
            while (true) {
                int readByte = input.read();
                if (((byte) readByte != '\r') && (((byte) readByte) != '\n')) {
                    buffer[bytesRead] = (byte) readByte;
                    bytesRead++;
                }
                if (readByte == '\n') {
                    return new String(buffer, 0, bytesRead, "UTF-8");
                }
                if (readByte == -1) {
                    break;
                }
            }
        } catch (Exception exception) {
        }
        return null;
    }

    public String lookup(String key, String fallback) {
        String value = (String) entries.get(key);
        return value != null ? value : fallback;
    }

    /**
     * Replaces the table, skips the file's first line and numbers each later line, with keys
     * continuing from count, which is not reset here; read errors stop loading quietly.
     */
    public void loadFromFile(String filePath) {
        entries = new Hashtable();
        DataInputStream input = new DataInputStream(MIDPHelper.d("".getClass(), filePath));
        try {
            readLine(input);
            String line;
            while ((line = readLine(input)) != null) {
                String value = line.substring(0, line.length());
                entries.put("" + count, value);
                count++;
            }
            input.close();
        } catch (Exception exx) {
        }
    }

    /**
     * Null or empty text leaves the table as it was; otherwise it is replaced and each line
     * numbered from count.
     */
    public void loadFromText(String text) {
        if (text != null && text.length() > 0) {
            entries = new Hashtable();
            String lines[] = text.split("\n");
            try {
                for (int i = 0; i < lines.length; i++) {
                    entries.put("" + count, lines[i]);
                    count++;
                }
            } catch (Exception exception) {
            }
        }
    }

    public void loadProperties(String filePath) {
        DataInputStream input = new DataInputStream(MIDPHelper.d("".getClass(), filePath));
        try {
            String line;
            while ((line = readLine(input)) != null) {
                // Lines of three or more characters not starting with '/' are split at the first
                // ':'. Example: "title : Hello" stores "Hello" under "title". If entries is still
                // null the error is caught and nothing is stored.
                if (line.length() > 2 && line.charAt(0) != '/') {
                    int separator = line.indexOf(":");
                    if (separator != -1) {
                        String key = line.substring(0, separator);
                        String value = line.substring(separator + 1, line.length());
                        key = key.trim();
                        value = value.trim();
                        entries.put(key, value);
                    }
                }
            }
            input.close();
        } catch (Exception exx) {
        }
    }

    public void reset() {
        count = 0;
        if (entries != null) {
            entries.clear();
            entries = null;
        }
    }

    /**
     * Missing numbered entries come back as a single space.
     */
    public String[] values() {
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = lookup("" + i, " ");
        }
        return result;
    }
}
