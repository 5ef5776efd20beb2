/*
 * Lets an integration plug into the job run strategies. It must report the backup copy types it
 * supports, and it may name extra post-run action beans.
 */
package com.company.product.services.job.run.processing.strategy.job.integration;

import java.util.Collections;
import java.util.List;

/**
 * What an integration adds to the job run strategies: the backup copy job types it supports and
 * the actions it adds to the post run of a backup copy job.
 */
public interface JobRunStrategyIntegration {

    GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes();

    /**
     * Bean names of the post run actions added ahead of the built-in ones; none by default.
     */
    default List<String> getPostRunActionNames() {
        return Collections.emptyList();
    }
}
