/*
 * A mutable parameter object for choosing a job object's change tracking mode: the caller fills it
 * through fluent setters and the chooser reads it through getters. The fields hold no logic and
 * have no required order, but a field left unset keeps its Java default: null for objects, false
 * for the flags and 0 for the retry count. The one exception is the error history, which is kept
 * non-null. Because every setter returns this base type, a chain that needs a subclass's own
 * setters must call those setters first, or cast.
 */
package com.company.product.services.job.run.processing.service.differential.call;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.Collections;
import java.util.List;

/**
 * What the change tracking of a job object's data copy is chosen from: the requested mode and
 * fallback, the source VM, whether the target already exists, and how the earlier attempts of
 * this run ended. Each hypervisor adds its own fields. Every setter returns this.
 */
public abstract class AbstractGetDifferentialModeRequest {

    private Job job;
    private CommonConstants.HvType hvType;
    private EventConstants.ACTIVITY activity;
    private VirtualMachine sourceVm;
    /**
     * Defaults to false, so a request built without setTargetExists is treated as having no
     * existing target.
     */
    private boolean targetExists;
    /**
     * 0 for a request built without setRetryCount; nothing here ties this count to the two
     * last-retry flags.
     */
    private int retryCount;
    /**
     * Set by the caller and kept separate from lastRetry and retryCount; no value is derived from
     * another.
     */
    private boolean nextLastRetry;
    private boolean lastRetry;
    /**
     * Never null: it starts as the shared immutable empty list, and the setter turns null back
     * into that list. Readers can iterate it without a check, but calling add on the default list
     * throws UnsupportedOperationException.
     */
    private List<ExtendedCallResult.REASON> pluginCallErrorHistory = Collections.emptyList();
    /**
     * The requested tracking settings stay null until set; this class supplies no default for
     * them.
     */
    private JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode;
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode;
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior;

    public Job getJob() {
        return job;
    }

    /**
     * Returns the base type, so in sub.setJob(j) the result no longer exposes the subclass's
     * setters unless it is cast.
     */
    public AbstractGetDifferentialModeRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public AbstractGetDifferentialModeRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public AbstractGetDifferentialModeRequest setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    public VirtualMachine getSourceVm() {
        return sourceVm;
    }

    public AbstractGetDifferentialModeRequest setSourceVm(VirtualMachine sourceVm) {
        this.sourceVm = sourceVm;
        return this;
    }

    public boolean isTargetExists() {
        return targetExists;
    }

    public AbstractGetDifferentialModeRequest setTargetExists(boolean targetExists) {
        this.targetExists = targetExists;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public AbstractGetDifferentialModeRequest setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    /**
     * Whether the next attempt is the last retry.
     */
    public boolean getNextLastRetry() {
        return nextLastRetry;
    }

    public AbstractGetDifferentialModeRequest setNextLastRetry(boolean nextLastRetry) {
        this.nextLastRetry = nextLastRetry;
        return this;
    }

    /**
     * Whether this attempt is the last retry.
     */
    public boolean getLastRetry() {
        return lastRetry;
    }

    public AbstractGetDifferentialModeRequest setLastRetry(boolean lastRetry) {
        this.lastRetry = lastRetry;
        return this;
    }

    /**
     * Why the plugin calls of the earlier attempts failed, the latest last.
     */
    public List<ExtendedCallResult.REASON> getPluginCallErrorHistory() {
        return pluginCallErrorHistory;
    }

    public AbstractGetDifferentialModeRequest setPluginCallErrorHistory(List<ExtendedCallResult.REASON> pluginCallErrorHistory) {
        // Keeps the caller's list itself, not a copy, so later changes the caller makes to that
        // list show up here.
        this.pluginCallErrorHistory = pluginCallErrorHistory == null ? Collections.emptyList() : pluginCallErrorHistory;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_MODE getRequestedMode() {
        return requestedMode;
    }

    public AbstractGetDifferentialModeRequest setRequestedMode(JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode) {
        this.requestedMode = requestedMode;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE getRequestedFallbackMode() {
        return requestedFallbackMode;
    }

    public AbstractGetDifferentialModeRequest setRequestedFallbackMode(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode) {
        this.requestedFallbackMode = requestedFallbackMode;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR getRequestedFallbackBehavior() {
        return requestedFallbackBehavior;
    }

    public AbstractGetDifferentialModeRequest setRequestedFallbackBehavior(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior) {
        this.requestedFallbackBehavior = requestedFallbackBehavior;
        return this;
    }

    @Override
    public String toString() {
        // getClass() prints the concrete subclass name. The VM is shown by name only, or null when
        // unset. Job, activity, nextLastRetry and the requested modes are left out, e.g.
        // "XRequest{hvType=..., sourceVm=vm1, targetExists=false, retryCount=2, lastRetry=true,
        // errors=[]}".
        return getClass().getSimpleName() + "{hvType=" + hvType + ", sourceVm=" + (sourceVm == null ? null : sourceVm.getName())
                + ", targetExists=" + targetExists + ", retryCount=" + retryCount + ", lastRetry=" + lastRetry
                + ", errors=" + pluginCallErrorHistory + "}";
    }
}
