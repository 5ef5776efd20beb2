/*
 * Exchange container model that adds a kind and a well-known name to the shared item fields. The
 * constructor sets uuid and name through the inherited setters because those fields are private to
 * the parent.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A mailbox, a folder of a mailbox, or a mailbox database.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class Folder extends ExchangeItem {

    public enum TYPE {MAILBOX, USER_MAILBOX, OTHER_MAILBOX, FOLDER, DATABASE}

    private TYPE type;
    private String wellKnownName;

    public Folder(String uuid, String name, TYPE type) {
        setUuid(uuid);
        setName(name);
        this.type = type;
    }
}
