/*
 * One attribute stored as two strings, with chained setters. The value is a single string, not a
 * list.
 */
package com.company.product.api.plugin.features.olr.msad.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An attribute of an Active Directory object.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Property {

    private String name;
    private String value;
}
