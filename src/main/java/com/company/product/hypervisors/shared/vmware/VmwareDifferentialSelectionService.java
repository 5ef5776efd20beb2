/*
 * Decides how a VMware job tracks changed data. Its response holds the tracking mode, the fallback
 * action for later runs and a flag that stops retries after the plugin run. The method first
 * downgrades the requested mode to what is licensed. It then checks whether the source VM can use
 * CBT, which may trigger an alarm, a notification or a failed response. Last, for hypervisor-based
 * modes, it maps the requested fallback mode and behavior, the retry position and the plugin error
 * history to an action. It is stateless; alerter, licensingService and the alarm and notification
 * helpers come from AbstractDifferentialSelectionService.
 */
package com.company.product.hypervisors.shared.vmware;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError125;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError25;
import com.company.product.services.job.run.processing.service.differential.AbstractDifferentialSelectionService;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Example: HYPERVISOR requested with both licenses on a free ESXi host and fallback PROPRIETARY
 * gives PROPRIETARY plus a notification, and the fallback action stays FAIL.
 */
@Service
public class VmwareDifferentialSelectionService extends AbstractDifferentialSelectionService {

    /**
     * Resolves the tracking mode in three stages: licensing, then source VM capability, then the
     * fallback action for later retries.
     */
    @Override
    public GetDifferentialModeResponse getDifferentialMode(AbstractGetDifferentialModeRequest r) {

        // Only VMware requests are accepted; any other request type fails this cast with
        // ClassCastException.
        VmwareGetDifferentialModeRequest request = (VmwareGetDifferentialModeRequest) r;

        // Job, activity and hypervisor type are used only to describe the alarm or notification
        // raised when CBT is missing.
        Job job = request.getJob();
        EventConstants.ACTIVITY activity = request.getActivity();
        CommonConstants.HvType hvType = request.getHvType();

        JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = request.getRequestedMode();
        JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = request.getRequestedFallbackMode();
        JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = request
                .getRequestedFallbackBehavior();

        // Cast before any check, so a source VM that is not a VMware VirtualMachine fails even for
        // mode NONE.
        VirtualMachine sourceVm = (VirtualMachine) request.getSourceVm();

        // Logs the raw request first, so the selected mode can be compared with it later in the
        // log.
        alerter.l7info("vmware.services.jobrunner.so.action.diff.requested",
                requestedMode, requestedFallbackMode, requestedFallbackBehavior, request.toString());

        // NONE returns before licensing is checked, so no fallback settings apply.
        if (JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE.equals(requestedMode)) {
            alerter.l7info("vmware.services.jobrunner.so.action.diff.selected",
                    JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE);
            return GetDifferentialModeResponse.none();
        }

        // Two separate licenses: one for hypervisor CBT, one for the product's own differential
        // transfer.
        boolean isHypervisorLicensed = licensingService
                .canDo(LicensingConstants.PROPERTY.JOB_USE_CBT, true);
        boolean isProprietaryLicensed = licensingService
                .canDo(LicensingConstants.PROPERTY.JOB_USE_DIFFERENTIAL_DATA_TRANSFER, true);

        // Assigned in every branch of the switch below, or the method throws.
        JobConstants.DIFF_TRACKING_MODE finalMode;
        // Each requested mode is downgraded to what is licensed, e.g. DOUBLE_CHECK with only the
        // proprietary license becomes PROPRIETARY, and with neither license becomes NONE.
        switch (requestedMode) {
            case HYPERVISOR:
                if (isHypervisorLicensed) {
                    finalMode = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR;
                } else {
                    alerter.l7info("vmware.services.jobrunner.so.action.diff.no.hypervisor");
                    finalMode = isProprietaryLicensed ? JobConstants.DIFF_TRACKING_MODE.PROPRIETARY : JobConstants.DIFF_TRACKING_MODE.NONE;
                }
                break;
            case DOUBLE_CHECK:
                if (isHypervisorLicensed && isProprietaryLicensed) {
                    finalMode = JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK;
                } else {
                    alerter.l7info("vmware.services.jobrunner.so.action.diff.no.double.checked");
                    finalMode = isHypervisorLicensed ? JobConstants.DIFF_TRACKING_MODE.HYPERVISOR :
                            (isProprietaryLicensed ? JobConstants.DIFF_TRACKING_MODE.PROPRIETARY : JobConstants.DIFF_TRACKING_MODE.NONE);
                }
                break;
            case PROPRIETARY:
                if (isProprietaryLicensed) {
                    finalMode = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
                } else {
                    alerter.l7info("vmware.services.jobrunner.so.action.diff.no.proprietary");
                    finalMode = JobConstants.DIFF_TRACKING_MODE.NONE;
                }
                break;
            default:
                throw new FeatureNotSupportedException("unknown diff tracking mode selected");
        }

        // fallback if we do have a mode
        if (!JobConstants.DIFF_TRACKING_MODE.NONE.equals(finalMode)) {
            // Hypervisor-based modes need CBT on the source VM, which a free ESXi host does not
            // offer; without it the requested fallback mode decides.
            if ((JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK.equals(finalMode)
                    || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(finalMode)) &&
                    (request.isFreeEsx() || !sourceVm.supportsCbt())) {
                alerter.l7info("vmware.services.jobrunner.so.action.diff.not.supported");

                // Only NONE, RESET_HYPERVISOR and PROPRIETARY change the outcome here; with any
                // other fallback mode the licensed mode is kept.
                switch (requestedFallbackMode) {
                    // With no fallback wanted, raise an alarm and fail the call instead of running
                    // without tracking.
                    case NONE:
                        alarm(new EventError125(job, sourceVm,
                                Lang.get("notification.hint.vmware.cbt"), // cause
                                describe(activity, hvType // causedPlace
                                )));

                        // Fails the whole call, so nothing below runs and no tracking mode is
                        // returned.
                        return (GetDifferentialModeResponse) new GetDifferentialModeResponse()
                                .failed(Lang.get(
                                        "vmware.services.jobrunner.so.action.diff.not.supported.fail"));
                    // Both switch to proprietary tracking with a notification when licensed;
                    // otherwise tracking drops to NONE.
                    case RESET_HYPERVISOR:
                    case PROPRIETARY:
                        // PROPRIETARY is used only if licensed; a HYPERVISOR mode on a VM without
                        // CBT without that license ends at NONE.
                        if (isProprietaryLicensed) {
                            finalMode = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
                            notification(new EventError25(job, sourceVm,
                                    Lang.get("notification.hint.vmware.cbt"), // cause
                                    describe(activity, hvType) // causedPlace
                            ));
                        } else {
                            finalMode = JobConstants.DIFF_TRACKING_MODE.NONE;
                        }
                        break;
                }
            } else if (sourceVm.isVmTemplate()) {
                // force proprietary mode for VM templates
                finalMode = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
            }
        }

        // evaluate switch
        JobConstants.DIFF_TRACKING_FALLBACK_ACTION finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL;

        // Only hypervisor-based modes need a fallback action; for PROPRIETARY and NONE it stays
        // FAIL and retries stay allowed.
        boolean fallbackOptionRequired = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(finalMode)
                || JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK.equals(finalMode);
        // Stays false unless a NONE fallback applies below; it is passed as the last response
        // argument.
        boolean doNotRetryAfterPluginJobRun = false;
        // Errors of earlier plugin calls; only their latest entry matters, through
        // isCbtErrorOnLastCall.
        List<ExtendedCallResult.REASON> errorHistory = request.getPluginCallErrorHistory();
        // hypervisor tracking without an existing target falls back to proprietary mode
        if (fallbackOptionRequired
                && JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(finalMode)
                && !request.isTargetExists()) {
            // With no existing target, fallback is forced to proprietary whatever behavior was
            // requested.
            finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
            alerter.l7info("vmware.services.jobrunner.so.action.diff.override",
                    finalFallbackAction, finalMode);
        } else if (fallbackOptionRequired) {
            // Whether the latest plugin call failed with a CBT error; NEXT_RETRY and LAST_RETRY
            // act only on that.
            boolean cbtErrorOnLastCall = isCbtErrorOnLastCall(errorHistory);
            // Reached only for HYPERVISOR with an existing target or for DOUBLE_CHECK. E.g.
            // NEXT_RETRY with fallback PROPRIETARY and a CBT error on the last call sets
            // PROPRIETARY, and without that error it keeps FAIL.
            switch (requestedFallbackBehavior) {
                // IMMEDIATE sets the fallback up front, without waiting for a CBT error.
                case IMMEDIATE:
                    switch (requestedFallbackMode) {
                        case NONE:
                            // A NONE fallback means no retry after the plugin run, rather than a
                            // switch of mode.
                            doNotRetryAfterPluginJobRun = true;
                            break;
                        // RESET_HYPERVISOR is handled like PROPRIETARY, as in the CBT check above.
                        case RESET_HYPERVISOR:
                        case PROPRIETARY:
                            finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                            break;
                        default:
                            throw new FeatureNotSupportedException(
                                    "not supported diff fallback mode: " + requestedFallbackMode);
                    }
                    break;
                case NEXT_RETRY:
                    switch (requestedFallbackMode) {
                        case NONE:
                            // Without a CBT error on the last call, retries stay allowed and the
                            // action stays FAIL.
                            if (cbtErrorOnLastCall) {
                                doNotRetryAfterPluginJobRun = true;
                            }
                            break;
                        case RESET_HYPERVISOR:
                        case PROPRIETARY:
                            if (cbtErrorOnLastCall) {
                                finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                            }
                            break;
                        default:
                            throw new FeatureNotSupportedException(
                                    "not supported diff fallback mode: " + requestedFallbackMode);
                    }
                    break;
                case LAST_RETRY:
                    // Acts only on the last retry; earlier retries keep FAIL and still allow
                    // retrying.
                    if (request.getLastRetry()) {
                        // Same mapping as NEXT_RETRY, applied only when the request marks this run
                        // as the last retry.
                        switch (requestedFallbackMode) {
                            case NONE:
                                if (cbtErrorOnLastCall) {
                                    doNotRetryAfterPluginJobRun = true;
                                }
                                break;
                            case RESET_HYPERVISOR:
                            case PROPRIETARY:
                                if (cbtErrorOnLastCall) {
                                    finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                                }
                                break;
                            default:
                                throw new FeatureNotSupportedException(
                                        "not supported diff fallback mode: " + requestedFallbackMode);
                        }
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException(
                            "not supported diff fallback behavior: " + requestedFallbackBehavior);
            }

        }

        // Built from the final values; a failed response can only come from the earlier return
        // inside the CBT check.
        GetDifferentialModeResponse response = new GetDifferentialModeResponse(
                finalMode,
                finalFallbackAction,
                false,
                doNotRetryAfterPluginJobRun);

        // Logs the chosen mode, fallback action and retry flag together with the request values
        // logged at the start.
        alerter.l7info("vmware.services.jobrunner.so.action.diff.selected", response.toString());

        return response;
    }
}
