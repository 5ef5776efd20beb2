/*
 * Gives read-only access to an item's vid, names, subtype, last savepoint time, savepoint count
 * and a localized backup type label. The count is a primitive int, never null.
 */
package com.company.product.api.services.job.summary;

import org.joda.time.DateTime;

/**
 * An item on one side of a job object's mapping, as summaries and reports read it.
 */
public interface MappedItem {

    String getVid();

    String getName();

    String getSubType();

    String getParentName();

    DateTime getLastSavepointTimestamp();

    int getSavepointCount();

    String getLocalizedLastSavepointBackupType();
}
