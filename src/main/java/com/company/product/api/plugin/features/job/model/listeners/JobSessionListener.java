/*
 * A one-method interface that CleanupJobRequest, CloseJobRequest and ExecuteJobRequest can each
 * carry.
 */
package com.company.product.api.plugin.features.job.model.listeners;

/**
 * Receives the identifier of the session a plugin opened on the host for the job.
 */
public interface JobSessionListener {

    void reportSessionId(String sessionId);
}
