/*
 * Stand-in for com.hp.hpsd.wsapi.accessor.APIAccessor (the HPE 3PAR WSAPI accessor library,
 * which no registry serves). The program only switches its request dumping on and off; the
 * accessor keeps the flag and the logger that dumps go to.
 */
package com.hp.hpsd.wsapi.accessor;

import java.util.logging.Logger;

public class APIAccessor {

	private static volatile boolean debugMode;
	private static volatile Logger debugLogger;

	/** With debug mode on, requests and responses are dumped to the given logger. */
	public static void setDebugMode(boolean debugMode, Logger logger) {
		APIAccessor.debugMode = debugMode;
		APIAccessor.debugLogger = debugMode ? logger : null;
	}
}
