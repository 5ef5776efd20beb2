/*
 * Holds the settings and live state of one job object's run on a worker thread, with chainable
 * setters that return the same instance. Retry settings, exclusive source locking, swap and
 * unused-block skipping, and data-copy flags are set up front and read later by the runner. The
 * current action, progress listener and object run context are volatile because another thread can
 * read them while the run moves through its steps. Processing log entries build up in a plain list
 * that callers get back as the live list.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;

import java.util.ArrayList;
import java.util.List;

class JoRunnerInfo {
    /**
     * A per-instance monitor exposed through its getter, so code that sleeps between retries and
     * code that wakes it synchronize on the same object.
     */
    private final Object sleepLock = new Object();
    private Thread thread;
    private int maxRetryCount;
    private int retryIntervalMinutes;
    private boolean retryCriticalErrors;
    private boolean lockSourceExclusively;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    private boolean hasDataCopy;


    private ExecutionStepMetadata stepMetadata;
    /**
     * Fixed defaults with no setters, so every instance reports 3 retries and an interval of 10000
     * for federated repositories.
     */
    private int maxRetryCountForFederatedRepository = 3;
    private int retryIntervalForFederatedRepository = 10000;


    /**
     * Volatile so a thread that reads the current step sees the latest value set by the runner
     * thread without locking.
     */
    private volatile JobObjectAction currentAction;
    private volatile ProgressListener currentProgressListener;
    private volatile JobObjectRunContext jobObjectRunContext;
    /**
     * An unsynchronized ArrayList, so adding entries from several threads at once needs outside
     * coordination.
     */
    private List<JobObjectProcessingLogEntry> processingLogEntries = new ArrayList<>();

    public JoRunnerInfo() {
    }

    /**
     * Appends in call order and keeps duplicates.
     */
    public void reportProcessingLogEntry(JobObjectProcessingLogEntry statistics) {
        processingLogEntries.add(statistics);
    }

    /**
     * Returns the backing list itself, so changes made by the caller change this holder too.
     */
    public List<JobObjectProcessingLogEntry> getProcessingLogEntries() {
        return processingLogEntries;
    }

    public ProgressListener getCurrentProgressListener() {
        return currentProgressListener;
    }

    public JoRunnerInfo setCurrentProgressListener(ProgressListener currentProgressListener) {
        this.currentProgressListener = currentProgressListener;
        return this;
    }

    public JobObjectAction getCurrentAction() {
        return currentAction;
    }

    public JoRunnerInfo setCurrentAction(JobObjectAction currentAction) {
        this.currentAction = currentAction;
        return this;
    }

    public ExecutionStepMetadata getStepMetadata() {
        return stepMetadata;
    }

    public JoRunnerInfo setStepMetadata(ExecutionStepMetadata stepMetadata) {
        this.stepMetadata = stepMetadata;
        return this;
    }

    public Thread getThread() {
        return thread;
    }

    public JoRunnerInfo setThread(Thread thread) {
        this.thread = thread;
        return this;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public JoRunnerInfo setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
        return this;
    }

    public int getRetryIntervalMinutes() {
        return retryIntervalMinutes;
    }

    public JoRunnerInfo setRetryIntervalMinutes(int retryIntervalMinutes) {
        this.retryIntervalMinutes = retryIntervalMinutes;
        return this;
    }

    public boolean isRetryCriticalErrors() {
        return retryCriticalErrors;
    }

    public JoRunnerInfo setRetryCriticalErrors(boolean retryCriticalErrors) {
        this.retryCriticalErrors = retryCriticalErrors;
        return this;
    }

    public boolean isLockSourceExclusively() {
        return lockSourceExclusively;
    }

    public JoRunnerInfo setLockSourceExclusively(boolean lockSourceExclusively) {
        this.lockSourceExclusively = lockSourceExclusively;
        return this;
    }

    public JoRunnerInfo setJobObjectRunContext(JobObjectRunContext jobObjectRunContext) {
        this.jobObjectRunContext = jobObjectRunContext;
        return this;
    }

    public JobObjectRunContext getJobObjectRunContext() {
        return jobObjectRunContext;
    }

    public boolean isSkipSwap() {
        return skipSwap;
    }

    public JoRunnerInfo setSkipSwap(boolean skipSwap) {
        this.skipSwap = skipSwap;
        return this;
    }

    public boolean isSkipUnusedBlocks() {
        return skipUnusedBlocks;
    }

    public JoRunnerInfo setSkipUnusedBlocks(boolean skipUnusedBlocks) {
        this.skipUnusedBlocks = skipUnusedBlocks;
        return this;
    }

    public Object getSleepLock() {
        return sleepLock;
    }

    public boolean isHasDataCopy() {
        return hasDataCopy;
    }

    public JoRunnerInfo setHasDataCopy(boolean hasDataCopy) {
        this.hasDataCopy = hasDataCopy;
        return this;
    }

    public int getMaxRetryCountForFederatedRepository() {
        return maxRetryCountForFederatedRepository;
    }

    public int getRetryIntervalForFederatedRepository() {
        return retryIntervalForFederatedRepository;
    }
}
