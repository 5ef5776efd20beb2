package com.company.product.services.event.rendering.util;

/**
 * Holds the type and the text of a bold text directive.
 * Instances are only created and filled reflectively.
 */

public class BoldText {
	private String type;
	private String text;
	
	/**
	 * Kept private and without setters, so fields stay null unless filled reflectively.
	 */
	private BoldText() {
		
	}

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
