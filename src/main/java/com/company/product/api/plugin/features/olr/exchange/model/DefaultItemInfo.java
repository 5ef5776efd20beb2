/*
 * Holds the details of such an item: its attachments, a body with its InfoType and an alternative
 * body, and notes. All fields are set by chained setters, and toString prints only type and notes,
 * keeping the bodies out.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The details of an item that is neither an email, a calendar item nor a contact.
 */
@Getter
@Setter
@ToString(of = {"type", "notes"})
@Accessors(chain = true)
public class DefaultItemInfo implements ApplicationItemExtendedInfo {

    private EmailAttachment[] attachments;
    private InfoType type;
    private byte[] body;
    private byte[] bodyAlternative;
    private String notes;
}
