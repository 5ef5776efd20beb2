/*
 * Generic group item model with chained setters. Its kind is one of the nested TYPE constants,
 * while flags is a raw int whose bits nothing in this class reads.
 */
package com.company.product.api.plugin.features.olr.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An item of a Microsoft 365 group: a folder, a task, a OneNote notebook, section or page, and
 * so on. The flags tell OneNote items apart.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class BaseItem implements ApplicationItem {

    private String identifier;
    private String name;
    private TYPE type;
    private int flags;

    public enum TYPE {FOLDER, CONVERSATION, POST, CALENDAR, EVENT, TASK, ONE_NOTE, FILE}
}
