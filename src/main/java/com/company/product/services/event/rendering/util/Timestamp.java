/*
 * Exposes three fields through getters only, with a private constructor and no setters.
 */
package com.company.product.services.event.rendering.util;

/**
 * The type, the time (epoch milliseconds) and the format name of a timestamp directive.
 * Instances are only created and filled reflectively, from the token's JSON.
 */
public class Timestamp {
	private String type;
	/**
	 * Unlike the other directives, text here is a Long, not a String.
	 */
	private Long text;
	private String format;

	private Timestamp() {
	}

	public String getType() {
		return type;
	}

	public Long getText() {
		return text;
	}

	public String getFormat() {
		return format;
	}
}
