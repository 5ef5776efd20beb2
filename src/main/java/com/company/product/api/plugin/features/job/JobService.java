/*
 * Defines the three calls the product makes on a plugin's job feature, each taking one request
 * object. Only execute returns a result. close reports nothing back and declares no checked
 * exception, while cleanup can fail with GenericException.
 */
package com.company.product.api.plugin.features.job;

import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;

/**
 * Job feature of a plugin: runs a plugin job, closes the last run of a job, and cleans up what a
 * job left behind on the hypervisor from its custom state.
 */
public interface JobService {

    ExtendedCallResult execute(ExecuteJobRequest request);

    void close(CloseJobRequest request);

    void cleanup(CleanupJobRequest request) throws GenericException;
}
