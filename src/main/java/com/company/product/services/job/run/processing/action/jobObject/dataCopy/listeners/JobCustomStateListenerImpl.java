/*
 * Plugin callback that writes the reported custom state onto the job object inside gr.write, run
 * as the given account. The held source object is reattached before each write and replaced by the
 * saved instance afterwards, so the next report starts from that copy. Any exception is reported
 * and makes the report return false.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

/**
 * Stores the custom state a plugin reports on the job object, under the given account, so the
 * next run of the job starts from it.
 */
public class JobCustomStateListenerImpl implements JobCustomStateListener {
    private final Alerter alerter;
    private final RunAsService runAsService;
    private final GenericResolver gr;
    /**
     * Not final because each successful report replaces it with the reattached, saved instance.
     */
    private SourceObject sourceObject;
    private final AccountInfo accountInfo;

    public JobCustomStateListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr,
                                      SourceObject sourceObject, AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.sourceObject = sourceObject;
        this.accountInfo = accountInfo;
    }

    /**
     * Returns false when the state could not be stored, including when the object no longer
     * exists.
     */
    @Override
    public boolean report(byte[] customState) {
        // A one-element array because the lambda cannot assign a local variable; it stays false
        // unless the save is reached.
        final boolean[] result = new boolean[1];
        // Exceptions are caught inside the lambda, so they are reported here and never reach the
        // run-as call.
        runAsService.runAsNoException(() -> {
            try {
                gr.write(() -> {
                    SourceObject localSourceObject = gr.reattach(sourceObject);
                    // A null after reattaching means the object is gone; nothing is saved and the
                    // held object is kept.
                    if (localSourceObject != null) {
                        localSourceObject.setCustomState(customState);
                        gr.save(localSourceObject);
                        sourceObject = localSourceObject;
                        result[0] = true;
                    }
                });
            } catch (Exception e) {
                // A failed write leaves result false and the held object unchanged.
                alerter.error(e);
            }
        }, accountInfo);
        return result[0];
    }
}
