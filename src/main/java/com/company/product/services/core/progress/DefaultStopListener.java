/*
 * Non-final, unlike DummyStopListener, so it can be subclassed; on its own it answers false.
 */
package com.company.product.services.core.progress;

/**
 * A stop listener that never asks to stop; its users override isStopped with their own rule.
 */
public class DefaultStopListener implements StopListener {

    @Override
    public boolean isStopped() {
        return false;
    }
}
