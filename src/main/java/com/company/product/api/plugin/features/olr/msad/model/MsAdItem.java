/*
 * Directory object model with chained setters. It has two type fields: typeText keeps the class as
 * free text, and type holds one of a fixed set of kinds that ends in OTHER. Nothing here keeps the
 * two in step.
 */
package com.company.product.api.plugin.features.olr.msad.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An object of an Active Directory database. Its type text is the object class as the directory
 * names it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MsAdItem implements ApplicationItem {

    private String identifier;
    private String name;
    private String description;
    private String typeText;
    private TYPE type;

    public enum TYPE {
        CONTAINER,
        ORGANIZATIONAL_UNIT,
        USER,
        GROUP,
        COMPUTER,
        CONTACT,
        OTHER
    }
}
