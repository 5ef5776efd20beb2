/*
 * Stand-in for io.swagger.client.api.Paths (the generated Nutanix Prism v2 REST client, which no
 * registry serves): builds the path segments of the requests.
 */
package io.swagger.client.api;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class Paths {

	private Paths() {
	}

	/** A path segment: the value with every reserved character escaped. */
	static String segment(String value) {
		if (value == null) {
			throw new IllegalArgumentException("a path parameter is missing");
		}
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
