/*
 * Carries a job's progress in three forms: whole state reports, the transport modes used on each
 * side, and lists of logical step reports. getLastReport lets the product read back a
 * JobStateInfo.
 */
package com.company.product.api.plugin.features.job.model.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;

import java.util.List;
import java.util.Set;

/**
 * Receives a running plugin job's state reports.
 */
public interface JobProgressListener {

    /**
     * @return false when the report could not be handled
     */
    boolean report(JobStateInfo info);

    JobStateInfo getLastReport();

    /**
     * Called per side: isSource tells whether the set belongs to the source or the target.
     */
    void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource);

    boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepsInfo);
}
