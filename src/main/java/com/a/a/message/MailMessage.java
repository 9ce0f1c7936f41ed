/*
 * Declares a mail-style message built from three groups of operations. The first works on named
 * headers, which can be read as one value or as all values, tested, matched, set, removed or
 * cleared. The second adds, finds by file name, lists and removes attached Part objects. The third
 * gives access to the subject, the body and the address inherited from Message, and clears the
 * message.
 */
package com.a.a.message;

public interface MailMessage extends Message {
	boolean addPart(final Part part);

	void removePart(Part part);

	String[] getHeaderValues(String headerName);

	boolean hasHeader(final String headerName);

	boolean isMatched(String headerName);

	String getHeaderValue(String headerName);

	Part findPart(final String fileName);

	void removeHeader(String headerName);

	void clearHeader(String headerName);

	@Override
	String getAddress();

	String getSubject();

	Part[] getParts();

	String getBody();

	void clear();

	@Override
	void setAddress(String value);

	void setHeader(String headerName, String headerValue);

	void setSubject(String value);

	boolean matchesHeader(String headerName, String headerValue);

	boolean containsHeader(String headerName, String headerValue);
}
