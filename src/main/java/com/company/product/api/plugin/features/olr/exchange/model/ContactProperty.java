/*
 * Holds a plain pair of strings with chained setters and only the no-argument constructor. The
 * type is free text, not an enum.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One of several values of a contact (a phone number, a web site, an address) with its kind, such
 * as HOME or BUSINESS.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ContactProperty {

    private String type;
    private String value;
}
