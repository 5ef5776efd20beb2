/*
 * Stateless StopListener whose isStopped is always false; INSTANCE is shared by all users.
 */
package com.company.product.services.core.progress;

/**
 * The stop listener of work that nothing stops.
 */
public final class DummyStopListener implements StopListener {

    public static final DummyStopListener INSTANCE = new DummyStopListener();

    /**
     * The private constructor keeps INSTANCE the only instance.
     */
    private DummyStopListener() {
    }

    @Override
    public boolean isStopped() {
        return false;
    }
}
