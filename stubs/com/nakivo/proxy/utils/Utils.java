/*
 * Stand-in for the Utils of the maker's proxy library, which no registry serves: the texts that
 * failures of relayed connections carry, so that the program can tell them from other failures.
 * The clients of this stand-in (vSphere, WS-Management) refuse relayed connections with a message
 * that holds the first text; the direct connect server reports a lost transporter with the second.
 */
package com.nakivo.proxy.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Utils {

	public static final String RELAYED_CONNECTION_NOT_SUPPORTED = "relayed through a transporter are not supported";
	public static final String TRANSPORTER_NOT_CONNECTED = "the active transporter is not connected";

	public static final List<String> PROXY_CONNECTION_SOCKET_ERRORS = Collections.unmodifiableList(Arrays.asList(
			RELAYED_CONNECTION_NOT_SUPPORTED,
			TRANSPORTER_NOT_CONNECTED));

	private Utils() {
	}
}
