/*
 * A yes-or-no check that long-running work polls between steps, ending early once it answers true.
 */
package com.company.product.services.core.progress;

/**
 * Tells a long piece of work whether it should stop.
 */
@FunctionalInterface
public interface StopListener {

    boolean isStopped();
}
