/*
 * Once started, sends the latest percent to the lease with httpNfcLeaseProgress every
 * updateInterval milliseconds; the uploading thread calls setPercent and ends the updater by
 * interrupting it.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy.util;

import com.vmware.vim25.mo.HttpNfcLease;

/**
 * Reports the upload progress of an import to its lease at a fixed interval while the disks are
 * uploaded, so that the host does not let the lease time out. Runs until it is interrupted.
 */
public class LeaseProgressUpdater extends Thread {

    private final HttpNfcLease httpNfcLease;
    private final int updateInterval;
    /**
     * Volatile because setPercent writes it from another thread while run reads it; it starts at
     * 0.
     */
    private volatile int percent;

    public LeaseProgressUpdater(HttpNfcLease httpNfcLease, int updateInterval) {
        super("LeaseProgressUpdater");
        setDaemon(true);
        this.httpNfcLease = httpNfcLease;
        this.updateInterval = updateInterval;
    }

    public void setPercent(int percent) {
        // Clamped into 0..100, so 130 is sent as 100 and -5 is sent as 0.
        this.percent = Math.max(0, Math.min(100, percent));
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                httpNfcLease.httpNfcLeaseProgress(percent);
                Thread.sleep(updateInterval);
            } catch (InterruptedException e) {
                // Thread.sleep clears the interrupt flag when it throws, so the loop test would
                // not end the thread; returning here does.
                return;
            } catch (Exception e) {
                // the lease is gone (completed, aborted or timed out); nothing more to report
                return;
            }
        }
    }
}
