package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableWithReplacementAlarm;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected JobService jobService;

    /**
     * Works out the job-level and per-side replacement modes and replacement hosts, then hands off
     * to the private overload. Every mode starts as NONE, so a transporter type other than ALL or
     * CUSTOM allows no replacement.
     */
    protected ValidateTransportersResponse validateAndReplaceManualTransporters(SelectAndLockTransportersRequest request, Job job, Identifiable sourceVm,
                                                                                @N TransporterHost sTransporterHost,
                                                                                @N TransporterHost tTransporterHost,
                                                                                @N TransporterHost proxyTransporterHost,
                                                                                @N TransporterHost proxyTargetTransporterHost,
                                                                                boolean sTransporterFixed, boolean tTransporterFixed, boolean isTargetTransporterSame,
                                                                                Identifiable[] sourceLuObjects, Identifiable[] targetLuObjects,
                                                                                @N Identifiable sourceHost, @N Identifiable targetHost,
                                                                                boolean useRemoteHostnameResolution) throws Exception {
        JobOptions options = request.getOptions();

        CommonConstants.REPLACEMENT_TRANSPORTER_MODE joReplaceTransporterMode = CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE;

        CommonConstants.REPLACEMENT_TRANSPORTER_MODE sReplaceMode = CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE;
        TransporterHost sReplacementTransporterHost = null;

        CommonConstants.REPLACEMENT_TRANSPORTER_MODE tReplaceMode = CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE;
        TransporterHost tReplacementTransporterHost = null;

        // With ALL, the job-level mode is always CUSTOM and each side's mode and replacement host
        // come straight from the options.
        if (JobOptions.TRANSPORTER_TYPE.ALL.equals(options.getTransporterType())) {
            joReplaceTransporterMode = CommonConstants.REPLACEMENT_TRANSPORTER_MODE.CUSTOM;
            sReplaceMode= options.getSourceReplacementTransporterMode();
            sReplacementTransporterHost = getSourceReplacementTransporterHost(options);
            tReplaceMode= options.getTargetReplacementTransporterMode();
            tReplacementTransporterHost = getTargetReplacementTransporterHost(options);
        } else if (JobOptions.TRANSPORTER_TYPE.CUSTOM.equals(options.getTransporterType())) {
            joReplaceTransporterMode = options.getReplacementTransporterMode();

            // A side with no mapping keeps mode NONE and a null replacement host.
            TransporterMapping sTransporterMapping = getCustomTransporterMapping(options, true, sourceLuObjects);
            TransporterMapping tTransporterMapping = getCustomTransporterMapping(options, false, targetLuObjects);

            if (sTransporterMapping != null) {
                sReplaceMode = sTransporterMapping.getReplacementTransporterMode();
                sReplacementTransporterHost  = sTransporterMapping.getReplacementTransporterHost();
            }

            if (tTransporterMapping != null) {
                tReplaceMode = tTransporterMapping.getReplacementTransporterMode();
                tReplacementTransporterHost = tTransporterMapping.getReplacementTransporterHost();
            }
        }

        return validateAndReplaceManualTransporters(request, job, sTransporterHost, tTransporterHost,
                proxyTransporterHost, proxyTargetTransporterHost, sTransporterFixed, tTransporterFixed, isTargetTransporterSame, sourceHost, targetHost, sourceVm,
                joReplaceTransporterMode, sReplaceMode, tReplaceMode,
                sReplacementTransporterHost, tReplacementTransporterHost,
                useRemoteHostnameResolution);
    }

    /**
     * Returns either a final response (success or failure) or a pair of hosts in which a null side
     * must be selected again. A fixed side is never cleared, and the target is never cleared when
     * it is the same as the source.
     */
    private ValidateTransportersResponse validateAndReplaceManualTransporters(SelectAndLockTransportersRequest request, Job job,
                                                                              @N TransporterHost sTransporterHost,
                                                                              @N TransporterHost tTransporterHost,
                                                                              @N TransporterHost proxyTransporterHost,
                                                                              @N TransporterHost proxyTargetTransporterHost,
                                                                              boolean sTransporterFixed, boolean tTransporterFixed, boolean isTargetTransporterSame,
                                                                              @N Identifiable sourceLu, @N Identifiable targetLu,
                                                                              Identifiable sourceObject,
                                                                              CommonConstants.REPLACEMENT_TRANSPORTER_MODE joReplaceMode,
                                                                              @N CommonConstants.REPLACEMENT_TRANSPORTER_MODE sReplaceMode,
                                                                              @N CommonConstants.REPLACEMENT_TRANSPORTER_MODE tReplaceMode,
                                                                              @N TransporterHost sReplacementTransporterHost,
                                                                              @N TransporterHost tReplacementTransporterHost,
                                                                              boolean useRemoteHostnameResolution) throws Exception {
        CommonConstants.HvType hvType = request.getHvType();
        Job.TYPE jobType = request.getJobType();
        SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();

        // get previous manual transporters
        TransporterHost initialSourceTransporter = sTransporterHost;
        TransporterHost initialTargetTransporter = tTransporterHost;

        // Validation and replacement only run when both hosts are given. If either is null, the
        // code skips to the reselection path below.
        if (sTransporterHost != null && tTransporterHost != null) {
            boolean validationSuccess = validateManualTransporters(job, hvType, sourceObject, sTransporterHost, tTransporterHost,
                    proxyTransporterHost, proxyTargetTransporterHost,
                    sourceLu, targetLu, request.getSourceObject(), useRemoteHostnameResolution);
            if (validationSuccess) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.no.need");
                //let's keep the same transporters.
            } else {
                //the given transporters aren't able to handle such a job as expected
                //check replacement mode to see if it can replace or not
                if (autoSelectReplacementTransporter(joReplaceMode)) {
                    //auto
                    if (!sTransporterFixed) {
                        // A fixed host stays even under auto mode, so a pair that failed
                        // validation can survive when both sides are fixed.
                        sTransporterHost = null;    //if unfixed, "auto" means null and reselect
                    }
                    if (!tTransporterFixed && !isTargetTransporterSame) {
                        tTransporterHost = null;    //if unfixed, "auto" means null and reselect
                    }
                } else if (manualSelectReplacementTransporter(joReplaceMode)) {
                    //manual - get a list of candidates for sTransporter and tTransporter
                    List<TransporterHost> sourceManualThList = new ArrayList<>();
                    List<TransporterHost> targetManualThList = new ArrayList<>();

                    //only add sTransporter to the list when sTransporter is not fixed
                    boolean hasSourceReplacement = false;
                    boolean hasTargetReplacement = false;
                    if (!sTransporterFixed) {
                        // The current host goes in before its replacement so the search below
                        // tries it first.
                        sourceManualThList.add(sTransporterHost);
                        if (manualSelectReplacementTransporter(sReplaceMode) && sReplacementTransporterHost != null) {
                            sourceManualThList.add(sReplacementTransporterHost);
                            hasSourceReplacement = true;
                        }
                    }

                    //only add tTransporter to the list when tTransporter is not fixed and not the same as sTransporter
                    if (!tTransporterFixed && !isTargetTransporterSame) {
                        targetManualThList.add(tTransporterHost);
                        if (manualSelectReplacementTransporter(tReplaceMode) && tReplacementTransporterHost != null) {
                            targetManualThList.add(tReplacementTransporterHost);
                            hasTargetReplacement = true;
                        }
                    }

                    // sTransporterHost cannot be null here because of the check above. The
                    // liveness result picks which host the alarm blames: if the source is alive,
                    // the target is reported.
                    boolean isSourceTransporterAlive = sTransporterHost.isAccessible() && isTransporterAlive(sTransporterHost, null);

                    // Both lists are non-empty only when neither side is fixed and the target is
                    // not the source. An empty source list means the source is fixed.
                    if (CollectionUtils.isNotNullAndNotEmpty(sourceManualThList) && CollectionUtils.isNotNullAndNotEmpty(targetManualThList)) {
                        if (useOnlyPrimaryTransporter(sReplaceMode) && useOnlyPrimaryTransporter(tReplaceMode)) {
                            //both sTransporter and tTransporter cannot be replaced
                            alarm(new EventJoex29(job, siteRecoveryAction,
                                    isSourceTransporterAlive ? tTransporterHost : sTransporterHost,
                                    sourceObject, describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
                            return new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
                        } else if (autoSelectReplacementTransporter(sReplaceMode) && autoSelectReplacementTransporter(tReplaceMode)) {
                            //both sTransporter and tTransporter will be replaced automatically
                            if (!sTransporterFixed) {
                                sTransporterHost = null;    //if unfixed, "auto" means null and reselect
                            }
                            if (!tTransporterFixed && !isTargetTransporterSame) {
                                tTransporterHost = null;    //if unfixed, "auto" means null and reselect
                            }
                        } else {
                            //one (or both) side is manual, select valid sTrans and tTrans
                            boolean validate = false;
                            // Sources form the outer loop and targets the inner one, and the first
                            // pair that validates wins. For example, lists [s, s2] and [t, t2] are
                            // tried as (s, t2), (s2, t), (s2, t2).
                            candidates:
                            for (TransporterHost sourceTh: sourceManualThList) {
                                for (TransporterHost targetTh: targetManualThList) {
                                    // Compared by reference. The original pair already failed
                                    // validation above, so it is skipped.
                                    if (sourceTh == sTransporterHost && targetTh == tTransporterHost) continue;

                                    // Candidate pairs are validated without the proxy hosts,
                                    // unlike the first check.
                                    validate = validateManualTransporters(job, hvType, sourceObject, sourceTh, targetTh,
                                            null, null,
                                            sourceLu, targetLu, request.getSourceObject(), useRemoteHostnameResolution);
                                    if (validate) {
                                        //alarm sTh and tTh
                                        if (sourceTh != sTransporterHost) {
                                            alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, sTransporterHost, sourceTh));
                                        }
                                        if (targetTh != tTransporterHost) {
                                            alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, tTransporterHost, targetTh));
                                        }

                                        sTransporterHost = sourceTh;
                                        tTransporterHost = targetTh;
                                        break candidates;
                                    }
                                }
                            }

                            //if none is valid, remove sTrans and tTrans or fail
                            if (!validate) {
                                // Both sides offered a manual replacement and none worked, so the
                                // request is rejected.
                                if (hasSourceReplacement && hasTargetReplacement) {
                                    //both sTrans and tTrans are manual and no chance to replace, reject the manual request
                                    alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
                                    //once the manual config cannot be accepted, fail out the request due to the signals from both sides
                                    alarm(new EventJoex29(job, siteRecoveryAction,
                                            isSourceTransporterAlive ? tTransporterHost : sTransporterHost,
                                            sourceObject, describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
                                    return new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
                                } else if (useOnlyPrimaryTransporter(sReplaceMode) && hasTargetReplacement) {
                                    //sTrans is not to be replaced but tTrans is to be replaced, reject the manual request
                                    alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
                                    alarm(new EventJoex29(job, siteRecoveryAction,
                                            sTransporterHost,
                                            sourceObject, describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
                                    return new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
                                } else if (useOnlyPrimaryTransporter(tReplaceMode) && hasSourceReplacement) {
                                    //sTrans is to be replaced but tTrans is not to be replaced, reject the manual request
                                    alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
                                    alarm(new EventJoex29(job, siteRecoveryAction,
                                            tTransporterHost,
                                            sourceObject, describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
                                    return new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
                                } else if (autoSelectReplacementTransporter(sReplaceMode) || autoSelectReplacementTransporter(tReplaceMode)) {
                                    //if either sTrans or tTrans is "replace automatically" and no valid pair was found
                                    //then clear both sTrans and tTrans
                                    sTransporterHost = null;
                                    tTransporterHost = null;
                                }
                            }
                        }
                    } else if (CollectionUtils.isNotNullAndNotEmpty(sourceManualThList)) {
                        //only sTransporter can be replaced, tTransporter is fixed or the same as sTransporter
                        ValidateTransportersResponse response = validateReplacementTransporter(request, job, sourceObject,
                                sourceLu, targetLu, sTransporterHost,
                                sReplacementTransporterHost, sReplaceMode, tTransporterHost, true, useRemoteHostnameResolution);
                        // A non-null response is final. Otherwise the chosen source host is taken
                        // from it.
                        if (response.getResponse() != null) return response;
                        else sTransporterHost = response.getsTransporterHost();
                    } else {
                        //sTransporter is fixed, check tTransporter with its replacement
                        ValidateTransportersResponse response = validateReplacementTransporter(request, job, sourceObject,
                                sourceLu, targetLu, tTransporterHost,
                                tReplacementTransporterHost, tReplaceMode, sTransporterHost, false, useRemoteHostnameResolution);
                        if (response.getResponse() != null) return response;
                        else tTransporterHost = response.gettTransporterHost();
                    }
                } else {
                    //joReplaceMode is neither manual nor auto - replacement is not allowed, so fail
                    alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");

                    boolean isSourceTransporterAlive = sTransporterHost.isAccessible() && isTransporterAlive(sTransporterHost, null);
                    notifyReplacementTransporterError(job, siteRecoveryAction, jobType, hvType,
                            isSourceTransporterAlive ? tTransporterHost : sTransporterHost,
                            isSourceTransporterAlive ? sTransporterHost : tTransporterHost,
                            sourceLu, sourceObject, request.getActivity());
                    return new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
                }
            }
        }

        // The load is assigned here only when both hosts are settled. Otherwise the caller must
        // select again.
        if (sTransporterHost != null && tTransporterHost != null) {
            SelectAndLockTransportersResponse response = assignTransporterLoad(job, request.getOptions(), sourceObject,
                    request.getStopListener(), request.getTransporterLoadResult(), request.isLockSourceTransporter(),
                    request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
            return new ValidateTransportersResponse(response);
        }

        //at least one transporter is missing and has to be selected again
        alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.allowed");

        // A non-null response from here ends the call as-is, before any host is reset.
        SelectAndLockTransportersResponse prematureResponse = initializeDeferredResponse(job, request);

        if (prematureResponse != null)
            return new ValidateTransportersResponse(prematureResponse);

        //to here, it means the availability of selected transporters get checked, so that we should reset sTransHost or tTransHost
        boolean isResetSourceTransporter = true;
        boolean isResetTargetTransporter = true;
        // Availability is queried again here, so the outcome can differ from the validation done
        // above.
        if (initialSourceTransporter != null && !sTransporterFixed) {
            Pair<Boolean, TransporterHost> replaceTransporterInfo =
                    getResetTransporterInfo(initialSourceTransporter, sReplacementTransporterHost, joReplaceMode, sReplaceMode);
            isResetSourceTransporter = replaceTransporterInfo.getOne();

            //replace the source transporter if needed
            if (!isResetSourceTransporter) {
                sTransporterHost = replaceTransporterInfo.getTwo();
            }
        }
        if (initialTargetTransporter != null && !tTransporterFixed) {
            Pair<Boolean, TransporterHost> replaceTransporterInfo =
                    getResetTransporterInfo(initialTargetTransporter, tReplacementTransporterHost, joReplaceMode, tReplaceMode);
            isResetTargetTransporter = replaceTransporterInfo.getOne();

            //replace the target transporter if needed
            if (!isResetTargetTransporter) {
                tTransporterHost = replaceTransporterInfo.getTwo();
            }
        }
        if (!sTransporterFixed && isResetSourceTransporter) {
            sTransporterHost = null;    //if unfixed, "auto" means null and reselect
        }
        // The target is kept when it is the same as the source, matching the clearing rules above.
        if (!tTransporterFixed && !isTargetTransporterSame && isResetTargetTransporter) {
            tTransporterHost = null;    //if unfixed, "auto" means null and reselect
        }
        return new ValidateTransportersResponse(sTransporterHost, tTransporterHost);
    }

    /**
     * Returns (reset, host). When reset is true the caller nulls the side so it is selected again;
     * when it is false the caller uses the returned host. The order of checks matters: an
     * available initial host always wins, then the job-level mode decides, and the per-side mode
     * only counts under manual.
     */
    private Pair<Boolean, TransporterHost> getResetTransporterInfo(TransporterHost initialTransporter,
                                                                   TransporterHost replacementTransporterHost,
                                                                   CommonConstants.REPLACEMENT_TRANSPORTER_MODE jobReplaceMode,
                                                                   CommonConstants.REPLACEMENT_TRANSPORTER_MODE jobObjectReplaceMode) throws TransporterServiceException {
        if (transporterService.isTransporterAvailable(initialTransporter, null)) {
            //if the initial transporter is still available, the job can still go ahead
            //and we keep the initial transporter
            return new ImmutablePair<>(false, initialTransporter);
        }

        if (useOnlyPrimaryTransporter(jobReplaceMode)) {
            //the initial transporter is not available and cannot be replaced
            //we keep the initial transporter, and the job will fail anyway
            return new ImmutablePair<>(false, initialTransporter);
        }

        if (autoSelectReplacementTransporter(jobReplaceMode)) {
            //if the initial transporter is no longer available, the job cannot go ahead
            //and we reset the initial transporter
            return new ImmutablePair<>(true, null);
        } else if (manualSelectReplacementTransporter(jobReplaceMode)) {
            // Under manual job mode the per-side mode decides between keep, reset and swap.
            if (useOnlyPrimaryTransporter(jobObjectReplaceMode)) {
                //the initial transporter cannot be replaced
                //we keep the initial transporter, and the job will fail anyway
                return new ImmutablePair<>(false, initialTransporter);
            }

            if (autoSelectReplacementTransporter(jobObjectReplaceMode)) {
                //if the initial transporter is no longer available, the job cannot go ahead
                //and we reset the initial transporter
                return new ImmutablePair<>(true, null);
            }

            if (manualSelectReplacementTransporter(jobObjectReplaceMode)) {
                //the initial transporter can be replaced with the replacement transporter
                //we replace the initial transporter with the replacement transporter
                return new ImmutablePair<>(false, replacementTransporterHost);
            }
        }

        //for None type, reset the initial transporter if it is not alive
        return new ImmutablePair<>(true, null);
    }

    protected abstract VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException;

    protected abstract VirtualHost getTargetHost(Identifiable targetObject) throws TransporterSelectionException;

    protected abstract Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException;

    protected abstract Identifiable[] getTargetLuObjects(@N Identifiable targetObject) throws TransporterSelectionException;

    /**
     * Subclasses can override this to add target objects. The default is an empty array, never
     * null.
     */
    protected Identifiable[] getTargetLuObjectsForTransporterMapping(@N Identifiable targetLuObject, @N Identifiable targetObject) throws TransporterSelectionException {
        //by default there are no extra target LU objects for the mapping
        return new Identifiable[0];
    }

    /**
     * Re-locks known transporters by ID and assigns load again without running selection.
     * Exceptions escaping this method do not mark the transaction for rollback, and here every
     * Throwable is caught anyway.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public SelectAndLockTransportersResponse selectAndLockTransportersAgain(SelectAndLockTransportersAgainRequest request) {
        // Stays null until the locks are taken. The catch block relies on this to tell an early
        // failure from one that happened after locking.
        List<LockContainer> lockContainers = null;
        try {
            TransporterHost sTransporterHost = gr.get(TransporterHost.class, request.getSourceTransporterId());
            TransporterHost tTransporterHost = gr.get(TransporterHost.class, request.getTargetTransporterId());

            // The job and options are reattached to the current persistence session before they
            // are used.
            Job job = gr.reattach(request.getJob());
            JobOptions options = gr.reattach(request.getOptions());
            Identifiable sourceObject = InventoryUtils.getExisting(gr, request.getSrcInfo().getVid());

            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.reassign.start");
            TransporterHost proxyTransporterHost = jobService.getProxyTransporter(options);
            // Locks are taken before the hosts are reattached, so the state read afterwards is the
            // state under the lock.
            lockContainers = lockTransporters(sTransporterHost, tTransporterHost, proxyTransporterHost, job);

            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);
            proxyTransporterHost = gr.reattach(proxyTransporterHost);

            // The lock flags and disk count from the request decide which load goes to which host.
            Map<Long, LoadDetailsRequestHolder> loadMap = createTransporterLoadMap(request.isLockSourceTransporter(),
                    request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost, proxyTransporterHost);
            AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(
                    new AssignTransporterJobLoadRequest(request.getTransporterLoadResult(), loadMap, job.isRecoveryJob(), null));
            AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
            // Any result other than SATISFIED ends the call. STOPPED and CANCELLED give a stopped
            // response, and other results fail with the result name as the reason.
            if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.reassign.failed");
                if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED || loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED) {
                    return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
                } else {
                    return SelectAndLockTransportersResponse.fail(false, String.valueOf(loadResponseResult));
                }
            }

            // Power-state handling can change the host records, so they are reattached again
            // before their names are read.
            handleTransporterPowerState(sTransporterHost, tTransporterHost, sourceObject, true);
            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.reassigned",
                    sTransporterHost.getName(), tTransporterHost.getName());
            // The lock containers go back to the caller with the success response and are not
            // released here.
            return SelectAndLockTransportersResponse.success(sTransporterHost, tTransporterHost, loadResponse.getAllocatedLoad(), lockContainers);
        } catch (Throwable t) {
            alerter.error(t);

            // Releases whatever locks were taken before the failure.
            unlock(lockContainers);

            // Passes true only when the failure happened before lockTransporters returned.
            return SelectAndLockTransportersResponse.fail(lockContainers == null);
        }
    }
}
