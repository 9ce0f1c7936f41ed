package me.gall.verdandi;

/**
 * Event logging, loaded by APIBridge from impl.Logger. setProperty gives the three values read
 * from /res before any event is sent.
 */
public interface ILogger {
	public void send(String eventCode);

	/**
	 * paramKeys and paramValues are passed as two separate arrays rather than as pairs.
	 */
	public void send(String eventCode, String[] paramKeys, String[] paramValues);

	public void setProperty(String first, String second, String third);
}
