/*
 * Two entry points share one flow. checkAndUpdateJobUsage locks the tenant state, recounts the
 * job's units through the inherited updateJobUsage, then calls checkJob. checkJob reads the job
 * again and passes it, with the tenant state and the master's socket limits, to JobCheckerService.
 * Both methods return null instead of throwing when the job or the state is missing. Any other
 * failure is wrapped in LicensingServiceException.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.JobCheckerService;
import com.company.product.services.licensing.core.call.CheckJobRequest;
import com.company.product.services.licensing.core.call.JobCheckResponse;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.multitenancy.util.TenantLocal;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks one job against the license: the job's units are counted against the limits of the
 * tenant's license, and in multitenancy mode the sockets against the master's too.
 */
@Component
public class CheckJobForLicenseComplianceOperation extends AbstractLicensingOperation {

    @Autowired
    private JobCheckerService jobCheckerService;

    /**
     * The job's status against the limits; null when the job no longer exists or the licensing
     * state is not loaded yet.
     */
    public LicensingJobStatus checkJob(Long jobId, TenantLocal<LicensingState> state) throws LicensingServiceException {
        try {
            // Checked before the job is read, so nothing is loaded while the state is absent.
            LicensingState licensingState = state.get();
            if (licensingState == null) {
                return null;
            }
            // execute is generic in T, so casting the loaded Job to T is unchecked; this is why
            // the warning is suppressed.
            Job job = gr.readAndReturnInNew(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.get(Job.class, jobId);
                }
            });
            if (job == null) {
                return null;
            }
            // With no master state, both global limits stay null. Otherwise the master's socket
            // properties are read with a null default and cast to Integer. A value of another type
            // throws and is wrapped below.
            LicensingState masterState = state.getMaster();
            CheckJobRequest request = new CheckJobRequest()
                    .setJob(job)
                    .setState(licensingState)
                    .setGlobalSocketLimit(masterState == null ? null : (Integer) masterState.getProperty(PROPERTY.SOCKET_COUNT, null))
                    .setGlobalSocketLimitForRtr(masterState == null ? null : (Integer) masterState.getProperty(PROPERTY.SOCKET_COUNT_FOR_RTR, null));
            JobCheckResponse response = jobCheckerService.checkJob(request);
            // A null response from the checker also gives null, the same result as a missing job
            // or state.
            return response == null ? null : response.getLicensedUnitJobStatus();
        } catch (Throwable t) {
            // Catches Throwable, so even errors reach the caller as LicensingServiceException with
            // the cause attached.
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Counts the job's units anew, then checks the job.
     */
    public LicensingJobStatus checkAndUpdateJobUsage(Long jobId, TenantLocal<LicensingState> state) throws LicensingServiceException {
        try {
            // Locks the TenantLocal object, so recount-then-check sequences on the same state run
            // one at a time. checkJob takes no lock, so calls made to it directly are not held up
            // by this.
            synchronized (state) {
                Job job = gr.readAndReturnInNew(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        return (T) gr.get(Job.class, jobId);
                    }
                });
                // The state is checked before the recount, so no usage is recorded while the state
                // is not loaded.
                if (job == null || state.get() == null) {
                    return null;
                }
                updateJobUsage(Collections.singletonList(job));
                // checkJob reads the job again after the update instead of reusing this instance.
                return checkJob(jobId, state);
            }
        } catch (LicensingServiceException e) {
            // Rethrows checkJob's own exception unchanged so it is not wrapped a second time.
            throw e;
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }
}
