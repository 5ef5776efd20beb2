/*
 * Carries what a single plugin data copy needs and is built by chaining setters, each returning
 * the same instance. The context is optional, and getParentContext follows it to the job run's
 * context, returning null instead of failing when it is absent.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.call;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;

/**
 * One data copy call to a plugin: the source it copies, the plugin's job request, the plugin job
 * service that runs it, and the job object's run context (none outside a job run). Every setter
 * returns this.
 */
public class RunDataCopyRequest {

    private SourceObjectInfo srcInfo;
    private ExecuteJobRequest pluginRequest;
    private JobService pluginJobService;
    /**
     * May be null, so every reader must check it the way getParentContext does.
     */
    private JobObjectRunContext context;

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public RunDataCopyRequest setSrcInfo(SourceObjectInfo srcInfo) {
        this.srcInfo = srcInfo;
        return this;
    }

    public ExecuteJobRequest getPluginRequest() {
        return pluginRequest;
    }

    public RunDataCopyRequest setPluginRequest(ExecuteJobRequest pluginRequest) {
        this.pluginRequest = pluginRequest;
        return this;
    }

    public JobService getPluginJobService() {
        return pluginJobService;
    }

    public RunDataCopyRequest setPluginJobService(JobService pluginJobService) {
        this.pluginJobService = pluginJobService;
        return this;
    }

    @N
    public JobObjectRunContext getContext() {
        return context;
    }

    public RunDataCopyRequest setContext(@N JobObjectRunContext context) {
        this.context = context;
        return this;
    }

    /**
     * The context of the whole job run; null outside a job run.
     */
    @N
    public JobRunContext getParentContext() {
        // Derived from the current context on each call, so setting a new context changes what
        // this returns.
        return context == null ? null : context.getParentContext();
    }

    @Override
    public String toString() {
        // Only the source info and the plugin request are printed; the plugin job service and the
        // context stay out of the text.
        return "RunDataCopyRequest{srcInfo=" + srcInfo + ", pluginRequest=" + pluginRequest + "}";
    }
}
