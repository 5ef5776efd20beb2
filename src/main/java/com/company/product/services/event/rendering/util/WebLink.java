/*
 * Exposes the three string fields of a web link through getters only, with a private constructor
 * and no setters.
 */
package com.company.product.services.event.rendering.util;

/**
 * The type, the address and the text of a web link directive.
 * Instances are only created and filled reflectively, from the token's JSON.
 */
public class WebLink {
	private String type;
	private String url;
	private String text;

	private WebLink() {
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getText() {
		return text;
	}
}
