/*
 * Runs as a daemon thread that sleeps for the interval, reports the calculator's current average
 * to the listener, and repeats. Interrupting it ends the loop and triggers one last report.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.progress.ProgressListener;

/**
 * Pushes the site recovery job's progress to its listener at a set interval, under the job's
 * account, until it is interrupted.
 */
public class ProgressUpdater extends Thread {

    private final ProgressCalculator progressCalculator;
    private final ProgressListener progressListener;
    private final RunAsService runAsService;
    private final AccountInfo accountInfo;

    /**
     * Volatile, so a value set from another thread is seen by the loop. It must not be negative,
     * since Thread.sleep throws IllegalArgumentException for a negative time.
     */
    private volatile int updateInterval;

    public ProgressUpdater(ProgressCalculator progressCalculator, ProgressListener progressListener, int updateInterval,
                           RunAsService runAsService, AccountInfo accountInfo) {
        this.progressCalculator = progressCalculator;
        this.progressListener = progressListener;
        this.updateInterval = updateInterval;
        this.runAsService = runAsService;
        this.accountInfo = accountInfo;
        setName("SiteRecoveryProgressUpdater");
        setDaemon(true);
    }

    /**
     * Milliseconds between two pushes; taken from the next wait on.
     */
    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                // An interrupt during the sleep lands here and clears the interrupt flag, so the
                // loop is left by break. An interrupt that arrives outside the sleep and stays set
                // is seen by isInterrupted at the next check.
                Thread.sleep(updateInterval);
            } catch (InterruptedException e) {
                break;
            }
            runAsService.runAsNoException(() -> progressListener.report(progressCalculator.getProgress()), accountInfo);
        }
        // the last state is pushed once more, so the final progress of the actions is not lost
        runAsService.runAsNoException(() -> progressListener.report(progressCalculator.getProgress()), accountInfo);
    }
}
