/*
 * Stand-in for the ProxyConnectionSocket of the maker's proxy library, which no registry serves:
 * the connections relayed through active transporters. Relaying is not part of this stand-in; the
 * class keeps the logger that the program gives the library, which the active direct connect server
 * also logs to when it was started without one.
 */
package com.nakivo.proxy.connection;

import java.util.logging.Logger;

public final class ProxyConnectionSocket {

	private static volatile Logger logger = Logger.getLogger("DirectConnect");

	private ProxyConnectionSocket() {
	}

	public static void setLogger(Logger logger) {
		if (logger != null) {
			ProxyConnectionSocket.logger = logger;
		}
	}

	public static Logger getLogger() {
		return logger;
	}
}
