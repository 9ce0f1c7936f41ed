/*
 * Checked exception raised when a service implementation class cannot be loaded; toString returns
 * only the stored reason text.
 */
package me.gall.verdandi;

public class APINotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;
	private String reason;

	public APINotAvailableException(String reason) {
		this.reason = reason;
	}

	public APINotAvailableException(String reason, Throwable e) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		return reason;
	}
}
