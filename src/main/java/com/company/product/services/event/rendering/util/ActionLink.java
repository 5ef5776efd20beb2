/*
 * Exposes three string fields through getters only; with no setters and a private constructor,
 * code cannot create or change an instance directly.
 */
package com.company.product.services.event.rendering.util;

/**
 * The type, the action and the text of an action link directive.
 * Instances are only created and filled reflectively, from the token's JSON.
 */
public class ActionLink {
	private String type;
	private String action;
	private String text;

	private ActionLink() {
	}

	public String getType() {
		return type;
	}

	public String getAction() {
		return action;
	}

	public String getText() {
		return text;
	}
}
