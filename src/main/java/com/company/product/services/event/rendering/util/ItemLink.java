/*
 * Exposes the three string fields of an item link through getters only, with a private constructor
 * and no setters.
 */
package com.company.product.services.event.rendering.util;

/**
 * The type, the item's vid and the text of an item link directive.
 * Instances are only created and filled reflectively, from the token's JSON.
 */
public class ItemLink {
	private String type;
	private String vid;
	private String text;

	private ItemLink() {
	}

	public String getType() {
		return type;
	}

	public String getVid() {
		return vid;
	}

	public String getText() {
		return text;
	}
}
