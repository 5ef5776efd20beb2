/*
 * Takes the state as raw bytes, the same form StatefulJob.getCustomState returns.
 */
package com.company.product.api.plugin.features.job.model.listeners;

/**
 * Receives the custom state a plugin wants kept for the next run of the job.
 */
public interface JobCustomStateListener {

    boolean report(byte[] customState);
}
