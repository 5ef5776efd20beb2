/*
 * Stores a session id reported by a job on the job's SourceObject, running under the account given
 * at construction. A null id is ignored. Inside gr.write, the field is replaced with the result of
 * gr.reattach. The id is set and passed to gr.save only when that result is non-null.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobSessionListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

public class JobSessionListenerImpl implements JobSessionListener {
    private Alerter alerter;
    private RunAsService runAsService;
    private GenericResolver gr;
    private SourceObject sourceObject;

    private AccountInfo accountInfo;

    public JobSessionListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr,
                                  SourceObject sourceObject, AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.sourceObject = sourceObject;
        this.accountInfo = accountInfo;
    }

    @Override
    public void reportSessionId(String sessionId) {
        runAsService.runAsNoException(() -> {
            if (sessionId != null) {
                alerter.info("Update sessionId to sourceObject" + sessionId);
                gr.write(() -> {
                    // The field itself is overwritten, so any later call starts from whatever this
                    // call got back.
                    sourceObject = gr.reattach(sourceObject);
                    if (sourceObject != null) {
                        sourceObject.setRealtimeSessionId(sessionId);
                        gr.save(sourceObject);
                    }
                });
            }
        }, accountInfo);
    }
}
