/*
 * Exposes the three string fields of a help center link through getters only; the private
 * constructor and absent setters block direct creation and change.
 */
package com.company.product.services.event.rendering.util;

/**
 * The type, the page (relative to the help center) and the text of a help center link directive.
 * Instances are only created and filled reflectively, from the token's JSON.
 */
public class HelpCenterLink {
	private String type;
	private String url;
	private String text;

	private HelpCenterLink() {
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
