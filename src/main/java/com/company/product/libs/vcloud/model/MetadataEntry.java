/*
 * Lombok bean for one metadata entry, with every part kept as text.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One metadata entry of an object: its key, typed value and, for entries of a domain, the
 * domain's visibility.
 */
@Getter
@Setter
@ToString
public class MetadataEntry {

    private String key;

    /**
     * The value type, e.g. "MetadataStringValue".
     */
    private String type;

    /**
     * Kept as text whatever type says, so a number entry holds its digits as a string.
     */
    private String value;

    private String domainVisibility;

    private String domainValue;
}
