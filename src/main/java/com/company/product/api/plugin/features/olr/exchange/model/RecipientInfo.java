/*
 * Mutable holder with chained setters. The role is free text, not an enum, so any string is
 * accepted and nothing here checks it.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A sender or recipient of an item: the name, the address, and the role (FROM, TO, CC, BCC,
 * ORGANIZER, ATTENDEES, ...).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RecipientInfo {

    private String name;
    private String address;
    private String type;
}
