/*
 * Writes each custom state a plugin reports onto the action object inside a resolver write, run as
 * the given account, and tells the plugin whether it was stored. After each successful save the
 * listener keeps the copy returned by reattach, so the next report starts from it.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

/**
 * Stores the custom state a plugin reports during a site recovery action on the action object,
 * under the given account.
 */
public class SiteRecoveryCustomStateListenerImpl implements JobCustomStateListener {
    private final Alerter alerter;
    private final RunAsService runAsService;
    private final GenericResolver gr;
    private SourceObject actionObject;
    private final AccountInfo accountInfo;

    public SiteRecoveryCustomStateListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr,
                                               SourceObject actionObject, AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.actionObject = actionObject;
        this.accountInfo = accountInfo;
    }

    /**
     * Returns false when the state could not be stored, including when the action object no
     * longer exists.
     */
    @Override
    public boolean report(byte[] customState) {
        // A one-element array, because the lambdas cannot assign a local variable; it stays false
        // unless the write reaches the save.
        final boolean[] result = new boolean[1];
        runAsService.runAsNoException(() -> {
            try {
                gr.write(() -> {
                    SourceObject localActionObject = gr.reattach(actionObject);
                    // A null from reattach means the object no longer exists; nothing is saved and
                    // the report returns false without logging anything.
                    if (localActionObject != null) {
                        localActionObject.setCustomState(customState);
                        gr.save(localActionObject);
                        actionObject = localActionObject;
                        result[0] = true;
                    }
                });
            } catch (Exception e) {
                // Errors from the write are logged and swallowed, leaving the result false instead
                // of reaching the plugin.
                alerter.error(e);
            }
        }, accountInfo);
        return result[0];
    }
}
