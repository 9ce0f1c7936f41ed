// Stand-in for the maker's online SDK (not to be had): the event logger that APIBridge loads by
// name. It keeps each event with its parameters, the three properties the game set it up with and
// the time, counts them per event, and prints them.
package me.gall.verdandi.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.gall.verdandi.ILogger;

public class Logger implements ILogger {
	/** Every event sent, as "first second third time event key=value ..." lines. */
	public static final List events = new ArrayList();
	public static final Map counts = new HashMap();
	private String properties = "- - -";

	public void setProperty(String first, String second, String third) {
		properties = first + " " + second + " " + third;
	}

	public void send(String eventCode) {
		send(eventCode, new String[0], new String[0]);
	}

	public synchronized void send(String eventCode, String[] paramKeys, String[] paramValues) {
		StringBuffer line = new StringBuffer(properties);
		line.append(' ').append(System.currentTimeMillis()).append(' ').append(eventCode);
		for (int i = 0; i < paramKeys.length; i++) {
			line.append(' ').append(paramKeys[i]).append('=').append(paramValues[i]);
		}
		events.add(line.toString());
		Integer n = (Integer) counts.get(eventCode);
		counts.put(eventCode, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
		System.out.println("[event] " + line);
	}
}
