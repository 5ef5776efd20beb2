/*
 * Per-hypervisor contract that the licensing code looks up through the integration locator, once
 * for each registered hypervisor type. A job's units are read, recorded with addJobState and
 * compared with the limits through checkLimitedItemUsage. The unit type and specific properties
 * tell the caller how to read the result. The two monitoring methods have defaults, so a
 * hypervisor without monitoring implements only the job methods.
 */
package com.company.product.services.licensing.core.integration;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageRequest;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageResponse;

/**
 * How the license counts the jobs of one hypervisor type: the units a job uses, its state against
 * the limits, and the license properties of the hypervisor.
 */
public interface LicensingIntegration {

    /**
     * Takes the limits and the job's earlier states and violation dates from the request. Returns
     * the units the job uses and its new states, where a null state in the response keeps the old
     * one.
     */
    CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException;

    /**
     * The items of the job that count against the license.
     */
    JobObjectSourceInfoResponse getJobObjectSourceInfo(Job job) throws Exception;

    /**
     * The hypervisor's own property of a property class, such as whether it may create jobs.
     */
    LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass);

    /**
     * The unit type that the hypervisor's jobs are counted in.
     */
    AllocationInfo.UNIT_TYPE getAllocationUnitType();

    /**
     * Records the units that the job uses.
     */
    void addJobState(Job job) throws Exception;

    /**
     * Updates the description of a counted unit from the inventory.
     */
    void updateDescription(LicensedUnitIdentifier licensedUnitIdentifier);

    /**
     * Records the units that the monitoring uses; hypervisors without monitoring use none.
     */
    default void addMonitoringState() throws LicensingIntegrationException {
    }

    /**
     * Checks the monitored items against the monitoring limits of the license; hypervisors without
     * monitoring answer null, and the licence check passes them over.
     */
    default CheckLimitedMonitoringItemUsageResponse checkValidLimitedMonitoringItemUsages(CheckLimitedMonitoringItemUsageRequest request)
            throws LicensingIntegrationException {
        // Returns null, not an empty response, so every caller must test for null before reading a
        // result.
        return null;
    }
}
