/*
 * ExecuteJobRequest and CloseJobRequest carry one, and a lambda can implement it.
 */
package com.company.product.api.plugin.features.job.model.listeners;

/**
 * Polled by a running plugin job to learn that it should stop.
 */
@FunctionalInterface
public interface JobStopListener {

    boolean isStopped();
}
