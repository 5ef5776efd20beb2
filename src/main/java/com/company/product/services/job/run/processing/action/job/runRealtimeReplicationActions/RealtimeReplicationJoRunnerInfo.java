/*
 * Holds the state of one realtime replication job object run: its worker thread, source locking
 * flag, step metadata, progress listener, run context and processing log. Lombok generates the
 * accessors, equals, hashCode and toString, and chained setters return the instance itself.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.JobObjectProcessingLogEntry;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
class RealtimeReplicationJoRunnerInfo {
    /**
     * Final, so Lombok generates only a getter for it, and the monitor stays the same for the
     * holder's whole lifetime.
     */
    private final Object sleepLock = new Object();
    private Thread thread;
    private boolean lockSourceExclusively;
    private ExecutionStepMetadata stepMetadata;

    private volatile ProgressListener currentProgressListener;
    private volatile JobObjectRunContext jobObjectRunContext;
    private List<JobObjectProcessingLogEntry> processingLogEntries = new ArrayList<>();
}
