package com.a.a.rpc;

import java.util.logging.Level;

/**
 * Holds constants only and is final, so it cannot be extended.
 */
public final class JsonRpcConstants {
	/**
	 * The level of the signing logs; they show what is signed, so they stay below INFO.
	 */
	public static final Level DEFAULT_LOG_LEVEL = Level.FINE;
}
