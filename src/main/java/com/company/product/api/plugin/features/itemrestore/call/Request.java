/*
 * Gives every session request one shared stop flag that one thread sets and another reads.
 */
package com.company.product.api.plugin.features.itemrestore.call;

/**
 * A request of an item recovery session: opening it, listing, searching, downloading or
 * recovering items. The caller sets the stop flag to ask a running request to end early; the
 * session checks it while it works.
 */
public abstract class Request {

    /**
     * Volatile, so a stop set on one thread is seen by the thread polling isStop without further
     * locking.
     */
    private volatile boolean stop;

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
