package com.company.product.libs.office365.services.graph.progress;

/**
 * Polled by long Graph listings to learn that they should stop.
 */
@FunctionalInterface
public interface StopListener {

    boolean isStopped();
}
