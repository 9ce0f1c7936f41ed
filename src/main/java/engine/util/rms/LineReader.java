/*
 * Reads logical lines of key/value text, either from a byte stream (one byte per char) or from a
 * character reader, into lineBuf, so the caller uses lineBuf[0..len). Leading blanks are dropped,
 * blank lines and lines whose first non-blank character is # or ! are skipped, and a line ending
 * in an odd run of backslashes is joined with the next line. The source buffer, pos and limit
 * persist between calls, so each readLine continues where the last one stopped.
 */
package engine.util.rms;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

class LineReader {
	/**
	 * Byte-stream mode: input is non-null, so readLine fills byteBuf and never uses reader or
	 * charBuf.
	 */
	public LineReader(HashStore hashStore, InputStream inStream) {
		this.store = hashStore;
		lineBuf = new char[1024];
		limit = 0;
		pos = 0;
		this.input = inStream;
		byteBuf = new byte[8192];
	}

	/**
	 * Reader mode: input stays null, which makes readLine read chars from reader into charBuf.
	 */
	public LineReader(HashStore hashStore, Reader reader) {
		this.store = hashStore;
		lineBuf = new char[1024];
		limit = 0;
		pos = 0;
		this.reader = reader;
		charBuf = new char[8192];
	}

	/**
	 * 读一行, 返回字符长度, 终结符号没读入, 但是终结符号后的字符都已经被读入 byteBuf和charBuf中了
	 * 
	 * @return 行的字符长度, 没有更多行时返回 -1
	 * @throws IOException 读取失败时
	 */
	int readLine() throws IOException {
		int len = 0;
		char c = 0;

		// appendedLineBegin marks a continuation line, where CR or LF ends the logical line
		// instead of being skipped as a blank line; skipLF drops the LF of a CRLF that followed a
		// continuation backslash.
		boolean skipWhiteSpace = true;
		boolean isCommentLine = false;
		boolean isNewLine = true;
		boolean appendedLineBegin = false;
		boolean precedingBackslash = false;
		boolean skipLF = false;

		while (true) {
			if (pos >= limit) {
				// Read a new buffer.
				limit = input == null ? reader.read(charBuf) : input.read(byteBuf);
				pos = 0;

				if (limit <= 0) {
					// limit <= 0 covers both end of stream and an empty read; a pending
					// non-comment line is returned without needing a trailing newline.
					return len == 0 || isCommentLine ? -1 : len;
				}
			}

			// The line below is equivalent to calling a ISO8859-1 decoder.
			if (input != null) {
				c = (char) (0xFF & byteBuf[pos++]);
			} else {
				c = charBuf[pos++];
			}

			if (skipLF) {
				skipLF = false;
				if (c == '\n') {
					continue;
				}
			}
			if (skipWhiteSpace) {

				// 第一个有用字符
				if (!(c == ' ' || c == '\t' || c == '\f' || (!appendedLineBegin && (c == '\r' || c == '\n')))) {
					skipWhiteSpace = false;
					appendedLineBegin = false;
				} else {
					continue; // skip this character
				}
			}

			// Only the first non-blank character of a fresh line can start a comment, and
			// continuation lines never do because isNewLine is reset only after a discarded line.
			if (isNewLine) {
				isNewLine = false;
				if (c == '#' || c == '!') {
					isCommentLine = true;
					continue;
				}
			}

			if (c != '\n' && c != '\r') {
				lineBuf[len++] = c;
				// The buffer doubles as soon as it is full (1024 to 2048); if doubling overflows
				// int, the size is clamped to Integer.MAX_VALUE.
				if (len == lineBuf.length) {
					int newLength = lineBuf.length * 2;
					if (newLength < 0) {
						newLength = Integer.MAX_VALUE;
					}
					char[] buffer = new char[newLength];
					System.arraycopy(lineBuf, 0, buffer, 0, lineBuf.length);
					lineBuf = buffer;
				}
				// flip the preceding backslash flag

				if (c == '\\') {
					// Toggling makes pairs cancel: "a\" continues onto the next line, "a\\" does
					// not.
					precedingBackslash = !precedingBackslash;
					continue;
				} else {
					precedingBackslash = false;
				}
			} else {
				// reached EOL
				if (isCommentLine || len == 0) {
					isCommentLine = false;
					isNewLine = true;
					skipWhiteSpace = true;
					len = 0;
					continue;
				}

				// If the stream ends right after a terminator, the line is returned as is, even
				// after a continuation backslash, which then stays in the result.
				if (pos >= limit) {
					// Read a new buffer
					limit = input == null ? reader.read(charBuf) : input.read(byteBuf);
					pos = 0;
					if (limit <= 0) {
						return len;
					}
				}

				if (precedingBackslash) {
					// The trailing backslash is removed, and the next physical line is appended
					// after its leading whitespace.
					len -= 1;
					// skip the leading whitespace characters in following
					// line
					skipWhiteSpace = true;
					appendedLineBegin = true;
					precedingBackslash = false;
					if (c == '\r') {
						skipLF = true;
					}
				} else {
					return len;
				}
			}
		}
	}

	final HashStore store;

	InputStream input;

	Reader reader;

	byte[] byteBuf;

	char[] charBuf;

	/**
	 * Holds the current line in [0, len) and is swapped for a larger array whenever it fills.
	 */
	char[] lineBuf;

	/**
	 * limit is the count of valid entries in byteBuf or charBuf and pos is the next index; both
	 * survive between readLine calls.
	 */
	int limit;

	int pos;
}
