/*
 * Models any other mailbox item. It has only a no-argument constructor, so every field, including
 * the inherited uuid and name, is filled by chained setters. Unlike Email and Calendar it does no
 * time conversion: timestamp is set directly as a DateTime.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An item of a mailbox that is neither an email, a calendar item nor a contact (a note, a task,
 * ...).
 */
@Getter
@Setter
@ToString(callSuper = true, of = {"subject"})
@NoArgsConstructor
@Accessors(chain = true)
public class DefaultItem extends ExchangeItem {

    private String subject;
    private boolean attachments;
    private boolean outgoing;
    private ExchangeConstants.IMPORTANCE importance;
    private DateTime timestamp;
    private DefaultItemInfo info;
}
