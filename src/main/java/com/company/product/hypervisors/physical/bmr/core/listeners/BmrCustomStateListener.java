/*
 * Receives the custom state bytes that the plugin job reports. It stores them on the session's
 * RecoveryInfo and logs a hex dump, running both steps under the given account through
 * RunAsService. It tells the caller whether that work ran to its end. All collaborators are fixed
 * at construction and shared for the listener's lifetime.
 */
package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.logging.Alerter;

import name.wramner.util.HexDumpEncoder;

/**
 * Keeps the custom state that the recovery plugin job reports on the session, so a rerun of the
 * session hands it back to the plugin.
 */
public class BmrCustomStateListener implements JobCustomStateListener {

    /**
     * A single static encoder is shared by every instance and every report call.
     */
    private static final HexDumpEncoder HEX_DUMP_ENCODER = new HexDumpEncoder();

    private final Alerter alerter;
    private final RunAsService runAsService;
    private final RecoveryInfo recoveryInfo;
    private final AccountInfo accountInfo;

    public BmrCustomStateListener(Alerter alerter, RunAsService runAsService, RecoveryInfo recoveryInfo, AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.recoveryInfo = recoveryInfo;
        this.accountInfo = accountInfo;
    }

    @Override
    public boolean report(byte[] customState) {
        // A one-element array lets the lambda record its outcome, because a lambda cannot assign a
        // local variable of the enclosing method.
        Boolean[] result = new Boolean[1];
        runAsService.runAsNoException(() -> {
            // The state is stored before the info alert is raised, so it is already kept if the
            // alert step does not complete.
            recoveryInfo.setCustomState(customState);
            alerter.l7info("physical.bmr.custom.state.received", recoveryInfo.getSessionUuid(),
                    customState != null ? HEX_DUMP_ENCODER.encode(customState) : null);
            result[0] = true;
        }, accountInfo);
        // True only if the lambda reached its last statement. When the lambda does not run to
        // completion, result[0] stays null and report returns false.
        return result[0] != null && result[0];
    }
}
