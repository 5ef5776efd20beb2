/*
 * Exposes the three string fields of a knowledge base link through getters only; the private
 * constructor and absent setters block direct creation and change.
 */
package com.company.product.services.event.rendering.util;

/**
 * The type, the article (relative to the knowledge base) and the text of a knowledge base link directive.
 * Instances are only created and filled reflectively, from the token's JSON.
 */
public class KnowledgeBaseLink {
	private String type;
	private String url;
	private String text;

	private KnowledgeBaseLink() {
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
