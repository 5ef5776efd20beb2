/*
 * Accumulates one step's data copy reports. reportDataCopy opens a part on a non-finishing report
 * while no part is running, and records totals and times. finishChild closes the part and adds its
 * length to the finished duration. The getters derive the time spent copying and the average speed
 * from these fields. JobRunStatistics creates these objects and calls the package-private
 * mutators; every method that touches a mutable field is synchronized on this instance.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import org.joda.time.DateTime;

/**
 * Live data copy figures of one execution step. A step may copy data in several parts (children),
 * for example one per savepoint; each part runs from its first data copy report to its finish.
 * Totals are those reported last, which already include earlier retries; the last-retry totals
 * count only the current attempt.
 */
public class StepRuntimeInfo {

    /**
     * Fixed at creation, so its getter needs no lock.
     */
    private final Long jobExecutionStepId;

    private long totalDataCopied;
    private long totalDataCopiedUncompressed;
    /**
     * The total minus what earlier retries copied, taken from the latest report that had a
     * non-null total.
     */
    private long totalDataCopiedLastRetry;
    private long totalDataCopiedUncompressedLastRetry;

    /**
     * Set by the very first report and never moved afterwards, even across parts.
     */
    private DateTime dataCopyStartTime;
    /**
     * Moved by every report and every finishChild call, so it marks the step's last activity.
     */
    private DateTime lastReportTime;
    private DateTime childDataCopyStartTime;
    /**
     * Null while a part runs, and set when the part ends.
     */
    private DateTime childDataCopyEndTime;

    /**
     * Milliseconds spent in data copy parts that have finished.
     */
    private long finishedChildrenDurationMs;

    private boolean inDataCopy;
    /**
     * True only when the latest report was a finishing one; any later non-finishing report clears
     * it.
     */
    private boolean dataCopyFinished;
    private boolean incompleteSavepoint;

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private Long bandwidthLimit;

    public StepRuntimeInfo(Long jobExecutionStepId) {
        this.jobExecutionStepId = jobExecutionStepId;
    }

    /**
     * Records one data copy report. The first report after a finished part (or the first report at
     * all) starts a new part, unless it is itself the finishing report.
     */
    synchronized void reportDataCopy(DateTime now, boolean finished, Long totalCopied, Long totalCopiedUncompressed,
                                     Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious, boolean incompleteSavepoint) {
        // A finishing report never opens a part, because the part would close at once with no
        // length.
        if (!inDataCopy && !finished) {
            inDataCopy = true;
            childDataCopyStartTime = now;
            childDataCopyEndTime = null;
        }
        // A finishing first report also sets this, so a step can count as started without any part
        // having run.
        if (dataCopyStartTime == null) {
            dataCopyStartTime = now;
        }
        if (totalCopied != null) {
            totalDataCopied = totalCopied;
            // Example: a total of 500 with a previous total of 200 gives a last-retry total of
            // 300. A null previous total means all 500 come from this attempt.
            totalDataCopiedLastRetry = totalCopied - (totalCopiedPrevious == null ? 0L : totalCopiedPrevious);
        }
        if (totalCopiedUncompressed != null) {
            totalDataCopiedUncompressed = totalCopiedUncompressed;
            totalDataCopiedUncompressedLastRetry = totalCopiedUncompressed
                    - (totalCopiedUncompressedPrevious == null ? 0L : totalCopiedUncompressedPrevious);
        }
        lastReportTime = now;
        // Overwritten by every report, so it reflects only the latest one.
        this.incompleteSavepoint = incompleteSavepoint;
        if (finished) {
            // Closes the running part before marking the copy finished. If no part was running,
            // only lastReportTime moves.
            finishChild(now);
            dataCopyFinished = true;
        } else {
            dataCopyFinished = false;
        }
    }

    /**
     * Ends the current data copy part; a part that is not running is left as it is.
     */
    synchronized void finishChild(DateTime now) {
        if (inDataCopy) {
            inDataCopy = false;
            childDataCopyEndTime = now;
            // An end earlier than the start adds nothing, so the finished duration never
            // decreases.
            if (childDataCopyStartTime != null && !now.isBefore(childDataCopyStartTime)) {
                finishedChildrenDurationMs += now.getMillis() - childDataCopyStartTime.getMillis();
            }
        }
        // Updated even when no part was running.
        lastReportTime = now;
    }

    public Long getJobExecutionStepId() {
        return jobExecutionStepId;
    }

    public synchronized long getTotalDataCopied() {
        return totalDataCopied;
    }

    public synchronized long getTotalDataCopiedUncompressed() {
        return totalDataCopiedUncompressed;
    }

    public synchronized long getTotalDataCopiedLastRetry() {
        return totalDataCopiedLastRetry;
    }

    public synchronized long getTotalDataCopiedUncompressedLastRetry() {
        return totalDataCopiedUncompressedLastRetry;
    }

    public synchronized DateTime getDataCopyStartTime() {
        return dataCopyStartTime;
    }

    public synchronized DateTime getLastReportTime() {
        return lastReportTime;
    }

    public synchronized DateTime getChildDataCopyStartTime() {
        return childDataCopyStartTime;
    }

    public synchronized DateTime getChildDataCopyEndTime() {
        return childDataCopyEndTime;
    }

    public synchronized boolean isInDataCopy() {
        return inDataCopy;
    }

    public synchronized boolean isDataCopyStarted() {
        return dataCopyStartTime != null;
    }

    public synchronized boolean isDataCopyFinished() {
        return dataCopyFinished;
    }

    public synchronized boolean isIncompleteSavepoint() {
        return incompleteSavepoint;
    }

    /**
     * Milliseconds spent copying data: the finished parts plus the running part up to its last
     * report.
     */
    public synchronized long getCurrentDataCopyDuration() {
        long duration = finishedChildrenDurationMs;
        // Example: finished parts total 3000 ms, and the current part started at t and last
        // reported at t + 2000 ms, giving 5000 ms. Time after the last report is not counted.
        if (inDataCopy && childDataCopyStartTime != null && lastReportTime != null
                && !lastReportTime.isBefore(childDataCopyStartTime)) {
            duration += lastReportTime.getMillis() - childDataCopyStartTime.getMillis();
        }
        return duration;
    }

    /**
     * Bytes per second over the time spent copying; 0 before a whole millisecond was measured.
     */
    public synchronized long getCurrentSpeed() {
        long duration = getCurrentDataCopyDuration();
        // Divides the overall total, which includes earlier retries, by this step's copy time:
        // 6,000,000 bytes in 3000 ms gives 2,000,000 bytes per second.
        return duration <= 0 ? 0L : totalDataCopied * 1000L / duration;
    }

    public synchronized Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public synchronized StepRuntimeInfo setBandwidthLimit(Long bandwidthLimit) {
        // Returns this so calls can be chained.
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }
}
