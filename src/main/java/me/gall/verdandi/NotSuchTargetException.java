/*
 * Checked exception whose toString returns only the reason text given at construction.
 */
package me.gall.verdandi;

public class NotSuchTargetException extends Exception {
	private static final long serialVersionUID = 2L;
	private String reason;

	public NotSuchTargetException(String reason) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		return reason;
	}
}
