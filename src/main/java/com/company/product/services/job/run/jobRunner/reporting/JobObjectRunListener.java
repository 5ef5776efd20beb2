/*
 * Forwards what one job object action reports to the step state listener, the step transport mode
 * listener, the run-wide JobRunStatistics, and, for used transporters, the execution step service.
 * Every call that needs a step carries this listener's executionStepId, so one instance reports
 * for one step. Only the progress listener can be replaced after construction. Subclasses reuse
 * all targets through the copy constructor and override the data copy calls.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Handed to each job object action: it takes the action's progress, state changes, data copy
 * figures, transport modes and used transporters, and passes them to the execution step and to the
 * run statistics.
 */
public class JobObjectRunListener {

    private final Long executionStepId;
    /**
     * Not final, because it is the one target that setProgressListener may replace.
     */
    private ProgressListener progressListener;
    private final StepStateListener stepStateListener;
    private final JobRunStatistics jobRunStatistics;
    private final StepTransportModeListener stepTransportModeListener;
    private final JobExecutionStepService jobExecutionStepService;

    public JobObjectRunListener(Long executionStepId, ProgressListener progressListener, StepStateListener stepStateListener,
                                JobRunStatistics jobRunStatistics, StepTransportModeListener stepTransportModeListener,
                                JobExecutionStepService jobExecutionStepService) {
        this.executionStepId = executionStepId;
        this.progressListener = progressListener;
        this.stepStateListener = stepStateListener;
        this.jobRunStatistics = jobRunStatistics;
        this.stepTransportModeListener = stepTransportModeListener;
        this.jobExecutionStepService = jobExecutionStepService;
    }

    /**
     * A copy that reports to the same step and statistics; used by listeners that wrap another.
     */
    protected JobObjectRunListener(JobObjectRunListener other) {
        // Reads the other listener's progress listener at copy time. A later setProgressListener
        // on either object does not change the other.
        this(other.executionStepId, other.getProgressListener(), other.stepStateListener, other.jobRunStatistics,
                other.stepTransportModeListener, other.jobExecutionStepService);
    }

    public Long getExecutionStepId() {
        return executionStepId;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void reportProgress(int progress) {
        // Goes through the getter, so the listener current at call time gets the value; one must
        // be set before progress is reported.
        getProgressListener().report(progress);
    }

    public void reportState(JobExecutionStep.STATE state) {
        stepStateListener.reportJobObjectState(state);
    }

    public boolean reportTransportLogicalStep(List<LogicalStepInfo> logicalStepsInfo) {
        // Returns whatever the step state listener returns for these logical steps.
        return stepStateListener.reportJobObjectLogicalStep(logicalStepsInfo);
    }

    public void reportTransportModes(Collection<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource) {
        stepTransportModeListener.reportTransportModes(transportModes, isSource);
    }

    public void reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE changeType) {
        jobRunStatistics.reportChangeApplied(changeType);
    }

    public void reportUsedTransporters(@N TransporterHost sourceTransporter, @N TransporterHost targetTransporter) {
        // Reduces each host to its id, keeping null for a missing side, and delegates to the id
        // overload.
        reportUsedTransporters(sourceTransporter == null ? null : sourceTransporter.getId(),
                targetTransporter == null ? null : targetTransporter.getId());
    }

    public void reportUsedTransporters(@N Long sourceTransporterId, @N Long targetTransporterId) {
        // The run-wide sets and the step's stored record get the same pair. The statistics skip a
        // null id on either side.
        jobRunStatistics.reportUsedTransporters(sourceTransporterId, targetTransporterId);
        jobExecutionStepService.reportUsedTransporters(executionStepId, sourceTransporterId, targetTransporterId);
    }

    /**
     * Data copy figures of the step. The totals include what earlier retries copied; the previous
     * totals are what those retries copied.
     */
    public void reportObjectDataCopy(DateTime now, boolean dataCopyFinished, Long totalCopied, Long totalCopiedUncompressed,
                                     Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious, boolean incompleteSavepoint) {
        // Reaches the step's StepRuntimeInfo through JobRunStatistics, which creates that info on
        // the step's first report.
        jobRunStatistics.reportObjectDataCopy(executionStepId, now, dataCopyFinished, totalCopied, totalCopiedUncompressed,
                totalCopiedPrevious, totalCopiedUncompressedPrevious, incompleteSavepoint);
    }

    /**
     * The running part of the data copy (one plugin call) has ended.
     */
    public void processChildDataCopyFinish(DateTime now) {
        // Closes the running part in the step's StepRuntimeInfo; a part that is not running is
        // left as it is.
        jobRunStatistics.processChildDataCopyFinish(executionStepId, now);
    }
}
