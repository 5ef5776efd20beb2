/*
 * One implementation per hypervisor runs the ICT at three levels: a whole job, a site recovery
 * action, or a single source object. Each level takes its own request type, and failures surface
 * as IctServiceException. Monitoring is optional and does nothing unless an implementation
 * overrides it.
 */
package com.company.product.services.ict.integration;

import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

/**
 * A hypervisor's inventory change tracking (ICT): checks the sources of its jobs against the inventory and applies the changes.
 */
public interface IctServiceIntegration {

    /**
     * Runs the ICT for every source of the job the request names.
     */
    void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException;

    /**
     * Runs the ICT for the objects of a site recovery action.
     */
    void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException;

    /**
     * Checks one source object and answers with a response that carries the RUN and RETRY values,
     * the same pair that CheckResult holds.
     */
    RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException;

    /**
     * True when replication jobs of the hypervisor can take backup jobs' results as their source.
     */
    boolean isReplicationFromBackupJobTypeSupported();

    /**
     * Checks the monitored objects; hypervisors without monitoring have nothing to check.
     */
    default void runIctOnMonitoring(RunIctOnMonitoringRequest request) throws IctServiceException {
    }
}
