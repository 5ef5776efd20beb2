/*
 * An immutable snapshot of a data copy at one moment, used by JobRunStatistics for both the live
 * samples and the final summary. compareTo looks only at reportTime, so two samples taken at the
 * same instant compare equal even when their totals differ.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import org.joda.time.DateTime;

/**
 * One sample of a job's data copy: the totals copied so far and the average speed in bytes per
 * second. Samples order by their report time.
 */
public class JobDataCopyReport implements Comparable<JobDataCopyReport> {

    private final DateTime reportTime;
    private final long totalDataCopied;
    private final long totalDataCopiedUncompressed;
    private final long averageSpeed;

    public JobDataCopyReport(DateTime reportTime, long totalDataCopied, long totalDataCopiedUncompressed, long averageSpeed) {
        this.reportTime = reportTime;
        this.totalDataCopied = totalDataCopied;
        this.totalDataCopiedUncompressed = totalDataCopiedUncompressed;
        this.averageSpeed = averageSpeed;
    }

    public DateTime getReportTime() {
        return reportTime;
    }

    public long getTotalDataCopied() {
        return totalDataCopied;
    }

    public long getTotalDataCopiedUncompressed() {
        return totalDataCopiedUncompressed;
    }

    public long getAverageSpeed() {
        return averageSpeed;
    }

    @Override
    public int compareTo(JobDataCopyReport other) {
        // Both report times must be non-null for this comparison.
        return reportTime.compareTo(other.reportTime);
    }

    @Override
    public String toString() {
        // Lists all four fields, for use in logs.
        return "JobDataCopyReport{reportTime=" + reportTime + ", totalDataCopied=" + totalDataCopied
                + ", totalDataCopiedUncompressed=" + totalDataCopiedUncompressed + ", averageSpeed=" + averageSpeed + "}";
    }
}
