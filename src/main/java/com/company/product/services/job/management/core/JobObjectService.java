/*
 * A Spring service that does transactional work on single job objects. Each method first
 * reattaches the possibly detached object through GenericResolver to get an instance bound to the
 * current session. It then works on that instance, saves it where it changes something, and wraps
 * any Throwable in a JobObjectServiceException. The write methods roll back on any throwable,
 * while the read method never marks its transaction for rollback.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Work on single job objects while jobs run: their flash boot state, their job, the original
 * location of a recovered VM.
 */
@Service
public class JobObjectService {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Reattaching gives a session-bound instance, so its job association can be read inside this
     * transaction.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Job getJob(JobObject jobObject) throws JobObjectServiceException {
        try {
            return gr.reattach(jobObject).getJob();
        } catch (Throwable t) {
            throw new JobObjectServiceException(t);
        }
    }

    /**
     * Records the flash boot state of the object's VM.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateJobObjectRuntimeStatus(JobObject jobObject, JobObjectRuntimeInfo.STATUS status) throws JobObjectServiceException {
        try {
            JobObject localJobObject = gr.reattach(jobObject);
            JobObjectRuntimeInfo runtimeInfo = localJobObject.getJobObjectRuntimeInfo();
            // An object without runtime info gets a new one on its first status change. The
            // runtime info is saved in its own call, before the job object that refers to it.
            if (runtimeInfo == null) {
                runtimeInfo = new JobObjectRuntimeInfo();
                localJobObject.setJobObjectRuntimeInfo(runtimeInfo);
            }
            // The old and new status are logged before the change, while the old value can still
            // be read. On first use, the old status is whatever a new JobObjectRuntimeInfo starts
            // with.
            alerter.l7info(Options.prefixedBy(localJobObject), "services.job.jo.runtime.status", runtimeInfo.getStatus(), status);
            runtimeInfo.setStatus(status);
            gr.save(runtimeInfo);
            gr.save(localJobObject);
        } catch (Throwable t) {
            throw new JobObjectServiceException(t);
        }
    }

    /**
     * Points the object's targets at the locations the VM had when its last savepoint was taken,
     * as its hypervisor's integration reads them from the savepoint's metadata.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateOriginalLocation(JobObject jobObject) throws JobObjectServiceException {
        try {
            JobObject localJobObject = gr.reattach(jobObject);
            Job job = localJobObject.getJob();
            // The integration is looked up by the job's hypervisor type. Any failure from here on,
            // including having no integration for that type, reaches the caller as a
            // JobObjectServiceException and rolls the transaction back.
            JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(job.getHvType());
            integration.updateOriginalLocationByLastSavepoint(job.getType(), localJobObject);
            gr.save(localJobObject);
        } catch (Throwable t) {
            throw new JobObjectServiceException(t);
        }
    }
}
