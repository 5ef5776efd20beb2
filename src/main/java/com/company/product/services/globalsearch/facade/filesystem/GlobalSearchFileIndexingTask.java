/*
 * Lets a subclass supply the search and the failure notice while this class owns stopping. stop
 * sets a volatile flag, which the search sees through needToContinueSearch alongside the found
 * count and the thread's interrupt flag.
 */
package com.company.product.services.globalsearch.facade.filesystem;

import com.company.product.services.util.logging.Alerter;

/**
 * A search of the file indexes that runs as a task. {@link #run()} runs the search and, when it
 * fails, reports the error and tells the service through {@link #notifyJobFailed()}. The search
 * goes on while {@link #needToContinueSearch()}: until it is stopped, or as many items were found
 * as the service keeps in memory.
 */
public abstract class GlobalSearchFileIndexingTask {

    protected final Alerter alerter;

    /**
     * How many items were found; each found item takes its id from this count.
     */
    protected volatile long countFoundItems;

    protected volatile boolean isStopped;

    protected GlobalSearchFileIndexingTask(Alerter alerter) {
        this.alerter = alerter;
    }

    public void run() {
        try {
            runSearch();
        } catch (Throwable t) {
            alerter.error(t);
            // A search that fails after being stopped is only logged, so a cancelled search is not
            // reported to the service as a failed job.
            if (!isStopped) {
                notifyJobFailed();
            }
        }
    }

    protected abstract void runSearch();

    protected abstract void notifyJobFailed();

    public void stop() {
        isStopped = true;
    }

    public boolean isStopped() {
        return isStopped;
    }

    /**
     * Reads the interrupt flag without clearing it; once countFoundItems reaches
     * COUNT_ITEMS_KEEP_IN_MEMORY, the search ends even when nothing stopped it.
     */
    protected boolean needToContinueSearch() {
        return !isStopped
                && countFoundItems < GlobalSearchFileSystemService.COUNT_ITEMS_KEEP_IN_MEMORY
                && !Thread.currentThread().isInterrupted();
    }
}
