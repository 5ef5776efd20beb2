/*
 * Base for threads that end cooperatively: a volatile flag records the request to end, and a
 * subclass hook reacts to it.
 */
package com.company.product.utils.thread;

/**
 * A worker thread that is asked to end: shutdown marks it, then lets the subclass react (for
 * example by interrupting it or stopping its current work); the thread's loop checks isShutdown.
 */
public abstract class StoppableThread extends Thread {

    /**
     * Volatile, so the worker's loop sees a request made from another thread.
     */
    private volatile boolean shutdown = false;

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * Asks the thread to end, for the reason.
     *
     * @param thread the thread to act on, usually this one
     */
    public void shutdown(Thread thread, Enum reason, String reasonDescription) {
        // The flag is set before the hook runs. A worker woken by the hook, for example by an
        // interrupt, therefore already finds isShutdown true.
        shutdown = true;
        onShutdown(thread, reason, reasonDescription);
    }

    /**
     * What the thread does when it is asked to end.
     */
    protected abstract void onShutdown(Thread thread, Enum reason, String reasonDescription);
}
