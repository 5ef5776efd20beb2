/*
 * Base contract for named items with a Long id; the events in this package read the id and the
 * name for their parameters and titles.
 */
package com.company.product.services.core.model;

/**
 * An item with a database id and a name.
 */
public interface Identifiable {

    Long getId();

    String getName();

    /**
     * The name to show people; the item's name unless the item says otherwise.
     */
    default String getDisplayName() {
        return getName();
    }
}
