/*
 * Chat message model with chained setters. created and modified are Joda-Time values that may be
 * null, and nothing here checks that modified is not earlier than created.
 */
package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A message of a team channel chat.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class TeamChatMessageItem implements ApplicationItem {

    private String identifier;
    private String name;
    private String author;
    private DateTime created;
    private DateTime modified;
}
