/*
 * Carries one text and value pair; Lombok adds accessors, chaining setters, equals, hashCode and
 * toString, and both constructors can be used.
 */
package com.company.product.api.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One entry of a selection list in the web pages: the text shown and the value sent back.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SelectListItem {

    private String text;

    private String value;

    public SelectListItem(String text, String value) {
        this.text = text;
        this.value = value;
    }
}
