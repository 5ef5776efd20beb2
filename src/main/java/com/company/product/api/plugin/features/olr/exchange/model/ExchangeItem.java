/*
 * Base for the Exchange item models. It holds the fields every item shares and answers the item
 * interfaces with uuid as the identifier and the parent folder path as the path. Lombok makes the
 * setters return the item so calls can be chained, and toString prints only uuid and name.
 * Subclasses use the static helpers to turn raw values into dates or text, and a null input stays
 * null.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An item of an Exchange mailbox: a folder, an email, a calendar item, a contact or another item.
 * Its path is the path of the folder it is in.
 */
@Getter
@Setter
@ToString(of = {"uuid", "name"})
@Accessors(chain = true)
public abstract class ExchangeItem implements ApplicationItem, PathableRestorableItem {

    private String uuid;
    private String name;
    private long size;
    private int flags;
    private String parentFolderPath;
    private boolean disabledSelection;

    public String getIdentifier() {
        return uuid;
    }

    @Override
    public String getPath() {
        return parentFolderPath;
    }

    /**
     * Turns a Unix time in seconds into a date, keeping null.
     */
    protected static DateTime fromUnixSeconds(Long seconds) {
        // The multiplication is done on a long, so 90 seconds becomes 90000 milliseconds without
        // int overflow.
        return seconds == null ? null : new DateTime(seconds * 1000L);
    }

    protected static DateTime fromTimestamp(Timestamp timestamp) {
        return timestamp == null ? null : new DateTime(timestamp.getTime());
    }

    /**
     * Joins addresses or names into one comma separated text, keeping null.
     */
    protected static String join(String[] values) {
        // For example {"a", "b"} becomes "a, b", and an empty array gives an empty string.
        return values == null ? null : String.join(", ", values);
    }
}
