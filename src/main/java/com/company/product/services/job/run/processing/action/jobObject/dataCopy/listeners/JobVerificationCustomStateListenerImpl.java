/*
 * Plugin callback that writes the reported verification state onto the job object inside gr.write,
 * run as the given account. Unlike JobCustomStateListenerImpl it holds only the job object's id,
 * looks the object up afresh on every report, and keeps no entity between calls.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.util.logging.Alerter;

/**
 * Stores the custom state a plugin reports for VM verification on the job object, apart from the
 * state of its data copy.
 */
public class JobVerificationCustomStateListenerImpl implements JobCustomStateListener {
    private final Alerter alerter;
    private final RunAsService runAsService;
    private final GenericResolver gr;
    /**
     * An id rather than an entity, so each report reads the job object as it currently stands.
     */
    private final Long jobObjectId;
    private final AccountInfo accountInfo;

    public JobVerificationCustomStateListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr,
                                                  Long jobObjectId, AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.jobObjectId = jobObjectId;
        this.accountInfo = accountInfo;
    }

    /**
     * Returns false when the state could not be stored, including when the job object no longer
     * exists.
     */
    @Override
    public boolean report(byte[] customState) {
        // A one-element array so the lambda can record success; it stays false unless the save is
        // reached.
        final boolean[] result = new boolean[1];
        runAsService.runAsNoException(() -> {
            try {
                gr.write(() -> {
                    JobObject jobObject = gr.get(JobObject.class, jobObjectId);
                    // A job object that no longer exists yields false without an error being
                    // reported.
                    if (jobObject != null) {
                        jobObject.setVerificationCustomState(customState);
                        gr.save(jobObject);
                        result[0] = true;
                    }
                });
            } catch (Exception e) {
                // A failed write is reported and the report returns false.
                alerter.error(e);
            }
        }, accountInfo);
        return result[0];
    }
}
