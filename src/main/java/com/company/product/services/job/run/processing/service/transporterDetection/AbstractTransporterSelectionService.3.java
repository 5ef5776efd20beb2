package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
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

    private static final ReentrantLock LOAD_BALANCING_LOCK = new ReentrantLock();

    protected void obtainLoadBalancingLock() throws InterruptedException {
        if (!LOAD_BALANCING_LOCK.tryLock(30, TimeUnit.SECONDS)) {
            alerter.l7info("services.transporter.selection.load.balancing.lock");
        }
    }

    protected void releaseLoadBalancingLock() {
        try {
            // The ownership check lets callers release unconditionally, including after a
            // timed-out tryLock. unlock() on a lock this thread does not hold would throw
            // IllegalMonitorStateException.
            if (LOAD_BALANCING_LOCK.isHeldByCurrentThread()) {
                LOAD_BALANCING_LOCK.unlock();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    protected DataPath getBestDataPath(List<DataPath> paths) throws InterruptedException {

        // Sorting first means the threshold and percentage filters, and the scan below, see the
        // paths in their natural order. This sorts the caller's list in place.
        Collections.sort(paths);
        Pair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer> transporterDataPathCostLimit = getTransporterDataPathCostVariation();
        CommonConstants.TRANSPORTER_VARIATION_MODE variationMode = transporterDataPathCostLimit.getOne();

        Integer variationValue = transporterDataPathCostLimit.getTwo();
        boolean isThresholdMode = CommonConstants.TRANSPORTER_VARIATION_MODE.THRESHOLD.equals(variationMode);
        if (isThresholdMode) {
            paths = getPathsByThreshold(paths, variationValue);
        } else {
            paths = getPathsByPercentage(paths, variationValue);
        }

        // A single remaining path needs no load comparison, so it returns without taking the lock.
        // If the filters leave no paths, the loop below does not run and null is returned.
        if (1 == paths.size()) {
            return paths.get(0);
        }

        // If the lock is not free within 30 seconds, this only logs and the selection continues
        // without holding it. releaseLoadBalancingLock checks ownership first, so callers can
        // always call it safely afterwards.
        obtainLoadBalancingLock();

        // The available load of a path is the load factor of both transporters minus their current
        // and their pending load. The path with the biggest available load wins, the lower cost on ties.
        DataPath bestPath = null;
        Integer biggestAvailableLoad = null;
        List<Integer> availableLoads = new ArrayList<>();
        for (DataPath dp : paths) {
            TransporterListLoadResponse stats = transporterService
                    .getTransporterLoadStats(CollectionUtils.arl(dp.getSource(), dp.getTarget()));
            TransporterListLoadResponse pendingStats = transporterService
                    .getTransporterPendingLoadStats(CollectionUtils.arl(dp.getSource(), dp.getTarget()));

            int availableLoad = 0;

            // Index 0 is the source and index 1 the target, matching the order passed to
            // CollectionUtils.arl above. A null entry counts as zero load.
            TransporterDetailedLoad summary1 = stats.getDetailedLoad().get(0);
            // Example: source load factor 10 with current load 4, and target load factor 8 with
            // current load 3, give (10-4)+(8-3)=11. Pending loads of 1 and 2 bring it to 8. The
            // result can be negative.
            availableLoad += dp.getSource().getLoadFactor() -
                    (summary1 == null ? 0 : summary1.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK));
            TransporterDetailedLoad summary2 = stats.getDetailedLoad().get(1);
            availableLoad += dp.getTarget().getLoadFactor() -
                    (summary2 == null ? 0 : summary2.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK));

            TransporterDetailedLoad pendingSummary1 = pendingStats.getDetailedLoad().get(0);
            availableLoad -= (pendingSummary1 == null ? 0 :
                    pendingSummary1.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK));
            TransporterDetailedLoad pendingSummary2 = pendingStats.getDetailedLoad().get(1);
            availableLoad -= (pendingSummary2 == null ? 0 :
                    pendingSummary2.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK));

            // The first path always initialises the maximum, so bestPath is non-null whenever the
            // tie branch runs. On equal load the lower cost wins, and on equal cost the earlier
            // path in sorted order stays.
            if ((biggestAvailableLoad == null) || (availableLoad > biggestAvailableLoad)) {
                biggestAvailableLoad = availableLoad;
                bestPath = dp;
            } else if ((availableLoad == biggestAvailableLoad) && (dp.getCost() < bestPath.getCost())) {
                bestPath = dp;
            }
            // Collected in path order only for the log line below.
            availableLoads.add(availableLoad);
        }
        alerter.l7info(isThresholdMode
                        ? "services.transporter.selection.vm.found5.threshold"
                        : "services.transporter.selection.vm.found5.percentage",
                paths.size(), StringUtils.join(availableLoads), variationValue);
        return bestPath;
    }

    /**
     * Selects transporters based on job setup.
     * @throws Exception
     */
    protected ValidateTransportersResponse detectTransportersBasedOnJobSetup(SelectAndLockTransportersRequest request, Job job,
            TransporterHost sTransporterHost, TransporterHost tTransporterHost,
            Identifiable sourceHost, Identifiable[] sourceLuObjects, Identifiable sourceVm,
            Identifiable targetHost, Identifiable[] targetLuObjects,
            boolean sTransporterFixed, boolean tTransporterFixed, boolean isTargetTransporterSame,
            Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
            Map<Long, TransporterFitnessResult> targetTransporterCandidates,
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter) throws Exception {

        // The source is resolved before the target because target detection receives
        // sTransporterHost and can depend on it.
        if (sTransporterHost == null) {
            ValidateTransportersResponse response = detectSourceTransporterBasedOnJobSetup(request, job, sourceHost, 
                    sourceLuObjects, sourceVm, tTransporterFixed, isTargetTransporterSame, sourceTransporterCandidates, 
                    targetTransporterCandidates, transporterToTransporter, tTransporterHost);
            
            // A null response means the job setup names no source transporter, so the passed-in
            // value is kept. A response carrying getResponse() is final and is returned at once,
            // and target detection is skipped.
            if(response != null) {
                if (response.getResponse() != null) {
                    return response;
                } else {
                    sTransporterHost = response.getsTransporterHost();
                    if (sTransporterHost != null) {
                        alerter.l7info("services.transporter.selection.vm.source.validated", sTransporterHost.getName());
                    }
                }
            }
        }

        // When the target must be the same transporter, it copies the source even if the source is
        // still null, and no target detection runs.
        if (isTargetTransporterSame) {
            tTransporterHost = sTransporterHost;
        } else if (tTransporterHost == null) {
            ValidateTransportersResponse response = detectTargetTransporterBasedOnJobSetup(request, job, targetHost, 
                    targetLuObjects, sourceVm, sTransporterFixed, sourceTransporterCandidates, targetTransporterCandidates, 
                    transporterToTransporter, sTransporterHost);
            
            // Same contract as for the source: null keeps the current target, and a non-null
            // getResponse() is returned as is.
            if(response != null) {
                if (response.getResponse() != null) {
                    return response;
                } else {
                    tTransporterHost = response.gettTransporterHost();
                    if (tTransporterHost != null) {
                        alerter.l7info("services.transporter.selection.vm.target.validated", tTransporterHost.getName());
                    }
                }
            }
        }

        return new ValidateTransportersResponse(sTransporterHost, tTransporterHost);
    }

    /**
     * Gets sorted by fit-ness transporter list from the job service response.
     *
     * @param sourceObject The source object.
     * @param jobType The job type.
     * @param options The job options.
     * @param luObjects The LU objects.
     * @param host The host.
     * @param jobDetectionResponse The job detection response.
     * @param isSource true when source host.
     * @throws TransporterSelectionException Throws in case of transporter selection failure.
     */
    private Map<Long, TransporterFitnessResult> getHostTransporterCandidates(final SourceObject sourceObject, 
            Job.TYPE jobType, JobOptions options, Identifiable[] luObjects, final @N VirtualHost host, 
            TransporterDetectionResponse jobDetectionResponse, boolean isSource) 
                    throws TransporterSelectionException {
        
        // With a null host, the immutable empty map is returned, so callers must not add to it.
        Map<Long, TransporterFitnessResult> hostTransporterCandidates = Collections.emptyMap();
        
        if (host != null) {
            alerter.l7info(isSource ? "services.transporter.selection.vm.source" : "services.transporter.selection.vm.target", 
                    RenderingUtils.prettyEmpty(host));
            
            List<TransporterFitnessResult> list = null;
            // The first LU object that has a best-transporter list decides the candidates, and
            // later LU objects are ignored. If none has one, the map stays empty.
            for (Identifiable luObject : luObjects) {
                list = jobDetectionResponse.getBestTransporterListFor(InventoryTypeService.toVid(luObject));
                if (list != null) {
                    break;
                }
            }
            if (list != null) {
                // LinkedHashMap keeps the list's order. If a transporter id repeats, the later
                // result replaces the value but keeps the first position.
                hostTransporterCandidates = new LinkedHashMap<>(list.size());
                
                for (final TransporterFitnessResult tfr : list) {
                    boolean isHotAddOnlySupported = false;
                    // Any failure, including a null result from the closure when it is unboxed, is
                    // logged and leaves hot-add support false.
                    try {
                        isHotAddOnlySupported = (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {

                            @SuppressWarnings("unchecked")
                            @Override
                            public <T> T execute() throws Exception {
                                return (T) isHotAddOnlySupported(tfr.getTransporterHost(), host, sourceObject, isSource);
                            }
                        });
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                    
                    // The refined fitness replaces the detection value, while the transporter host
                    // and IP-checked flag carry over unchanged.
                    Float refinedFitnessValue = isSource ?
                            refineSourceHostTransporterFitnessValueForSourceObject(
                                    tfr.getFitnessValue(), jobType, options, isHotAddOnlySupported) :
                                        refineTargetHostTransporterFitnessValueForSourceObject(
                                                tfr.getFitnessValue(), jobType, options, isHotAddOnlySupported);
                    
                    TransporterFitnessResult refinedTfr = new TransporterFitnessResult(
                            tfr.getTransporterHost(), refinedFitnessValue, tfr.getIpChecked());
                    // When the options force hot-add, transporters without confirmed hot-add-only
                    // support are dropped. That includes those whose check failed above.
                    if (forceHotAdd(options) && !isHotAddOnlySupported) {
                        continue;
                    } else {
                        hostTransporterCandidates.put(tfr.getTransporterHost().getId(), refinedTfr);
                    }
                }
            }
        }
        
        return hostTransporterCandidates;        
    }

    /**
     * Checks if candidate transporters support links.
     *
     * @param sourceTransporterCandidates The sourceTransporterCandidates.
     * @param targetTransporterCandidates The targetTransporterCandidates.
     * @param transporterToTransporter     The transporterToTransporter.
     * @return true when candidate transporters support links.
     */
    protected boolean hasLink(Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
                              Map<Long, TransporterFitnessResult> targetTransporterCandidates,
                              Map<Long, List<TransporterFitnessResult>> transporterToTransporter) {

        boolean hasLink = false;
        // A direct link exists when the same transporter appears among both the source and target
        // candidates.
        for (Long transporterId : sourceTransporterCandidates.keySet()) {
            if (targetTransporterCandidates.containsKey(transporterId)) {
                hasLink = true;
                break;
            }
        }

        if (!hasLink) {
            // Otherwise each mapped transporter is tried as a peer link in both directions: source
            // to target, then target to source. Empty candidate maps always yield false.
            for (Long transporterId : transporterToTransporter.keySet()) {
                hasLink = hasPeerLink(sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter,
                        transporterId);
                if (hasLink) {
                    break;
                }

                hasLink = hasPeerLink(targetTransporterCandidates, sourceTransporterCandidates, transporterToTransporter,
                        transporterId);
                if (hasLink) {
                    break;
                }
            }
        }

        return hasLink;
    }

    /**
     * Checks if peer transporters support link.
     *
     * @param sourceTransporterCandidates The sourceTransporterCandidates.
     * @param targetTransporterCandidates The targetTransporterCandidates.
     * @param transporterToTransporter     The transporterToTransporter.
     * @param transporterId the transporterId.
     * @return true when peer transporters support links.
     */
    private boolean hasPeerLink(Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
                                Map<Long, TransporterFitnessResult> targetTransporterCandidates,
                                Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
                                Long transporterId) {
        // The transporter must itself be a candidate on the first side, and one of its accessible
        // peers must be a candidate on the second side. A transporter with no peer list has no
        // link.
        if (sourceTransporterCandidates.containsKey(transporterId)) {
            List<TransporterFitnessResult> accessiblePeers = transporterToTransporter.get(transporterId);
            if (accessiblePeers != null) {
                for (TransporterFitnessResult tfr : accessiblePeers) {
                    if (targetTransporterCandidates.containsKey(tfr.getTransporterHost().getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Validates transporter selected by job setup.
     *
     * @param request The request.
     * @param job The job.
     * @param sourceHost The source host.
     * @param sourceLuObjects The source LU objects.
     * @param sourceVm The source VM.
     * @param tTransporterFixed true when target transporter fixed.
     * @param isTargetTransporterSame true when the same target transporter can be used.
     * @param sourceTransporterCandidates The source transporter candidates.
     * @param targetTransporterCandidates The target transporter candidates.
     * @param transporterToTransporter The transporter to transporter mapping.
     * @param tTransporterHost The selected target transporter.
     * @return The validation response.
     * @throws Exception Throws in case of transporter validation failure.
     */
    private ValidateTransportersResponse detectSourceTransporterBasedOnJobSetup(SelectAndLockTransportersRequest request, Job job, Identifiable sourceHost,
            Identifiable[] sourceLuObjects, Identifiable sourceVm, boolean tTransporterFixed, boolean isTargetTransporterSame,
            Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
            Map<Long, TransporterFitnessResult> targetTransporterCandidates,
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter, TransporterHost tTransporterHost) throws Exception {

        JobOptions options = request.getOptions();
        TransporterHost candidateTransporter = null; 
        TransporterHost candidateReplacementTransporter = null;
        CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode = null;
        
        // ALL takes one job-wide source transporter. Its replacement and replacement mode are read
        // only when a primary transporter is set.
        switch (options.getTransporterType()) {
            case ALL: 
                candidateTransporter = getSourceTransporterHost(options);
                if (candidateTransporter != null) {
                    candidateReplacementTransporter = getSourceReplacementTransporterHost(options);
                    replacementTransporterMode = options.getSourceReplacementTransporterMode();
                }
                break;
            // CUSTOM looks up the source-side mapping for these LU objects. A mapping without a
            // transporter host counts as no selection.
            case CUSTOM:
                TransporterMapping customMapping = getCustomTransporterMapping(
                        options, true, sourceLuObjects);
                if (customMapping != null && customMapping.getTransporterHost() != null) {
                    candidateTransporter = customMapping.getTransporterHost();
                    candidateReplacementTransporter = customMapping.getReplacementTransporterHost();
                    replacementTransporterMode = customMapping.getReplacementTransporterMode();
                }
                break;
            default:
                break;
        }
        
        // Null tells the caller the job setup fixes no source transporter, which is also the
        // result for any other transporter type.
        if (candidateTransporter == null) {
            return null;
        }
        
        return selectSourceTransporter(request, job, sourceHost, sourceVm, candidateTransporter, candidateReplacementTransporter,
                replacementTransporterMode, tTransporterFixed, isTargetTransporterSame, sourceTransporterCandidates, 
                targetTransporterCandidates, transporterToTransporter, tTransporterHost);
    }

    /**
     * Validates transporter selected by job setup.
     * @param request  The request.
     * @param job  The job.
     * @param targetHost  The target host.
     * @param targetLuObjects  The target LU objects.
     * @param sourceVm  The source VM.
     * @param sTransporterFixed  true when source transporter fixed.
     * @param sourceTransporterCandidates The source transporter candidates.
     * @param targetTransporterCandidates The target transporter candidates.
     * @param transporterToTransporter The transporter to transporter mapping.
     * @param sTransporterHost The selected source transporter.
     * @return The validation response.
     * @throws Exception Throws in case of transporter validation failure.
     */
    private ValidateTransportersResponse detectTargetTransporterBasedOnJobSetup(SelectAndLockTransportersRequest request, Job job, Identifiable targetHost,
            Identifiable[] targetLuObjects, Identifiable sourceVm, boolean sTransporterFixed, 
            Map<Long, TransporterFitnessResult> sourceTransporterCandidates,
            Map<Long, TransporterFitnessResult> targetTransporterCandidates,
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter, TransporterHost sTransporterHost) throws Exception {

        JobOptions options = request.getOptions();
        TransporterHost candidateTransporter = null; 
        TransporterHost candidateReplacementTransporter = null;
        CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode = null;

        // Mirrors the source selection but reads the target settings and requests the target-side
        // custom mapping.
        switch (options.getTransporterType()) {            
            case ALL:                
                candidateTransporter = getTargetTransporterHost(options);
                if (candidateTransporter != null) {    
                    candidateReplacementTransporter = getTargetReplacementTransporterHost(options);
                    replacementTransporterMode = options.getTargetReplacementTransporterMode();
                }
                break;
            case CUSTOM:
                TransporterMapping customMapping = getCustomTransporterMapping(
                        options, false, targetLuObjects);
                if (customMapping != null && customMapping.getTransporterHost() != null) {
                    candidateTransporter = customMapping.getTransporterHost();
                    candidateReplacementTransporter = customMapping.getReplacementTransporterHost();
                    replacementTransporterMode = customMapping.getReplacementTransporterMode();
                }
                break;
            default:
                break;
        }
        
        // Null tells the caller the job setup fixes no target transporter.
        if (candidateTransporter == null) {
            return null;
        }
        
        return selectTargetTransporter(request, job, targetHost, sourceVm, candidateTransporter, 
                candidateReplacementTransporter, replacementTransporterMode, sTransporterFixed, 
                sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, sTransporterHost);
    }

    /**
     * This overload passes null for the two extra arguments of the full overload. Per the
     * annotation, it runs read-only and does not mark the transaction for rollback on any
     * Throwable.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    protected DetectFixedTransportersResponse detectFixedTransporters(Job job, @N SiteRecoveryAction siteRecoveryAction,
            Job.TYPE jobType, CommonConstants.HvType hvType, EventConstants.ACTIVITY activity, SourceObject sourceObject,
            String targetStorageVid) throws Exception {
        // Delegate to the full overload
        return detectFixedTransporters(job, siteRecoveryAction, jobType, hvType, activity, sourceObject, null, null, targetStorageVid);
    }
}
