/*
 * Static progress counters for the startup database update. The updater package writes them
 * through start, performed and finish, and the loading page reads them; the fields are volatile so
 * that other threads see new values.
 */
package com.company.product.updater;

/**
 * The progress of the database update at startup, for the loading page.
 */
public final class ProductUpdateState {

    private static volatile boolean updateInProgress;
    private static volatile int plannedUpdateCount;
    private static volatile int performedUpdateCount;

    private ProductUpdateState() {
    }

    public static boolean isUpdateInProgress() {
        return updateInProgress;
    }

    /**
     * The number of changes to apply, at least 1.
     */
    public static int getPlannedUpdateCount() {
        // A plan of 0, or a read before start, gives 1, so a ratio of performed to planned never
        // has a zero divisor.
        return Math.max(1, plannedUpdateCount);
    }

    public static int getPerformedUpdateCount() {
        return performedUpdateCount;
    }

    static void start(int planned) {
        plannedUpdateCount = planned;
        performedUpdateCount = 0;
        // The flag is set last, so a reader that sees the update in progress also sees the counts
        // reset by start.
        updateInProgress = true;
    }

    static void performed() {
        performedUpdateCount++;
    }

    static void finish() {
        updateInProgress = false;
    }
}
