/*
 * Sits between the child tasks of one step and the step's own listener (parent). Children report
 * per-child totals, and this class turns them into running step totals before forwarding them.
 * processChildDataCopyFinish marks a child's end and counts it, but the child's totals are added
 * to the finished sums only when the next child's first report arrives. The step is closed by
 * finishDataCopy, or by skipStepDataCopy when nothing was copied. All methods are synchronized, so
 * reports from several threads update the sums one at a time.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;

/**
 * Joins the data copies of several child tasks (for example one per savepoint) into the data copy
 * of one step. Each child reports totals from zero; this listener adds the totals of the children
 * that already finished, so the step's totals only grow. The step's data copy finishes only when
 * finishDataCopy is called. Progress goes to the listener set for the current child.
 */
public class AggregatedJobObjectRunListener extends JobObjectRunListener {

    private final Alerter alerter;
    private final JobObjectRunListener parent;
    /**
     * The upper bound on finishedChildCount; finishes beyond it are not counted.
     */
    private final int childCount;

    private int finishedChildCount;

    // totals of the finished children
    private long finishedCopied;
    private long finishedCopiedUncompressed;

    // last totals of the running child
    private long childCopied;
    private long childCopiedUncompressed;

    // the running child's plugin call has ended; its totals are kept once the next child reports
    private boolean childFinished;

    /**
     * super(parent) copies the parent's step id, progress listener and other targets, so the
     * methods not overridden here report straight to the same step.
     */
    public AggregatedJobObjectRunListener(Alerter alerter, JobObjectRunListener parent, int childCount) {
        super(parent);
        this.alerter = alerter;
        this.parent = parent;
        this.childCount = childCount;
    }

    @Override
    public synchronized void reportObjectDataCopy(DateTime now, boolean dataCopyFinished, Long totalCopied, Long totalCopiedUncompressed,
                                                  Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious, boolean incompleteSavepoint) {
        // The last report of a child comes after its finish; a report that neither finishes nor
        // closes an incomplete savepoint belongs to the next child, which counts from zero.
        if (childFinished && !dataCopyFinished && !incompleteSavepoint) {
            // Example: the first child ends at 40 and the next child reports 10. finishedCopied
            // becomes 40, childCopied becomes 10, and the parent sees 50.
            finishedCopied += childCopied;
            finishedCopiedUncompressed += childCopiedUncompressed;
            childCopied = 0;
            childCopiedUncompressed = 0;
            childFinished = false;
        }
        // A null total keeps the child's last known value instead of resetting it to zero.
        childCopied = totalCopied == null ? childCopied : totalCopied;
        // The previous totals sent on are also shifted by the finished sums, so the parent's
        // last-retry figure stays the running child's own total minus its previous total.
        childCopiedUncompressed = totalCopiedUncompressed == null ? childCopiedUncompressed : totalCopiedUncompressed;
        // The step's totals are those of all children; a finishing report only closes the child's
        // part of the data copy.
        parent.reportObjectDataCopy(now, false,
                finishedCopied + childCopied, finishedCopiedUncompressed + childCopiedUncompressed,
                finishedCopied + (totalCopiedPrevious == null ? 0L : totalCopiedPrevious),
                finishedCopiedUncompressed + (totalCopiedUncompressedPrevious == null ? 0L : totalCopiedUncompressedPrevious),
                incompleteSavepoint);
    }

    /**
     * The running child's plugin call has ended.
     */
    @Override
    public synchronized void processChildDataCopyFinish(DateTime now) {
        // The guard counts a repeated finish for the same child only once, but the parent is told
        // every time.
        if (!childFinished) {
            childFinished = true;
            finishChildTask();
        }
        parent.processChildDataCopyFinish(now);
    }

    /**
     * Counts a child as done, also one that copied nothing.
     */
    public synchronized void finishChildTask() {
        // Keeps the count at or below childCount.
        if (finishedChildCount < childCount) {
            finishedChildCount++;
        }
    }

    /**
     * Ends the data copy of the step with the totals of all children.
     */
    public synchronized void finishDataCopy() {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // Adds the running child's totals directly, because they are folded in only when a next
        // child reports. The null previous totals make the step's last-retry totals equal to the
        // whole totals.
        long copied = finishedCopied + childCopied;
        long copiedUncompressed = finishedCopiedUncompressed + childCopiedUncompressed;
        parent.reportObjectDataCopy(now, true, copied, copiedUncompressed, null, null, false);
    }

    /**
     * No child copied data, so the step has no data copy to report.
     */
    public synchronized void skipStepDataCopy() {
        // Only logs an info alert with the finished and expected child counts; nothing is sent to
        // the parent.
        alerter.l7info("services.jobrunner.jo.action.data.copy.skipped", finishedChildCount, childCount);
    }

    public synchronized int getFinishedChildCount() {
        return finishedChildCount;
    }
}
