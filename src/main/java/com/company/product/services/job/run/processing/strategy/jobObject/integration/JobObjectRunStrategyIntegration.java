/*
 * Three methods must be implemented; the two defaults assume savepoints are stored in the backup
 * repository and report no last full backup date.
 */
package com.company.product.services.job.run.processing.strategy.jobObject.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Interface to encapsulate methods
 * which are used by JobObjectRunStrategy or associated JobObjectActions.
 */
public interface JobObjectRunStrategyIntegration {
    List<SupportsMainJoRun> getBackupVmVerificationActions();

    GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes();

    default boolean areSavepointStoredInBackupRepository() {
        return true;
    }

    /**
     * Returns null unless an implementation supplies a date for the item.
     */
    default DateTime getLastFullBackupDate(Identifiable sourceItem) {
        return null;
    }

    boolean isAllocateBandwidthSupported(SourceObject sourceObject);
}
