/*
 * Runs a data copy job through a plugin's job service for a site recovery object, maps the
 * plugin's outcome into data copy and action item responses, and later closes the plugin job. The
 * last call request is kept in a field so post-run can close that job with the same listeners.
 * Volatile objects that the plugin listener still reports as active after each call build up in a
 * list, and post-run hands them to the volatile object service to be marked obsolete. The expected
 * order is one or more copy calls, then post-run; closing clears the remembered request, so a
 * second close does nothing.
 */
package com.company.product.services.job.run.processing.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.SavepointCorruptionHandlingService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses drive the copy call and use these helpers to map its result; post-run always ends
 * with a close of the last plugin job.
 */
public abstract class AbstractDataCopy extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun,
        SupportsPostSiteRecoveryActionItemRun
{

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    protected RunAsService runAsService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    protected PluginService pluginService;

    @Autowired
    protected SavepointCorruptionHandlingService savepointCorruptionHandlingService;

    @Autowired
    protected DataCopyProcessingService dataCopyProcessingService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;

    /**
     * Set just before the plugin is executed, so the job can be closed even if execute throws;
     * cleared only after a successful close.
     */
    protected RunDataCopyRequest runDataCopyRequest;

    /**
     * Accumulates over every copy call on this instance and is replaced by an empty list only
     * after the objects were successfully marked obsolete.
     */
    protected List<ReportObjectCreatedRequest> nonRemovedVolatileObjects = new ArrayList<>();

    @Override
    public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request)
    {
        // A close failure becomes a failed response with its exception rather than an exception
        // thrown to the caller.
        try
        {
            closeLastPluginCall(getDataCopySourceObject(request), request.getActionItemContext());
            return RunSiteRecoveryActionItemResponse.succeeded();
        }
        catch (JobRunnerException ex)
        {
            alerter.error(ex);
            return RunSiteRecoveryActionItemResponse.failed(ex);
        }
        finally
        {
            // Runs whether or not the close succeeded, so leftover volatile objects are always
            // offered for marking.
            if (!nonRemovedVolatileObjects.isEmpty())
            {
                try
                {
                    MarkObsoleteRequest markRequest =
                            new MarkObsoleteRequest().setObjects(nonRemovedVolatileObjects);

                    volatileObjectService.markObsolete(markRequest);

                    // no errors, allow GC to do its job
                    nonRemovedVolatileObjects = Collections.emptyList();
                }
                catch (Throwable t)
                {
                    // On error the list is kept, so a later post-run can try to mark the same
                    // objects again.
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Hook for subclasses that copy data for a different object than the site recovery object.
     */
    protected SourceObject getDataCopySourceObject(RunSiteRecoveryActionItemRequest request)
    {
        return request.getSiteRecoveryObject();
    }

    protected RunDataCopyResponse runDataCopyCall(RunDataCopyRequest request)
    {
        // Stays null if an error happens before the listener is read, in which case the finally
        // block adds nothing.
        JobVolatileObjectListener volatileListener = null;

        try
        {
            JobService pluginJobService = request.getPluginJobService();
            ExecuteJobRequest pluginRequest = request.getPluginRequest();

            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.start", pluginRequest.getJob().toString());

            DateTime start = DatetimeUtils.getCurrentDatetime();
            ExtendedCallResult pluginResponse;

            /*
             * call plugin
             */

            runDataCopyRequest = request;
            // Read before execute so its active objects are still collected when execute throws.
            volatileListener = request.getPluginRequest().getJobVolatileObjectListener();

            // The result may be null; logging and response building both handle that case.
            pluginResponse = pluginJobService.execute(pluginRequest);

            // Wall-clock time of the execute call alone; for example a start at 1000 ms and an end
            // at 4500 ms give 3500.
            long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis();
            // Stands in for each log field that is missing because the response or its reason info
            // is null.
            final String NA = Lang.get("common.na");

            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.finish",
                    pluginResponse == null ? NA : pluginResponse.getResult(),
                    pluginResponse == null ? NA : pluginResponse.canRetry(),
                    pluginResponse == null || pluginResponse.getReasonInfo() == null ? NA : pluginResponse.getReasonInfo().getReason(),
                    pluginResponse == null || pluginResponse.getReasonInfo() == null ? NA : Utils.getDescription(pluginResponse.getReasonInfo().getException()),
                    RenderingUtils.prettyMilliseconds(durationMs));

            // store job progress
            JobStateInfo lastReport = pluginRequest.getJobProgressListener().getLastReport();

            // The progress listener's last report is attached to the response so callers see the
            // plugin's final job state.
            return createPluginCallResponse(pluginResponse, durationMs, lastReport);
        }
        catch (Throwable t)
        {
            alerter.error(t);
            // Thrown errors, including an unsupported result type from the response builder, give
            // a non-retryable failure, unlike a null plugin response, which is retryable.
            return RunDataCopyResponse.failed(false).setReason(t);
        }
        finally {
            if (volatileListener != null) {
                // Collected after both success and failure, so objects the plugin left behind are
                // never dropped between calls.
                nonRemovedVolatileObjects.addAll(((AbstractJobVolatileObjectListener) volatileListener)
                        .getActiveObjects());
            }
        }
    }

    private RunDataCopyResponse createPluginCallResponse(
            ExtendedCallResult pluginResponse, long durationMs, JobStateInfo lastReport
    )
    {
        RunDataCopyResponse response;
        if (pluginResponse == null)
        {
            // A null plugin response is treated as a retryable failure.
            response = RunDataCopyResponse.failed(true).setReason(
                    Lang.get("services.jobrunner.jo.action.vm.processing.call.failed.empty"));
        }
        else
        {
            ExtendedCallResult.ReasonInfo reasonInfo = pluginResponse.getReasonInfo();

            switch (pluginResponse.getResult())
            {
                case OK:
                    response = RunDataCopyResponse.succeeded();
                    break;
                case FAILED:
                    // The exception's description is preferred over the reason name; with neither
                    // present the reason stays empty.
                    String reason = "";
                    if (reasonInfo != null)
                    {
                        if (reasonInfo.getException() != null)
                        {
                            reason = Utils.getDescription(reasonInfo.getException());
                        }
                        else if (reasonInfo.getReason() != null)
                        {
                            reason = reasonInfo.getReason().name();
                        }
                    }

                    response = RunDataCopyResponse.failed(pluginResponse.canRetry()).setReason(reason);
                    break;
                case STOPPED:
                    response = RunDataCopyResponse.stopped(pluginResponse.canRetry());
                    break;
                default:
                    // Any other result is caught by the copy call and becomes a non-retryable
                    // failure.
                    throw new FeatureNotSupportedException("plugin response type is not supported");
            }

            // The plugin reason is attached for every handled result, not only for failures.
            if (reasonInfo != null)
            {
                response.setPluginReason(reasonInfo.getReason());
            }
        }

        // Job state and duration are set on every response, including the one built for a null
        // plugin result.
        response
                .setLastPluginJobState(lastReport)
                .setDurationMs(durationMs);

        return response;
    }

    protected Job getLastPluginJob()
    {
        // Returns null when no call is pending, either before the first call or after a successful
        // close.
        if (runDataCopyRequest != null && runDataCopyRequest.getPluginRequest() != null)
        {
            return runDataCopyRequest.getPluginRequest().getJob();
        }
        return null;
    }

    protected void closeLastPluginCall(
            SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext
    ) throws JobRunnerException
    {
        // Nothing to close if no call was made or the last one is already closed.
        if (runDataCopyRequest == null)
        {
            return;
        }

        try
        {
            JobService pluginJobService = runDataCopyRequest.getPluginJobService();
            ExecuteJobRequest pluginRequest = runDataCopyRequest.getPluginRequest();

            Job pluginJob = pluginRequest.getJob();
            // Stateful jobs receive the object's current custom state before closing, taken from
            // the reattached object.
            if (pluginJob instanceof StatefulJob)
            {
                sourceObject = gr.reattach(sourceObject);
                ((StatefulJob) pluginJob).setCustomState(sourceObject.getCustomState());
            }

            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing", pluginJob.toString());

            // The close reuses the listeners of the execute request, so the plugin reports to the
            // same state, stop, volatile object and event listeners.
            CloseJobRequest closeJobRequest = new CloseJobRequest()
                    .setJob(pluginJob)
                    .setCustomStateListener(pluginRequest.getCustomStateListener())
                    .setStopListener(pluginRequest.getJobStopListener())
                    .setJobVolatileObjectListener(pluginRequest.getJobVolatileObjectListener())
                    .setJobEventListener(pluginRequest.getJobEventListener());

            pluginJobService.close(closeJobRequest);

            // Cleared only after the close returns; if it throws, the request stays set and a
            // later close tries again.
            this.runDataCopyRequest = null;

            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing.done");
        }
        catch (Throwable t)
        {
            // Every error, checked or not, reaches the caller as a job runner exception.
            throw new JobRunnerException(t);
        }
    }


    /**
     * Subclasses should override this if data copy operation has its own possible response results.
     */
    protected RunSiteRecoveryActionItemResponse createResponse(RunDataCopyResponse original)
    {
        // Both SKIPPED and SKIP_RUN map to a skipped response; the retry flag is carried over only
        // for failed and stopped results.
        RunSiteRecoveryActionItemResponse response;
        switch (original.getResult())
        {
            case OK:
                response = RunSiteRecoveryActionItemResponse.succeeded();
                break;
            case FAILED:
                response = RunSiteRecoveryActionItemResponse.failed()
                        .setReason(original.getReason())
                        .setCanRetry(original.getRetry());
                break;
            case SKIPPED:
                response = RunSiteRecoveryActionItemResponse.skipped();
                break;
            case STOPPED:
                response = RunSiteRecoveryActionItemResponse.stopped()
                        .setCanRetry(original.getRetry());
                break;
            case SKIP_RUN:
                response = RunSiteRecoveryActionItemResponse.skipped();
                break;
            default:
                throw new FeatureNotSupportedException("unsupported response type: " +
                        original.getResult());
        }

        return response;
    }

    /**
     * In some cases, the failure reason from the last call for current VM is needed.
     */
    protected ExtendedCallResult.REASON getLastFailureReason(
            JobObjectRunContext jobObjectRunContext
    )
    {
        DataCopyExternalState state = jobObjectRunContext.getActionState(DataCopyExternalState.class);

        // With no external state the answer is NONE; otherwise it is the last entry of the plugin
        // failure reason history.
        return state == null ? ExtendedCallResult.REASON.NONE :
                state.getPluginFailureReasonHistory().get(state.getPluginFailureReasonHistory().size() - 1);
    }

    protected ExtendedCallResult.REASON getLastFailureReason(
            RunSiteRecoveryActionItemContext actionItemContext
    )
    {
        DataCopyExternalState state = actionItemContext.getActionState(DataCopyExternalState.class);

        // Same rule as the overload above, but the state is read from the action item context.
        return state == null ? ExtendedCallResult.REASON.NONE :
                state.getPluginFailureReasonHistory().get(state.getPluginFailureReasonHistory().size() - 1);
    }

    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType)
    {
        // Delegates to the event rendering service for the activity and hypervisor type.
        return eventRenderingService.describe(activity, hvType);
    }

    public <T extends BasicEvent & JobAware> void alarm(T event)
    {
        // Every event raised here is recorded under the job execution source.
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }
}
