/*
 * Exposes only two fields, type and text, through getters; the private constructor and absent
 * setters block direct creation.
 */
package com.company.product.services.event.rendering.util;

/**
 * The type and the time (epoch milliseconds, as text) of a relative date directive.
 * Instances are only created and filled reflectively, from the token's JSON.
 */
public class RelDays {
	private String type;
	private String text;

	private RelDays() {
	}

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
