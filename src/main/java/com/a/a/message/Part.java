/*
 * Holds one message part: a payload byte array plus the file name, MIME type, content ID and
 * encoding, all fixed at construction. Every constructor passes the bytes through loadData, and
 * getLength, getData and openStream all read the array it builds.
 */
package com.a.a.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Part {
	private byte[] data;
	private String fileName;
	private String mimeType;
	private String contentId;
	private String encoding;

	public Part(InputStream input, String mimeType, String fileName, String contentId, String encoding)
			throws IOException {
		// Reads one byte at a time until end of stream; the input is not closed here, so the
		// caller still owns it.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		while (true) {
			int nextByte = input.read();
			if (nextByte == -1) {
				break;
			}
			output.write(nextByte);
		}
		output.flush();
		byte[] allBytes = output.toByteArray();
		loadData(allBytes, 0, allBytes.length);
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.encoding = encoding;
	}

	public Part(byte[] allBytes, int offset, int length, String mimeType, String fileName, String contentId,
			String encoding) {
		loadData(allBytes, offset, length);
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.encoding = encoding;
	}

	public Part(final byte[] data, String mimeType, String fileName, String contentId, String encoding) {
		this(data, 0, data.length, mimeType, fileName, contentId, encoding);
	}

	/**
	 * The new array always has the requested length; if the source is null or offset plus length
	 * runs past its end, nothing is copied, e.g. length 10 from a 4-byte source leaves ten zero
	 * bytes.
	 */
	private void loadData(byte[] data, int offset, int length) {
		this.data = new byte[length];
		if (data != null && offset + length <= data.length) {
			System.arraycopy(data, offset, this.data, 0, length);
		}
	}

	public String getEncoding() {
		return encoding;
	}

	public int getLength() {
		return data.length;
	}

	/**
	 * Returns the internal array itself, so a caller's writes change the part's content.
	 */
	public byte[] getData() {
		return data;
	}

	public InputStream openStream() {
		return new ByteArrayInputStream(data);
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentId() {
		return contentId;
	}

	public String getMimeType() {
		return mimeType;
	}
}
