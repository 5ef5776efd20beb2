/*
 * Result of choosing a savepoint. It holds the chosen savepoint, which may be null, and two flags
 * about using the latest savepoint. It has no setters, so it is fixed once built.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import org.joda.time.DateTime;

public class SavepointSelectionResponse {

    private Savepoint savepoint;
    private boolean useLatestSavepoint;
    private boolean latestSavepointForced;

    public SavepointSelectionResponse(Savepoint savepoint, boolean useLatestSavepoint, boolean latestSavepointForced) {
        this.savepoint = savepoint;
        this.useLatestSavepoint = useLatestSavepoint;
        this.latestSavepointForced = latestSavepointForced;
    }

    /**
     * Null-safe test to use before reading the savepoint.
     */
    public boolean hasSavepoint() {
        return savepoint != null;
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }

    public boolean isUseLatestSavepoint() {
        return useLatestSavepoint;
    }

    public boolean isLatestSavepointForced() {
        return latestSavepointForced;
    }

    /**
     * Returns the savepoint's creation date-time, or null when no savepoint was chosen.
     */
    public DateTime getSavepointDate() {
        return savepoint != null ? savepoint.getCreated() : null;
    }
}
