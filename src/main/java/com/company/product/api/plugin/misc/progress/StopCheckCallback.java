/*
 * Polled by a running call; a true answer means it should stop.
 */
package com.company.product.api.plugin.misc.progress;

/**
 * Asked by a plugin call whether it should stop.
 */
@FunctionalInterface
public interface StopCheckCallback {

    boolean isStopped();
}
