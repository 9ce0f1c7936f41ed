/*
 * Checked exception thrown when stored data fails its digest check.
 */
package engine.util.rms;

public class RMSValidateException extends Exception {

	public RMSValidateException(String message) {
		super(message);
	}

}
