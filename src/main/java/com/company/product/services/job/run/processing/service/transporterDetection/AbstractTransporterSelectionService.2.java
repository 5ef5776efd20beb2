package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableForVmAlarm;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for transporter selection. Subclasses supply the host hierarchy and proxy transporter
 * lookups, while the selection flow here stays the same for each hypervisor type.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private BackupService backupService;

    // Collects the transporters bound to the target repositories and to the source backups
    protected Set<String> collectRepositoryTransporters(List<? extends SourceObject> sourceObjects) throws Exception {
        Set<String> additionalTransporterVids = new HashSet<>();
        for (SourceObject sourceObject : sourceObjects) {
            String targetStorageVid = sourceObject.getTargetStorageVid();
            // Only a target that is a backup repository contributes here. Other storage types are
            // ignored.
            if (ValidationUtils.isValidVid(targetStorageVid) && InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, targetStorageVid)) {
                BackupRepository backupRepository = (BackupRepository) InventoryUtils.get(gr, targetStorageVid);
                if (backupRepository != null) {
                    for (TransporterHost transporter : getRepositoryTransporters(backupRepository)) {
                        // For a non-federated repository without a transporter, the list holds a
                        // single null, which is skipped here.
                        if (transporter != null) {
                            additionalTransporterVids.add(InventoryTypeService.toVid(transporter));
                            alerter.l7info("services.transporter.selection.transporter.fixed1", transporter.getName());
                        }
                    }
                }
            }
            String sourceVid = sourceObject.getSourceVid();
            if (ValidationUtils.isValidVid(sourceVid) && InventoryTypeService.isBackup(sourceVid)) {
                BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, sourceVid);
                if (backupObject != null) {
                    // Backup sources add the transporters that hold the given savepoint of that
                    // backup.
                    backupObjectService.getTransporters(backupObject, sourceObject.getSavepointVid()).forEach(transporterHost -> {
                        additionalTransporterVids.add(InventoryTypeService.toVid(transporterHost));
                        alerter.l7info("services.transporter.selection.transporter.fixed2", transporterHost.getName());
                    });
                }
            }
        }
        return additionalTransporterVids;
    }

    // For a federated repository returns the distinct transporters of all members
    private List<TransporterHost> getRepositoryTransporters(BackupRepository br) throws BackupServiceException {
        // For a non-federated repository the result always has one element, which may be null.
        List<TransporterHost> transporterHosts = new ArrayList<>();
        if (!br.isFederatedRepository()) {
            transporterHosts.add(br.getTransporterHost());
        } else {
            List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(br);
            // Duplicates are matched by id, not by object. For example, members A and B both on
            // transporter 7 and member C with none give a list with transporter 7 once.
            List<Long> addedTransporterIds = new ArrayList<>();
            for (BackupRepository member : members) {
                if (member.getTransporterHost() != null && !addedTransporterIds.contains(member.getTransporterHost().getId())) {
                    addedTransporterIds.add(member.getTransporterHost().getId());
                    transporterHosts.add(member.getTransporterHost());
                }
            }
        }
        return transporterHosts;
    }

    protected abstract Identifiable[] getHostParents(VirtualHost vh) throws TransporterSelectionException;

    protected abstract TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException;

    /**
     * Records a host and its addresses in the lookup maps, keyed by address, VID and host id. A
     * host whose VID is already in vidToHostsMap is skipped entirely. A second source object on
     * that host therefore does not reach hostIdToSourceObjectMap through this call.
     */
    private void addHost(VirtualHost host, Map<String, HostInfo> hostToHostInfoMap, Map<String, List<VirtualHost>> hostToHostsMap, Map<String, VirtualHost> vidToHostsMap, Map<Long, List<SourceObject>> hostIdToSourceObjectMap, SourceObject sourceObject, boolean useRemoteHostnameResolution) throws Exception {
        // The host is reattached before its addresses, port and proxy transporter are read.
        host = (VirtualHost) gr.reattach(host);
        String hostVid = InventoryTypeService.toVid(host);

        if (!vidToHostsMap.containsKey(hostVid)) {
            String[] allAddresses = getHostAddresses(host);
            Integer connectionPort = getConnectionPort(host);
            alerter.l7info("services.transporter.selection.host.candidate2", host.getName(), Arrays.toString(allAddresses));
            for (String address : allAddresses) {
                // The first host seen with an address owns that address's HostInfo: name, port and
                // proxy transporter. A later host sharing the address is only added to
                // hostToHostsMap. For example, h1 with addresses a and b, then h2 with b, gives b
                // → HostInfo of h1 and b → [h1, h2].
                if (!hostToHostInfoMap.containsKey(address)) {
                    hostToHostInfoMap.put(address, new HostInfo(host.getName(), address, connectionPort, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter(host))));
                    List<VirtualHost> hosts = new ArrayList<>(); hosts.add(host);
                    hostToHostsMap.put(address, hosts);
                } else {
                    hostToHostsMap.get(address).add(host);
                }
            }

            vidToHostsMap.put(hostVid, host);
            if (hostIdToSourceObjectMap.containsKey(host.getId())) {
                // Keeps each source object once per host id.
                if (!hostIdToSourceObjectMap.get(host.getId()).contains(sourceObject)) {
                    hostIdToSourceObjectMap.get(host.getId()).add(sourceObject);
                }
            } else {
                hostIdToSourceObjectMap.put(host.getId(), CollectionUtils.arl(sourceObject));
            }
        }
    }

    @Override
    public TransporterHost getManuallyConfiguredTargetTransporter(SourceObject sourceObject, JobOptions options) {
        try {
            String targetLuVid = sourceObject.getTargetLuVid();
            String targetVid = sourceObject.getTargetVid();
            Identifiable targetLuObject = (Identifiable) InventoryUtils.get(gr, targetLuVid);
            Identifiable targetObject = (Identifiable) InventoryUtils.get(gr, targetVid);
            Identifiable[] targetLuObjectsManuallyConfigured = getTargetLuObjectsForTransporterMapping(targetLuObject, targetObject);
            return getManuallyConfiguredTransporter(options, targetLuObjectsManuallyConfigured, false);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    @Override
    public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request) {
        try {
            SourceObject sourceObject = (SourceObject) gr.reattach(request.getSourceObject());
            Job job = (Job) gr.reattach(request.getJob());
            JobOptions options = request.getOptions();
            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();
            boolean useSingleTransporterWithSAN = getUseSingleTransporterWithSAN(options);
            SourceObjectInfo srcInfo = request.getSrcInfo();
            EventConstants.ACTIVITY activity = request.getActivity();
            CommonConstants.HvType hvType = request.getHvType();
            Job.TYPE jobType = request.getJobType();

            String sourceVid = sourceObject.getSourceVid();
            String targetLuVid = sourceObject.getTargetLuVid();
            String targetVid = sourceObject.getTargetVid();

            alerter.l7info("services.transporter.selection.vm.start");
            Identifiable sourceVm = (Identifiable) InventoryUtils.getExisting(gr, sourceVid);
            Identifiable targetLuObject = (Identifiable) InventoryUtils.get(gr, targetLuVid);
            Identifiable targetObject = (Identifiable) InventoryUtils.get(gr, targetVid);

            // step 1: detect if fixed transporters were configured
            DetectFixedTransportersResponse detectResponse = detectFixedTransporters(job, siteRecoveryAction, jobType, hvType, activity, sourceObject, request.getSourceCartridge(), request.getSourceCartridgeTransporter(), request.getTargetStorageVid());
            // A failed detection has already been reported, so it only ends the selection here.
            if (detectResponse.isFailed()) {
                return SelectAndLockTransportersResponse.fail(false);
            }
            TransporterHost sTransporterHost = detectResponse.getsTransporterHost();
            TransporterHost tTransporterHost = detectResponse.gettTransporterHost();
            TransporterHost proxyTransporterHost = detectResponse.getProxyTransporterHost();
            TransporterHost proxyTargetTransporterHost = detectResponse.getProxyTargetTransporterHost();

            // With a single SAN transporter the source reuses the target from detection.
            // Validation, candidate search and liveness checks are all skipped.
            if (useSingleTransporterWithSAN) {
                sTransporterHost = tTransporterHost;
                alerter.l7info("services.transporter.selection.vm.found6", tTransporterHost.toString());
                return assignTransporterLoad(job, options, sourceObject, request.getStopListener(), request.getTransporterLoadResult(), request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
            }

            boolean sTransporterFixed = detectResponse.issTransporterFixed();
            boolean tTransporterFixed = detectResponse.istTransporterFixed();
            boolean isTargetTransporterSame = detectResponse.isTargetTransporterSame();

            boolean useRemoteHostnameResolution = getUseRemoteHostnameResolutionForHosts();

            // When both ends are fixed by detection, only a direct validation between them is
            // done. Candidate discovery is never reached for this case.
            if (sTransporterFixed && tTransporterFixed) {
                boolean validateSuccess = validateManualTransporters(job, hvType, sourceVm, sTransporterHost, tTransporterHost, proxyTransporterHost, proxyTargetTransporterHost, null, null, sourceObject, useRemoteHostnameResolution);
                if (validateSuccess) {
                    return assignTransporterLoad(job, options, sourceObject, request.getStopListener(), request.getTransporterLoadResult(), request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
                }
                generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, CollectionUtils.arl(sTransporterHost), CollectionUtils.arl(tTransporterHost), activity, hvType);
                return SelectAndLockTransportersResponse.fail(false);
            }

            Identifiable[] sourceLuObjects = getSourceLuObjects(sourceVm);
            Identifiable[] targetLuObjects = getTargetLuObjects(targetLuObject);
            Identifiable[] targetLuObjectsManuallyConfigured = getTargetLuObjectsForTransporterMapping(targetLuObject, targetObject);
            VirtualHost sourceHost = getSourceHost(sourceVm);
            VirtualHost targetHost = getTargetHost(targetLuObject);
            // Manual mappings configured on the source and target objects may replace the detected
            // transporters.
            Pair<TransporterHost, TransporterHost> manualConfiguredTransporters = getManuallyConfiguredTransporters(job, options, srcInfo, sTransporterHost, tTransporterHost, isTargetTransporterSame, sourceLuObjects, targetLuObjectsManuallyConfigured);

            sTransporterHost = manualConfiguredTransporters.getOne();
            tTransporterHost = manualConfiguredTransporters.getTwo();

            // validate and replace manual transporters
            ValidateTransportersResponse validationResponse = validateAndReplaceManualTransporters(request, job, sourceVm, sTransporterHost, tTransporterHost, proxyTransporterHost, proxyTargetTransporterHost, sTransporterFixed, tTransporterFixed, isTargetTransporterSame, sourceLuObjects, targetLuObjectsManuallyConfigured, sourceHost, targetHost, useRemoteHostnameResolution);
            // A non-null response is final, either a failure or a completed assignment, and is
            // returned unchanged.
            if (validationResponse.getResponse() != null) {
                return validationResponse.getResponse();
            }
            sTransporterHost = validationResponse.getsTransporterHost();
            tTransporterHost = validationResponse.gettTransporterHost();

            // step 2: collect the automatic transporter candidates for source and target
            TransporterDetectionResponse jobDetectionResponse = request.getTransporterDetectionResponse();
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter = jobDetectionResponse.getTransporterIdToTransporter();
            // The last argument selects the source side (true) or the target side (false) for the
            // candidate lookup.
            Map<Long, TransporterFitnessResult> sourceTransporterCandidates = getHostTransporterCandidates(sourceObject, jobType, options, sourceLuObjects, sourceHost, jobDetectionResponse, true);
            Map<Long, TransporterFitnessResult> targetTransporterCandidates = getHostTransporterCandidates(sourceObject, jobType, options, targetLuObjects, targetHost, jobDetectionResponse, false);

            boolean hasAutomaticSourceTransporters = !sourceTransporterCandidates.isEmpty();
            boolean hasAutomaticTargetTransporters = !targetTransporterCandidates.isEmpty();

            // a known host without automatic transporter candidates cannot be reached
            if (sourceHost != null && !hasAutomaticSourceTransporters) {
                alarm(new NoTransporterToHostConnectionAlarm(job, srcInfo, sourceHost, getHostAddresses(sourceHost), null, null, describe(activity, hvType, srcInfo.getVid())));
                return SelectAndLockTransportersResponse.fail(false);
            }
            if (targetHost != null && !hasAutomaticTargetTransporters) {
                alarm(new NoTransporterToHostConnectionAlarm(job, srcInfo, null, null, targetHost, getHostAddresses(targetHost), describe(activity, hvType, srcInfo.getVid())));
                return SelectAndLockTransportersResponse.fail(false);
            }

            if (sTransporterFixed && tTransporterFixed) {
                if (!canAccessTransporter(sTransporterHost, tTransporterHost, transporterToTransporter)) {
                    generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, CollectionUtils.arl(sTransporterHost), CollectionUtils.arl(tTransporterHost), activity, hvType);
                    return SelectAndLockTransportersResponse.fail(false);
                }
            } else if (sTransporterFixed) {
                // A fixed source passes if it is itself a target candidate, or if it can reach at
                // least one target candidate.
                if (!targetTransporterCandidates.containsKey(sTransporterHost.getId()) && !canAccessTransporters(targetTransporterCandidates, transporterToTransporter, sTransporterHost)) {
                    List<TransporterHost> transporterList = extractUniqueTransporterHosts(targetTransporterCandidates.values());
                    generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, CollectionUtils.arl(sTransporterHost), transporterList, activity, hvType);
                    return SelectAndLockTransportersResponse.fail(false);
                }
            } else if (tTransporterFixed) {
                // Mirror of the fixed-source check, with a fixed target checked against the source
                // candidates.
                if (!sourceTransporterCandidates.containsKey(tTransporterHost.getId()) && !canAccessTransporters(sourceTransporterCandidates, transporterToTransporter, tTransporterHost)) {
                    List<TransporterHost> transporterList = extractUniqueTransporterHosts(sourceTransporterCandidates.values());
                    generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, transporterList, CollectionUtils.arl(tTransporterHost), activity, hvType);
                    return SelectAndLockTransportersResponse.fail(false);
                }
            } else {
                // With nothing fixed, at least one source candidate must be linked to a target
                // candidate before a path search is worth doing.
                boolean hasLink = hasLink(sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter);
                if (!hasLink) {
                    List<TransporterHost> sourceTransporterList = extractUniqueTransporterHosts(sourceTransporterCandidates.values());
                    List<TransporterHost> targetTransporterList = extractUniqueTransporterHosts(targetTransporterCandidates.values());
                    generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, sourceTransporterList, targetTransporterList, activity, hvType);
                    return SelectAndLockTransportersResponse.fail(false);
                }
            }

            ValidateTransportersResponse detectTransportersResponse = detectTransportersBasedOnJobSetup(request, job, sTransporterHost, tTransporterHost, sourceHost, sourceLuObjects, sourceVm, targetHost, targetLuObjects, sTransporterFixed, tTransporterFixed, isTargetTransporterSame, sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter);
            if (detectTransportersResponse.getResponse() != null) {
                return detectTransportersResponse.getResponse();
            }
            sTransporterHost = detectTransportersResponse.getsTransporterHost();
            tTransporterHost = detectTransportersResponse.gettTransporterHost();

            // In same-transporter mode one transporter serves both ends. The first source
            // candidate that answers as alive is used, and the others are not probed.
            if (isTargetTransporterSame && (sTransporterHost == null || tTransporterHost == null)) {
                Map<Long, TransporterHost> deadTransporters = new HashMap<>(2);
                alerter.l7info("services.transporter.selection.vm.empty1");

                for (TransporterFitnessResult sTfr : sourceTransporterCandidates.values()) {
                    // The stop request is checked before each liveness probe, since every probe is
                    // a remote check.
                    if (request.isStopped()) {
                        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
                    }
                    if (isTransporterAlive(sTfr.getTransporterHost(), null)) {
                        sTransporterHost = tTransporterHost = sTfr.getTransporterHost();
                        break;
                    }
                    // Only candidates that failed the probe are collected, for the alarm below.
                    deadTransporters.put(sTfr.getTransporterHost().getId(), sTfr.getTransporterHost());
                }
                if (sTransporterHost == null) {
                    alarm(new NoTransportersAvailableForVmAlarm(job, siteRecoveryAction, srcInfo, deadTransporters.values(), describe(activity, hvType)));
                    return SelectAndLockTransportersResponse.fail(false);
                }
            } else if (sTransporterHost != null && tTransporterHost != null) {
                // Both ends are already settled, so no path search is needed.
                alerter.l7info("services.transporter.selection.vm.empty3");
            } else {
                List<DataPath> paths = new ArrayList<>(10);
                alerter.l7info("services.transporter.selection.vm.empty2", RenderingUtils.prettyEmpty(sTransporterHost), RenderingUtils.prettyEmpty(tTransporterHost));

                if (sTransporterHost != null) {
                    // A fixed source gets a fitness result with score 0 on its own host. A
                    // non-fixed source that is not among the candidates yields null, so no path is
                    // searched and the selection ends in the empty-path alarm.
                    TransporterFitnessResult sTfr = sTransporterFixed ? new TransporterFitnessResult(sTransporterHost, 0f, sTransporterHost.getHost()) : sourceTransporterCandidates.get(sTransporterHost.getId());
                    if (sTfr != null) {
                        findBestTarget(sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths);
                    }
                } else if (hasAutomaticSourceTransporters) {
                    // Without a chosen source, every source candidate is tried against the
                    // targets, and all possible paths are collected.
                    for (TransporterFitnessResult sTfr : sourceTransporterCandidates.values()) {
                        findBestTarget(sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths);
                    }
                }

                alerter.l7info("services.transporter.selection.vm.found1", paths.size(), StringUtils.join(paths, "\r\n"));

                Map<Long, TransporterHost> deadTransporters = new HashMap<>(2);
                // The iterator drops paths with a dead end while the list is being walked. Dead
                // transporters are keyed by id, so one that appears in several paths is listed
                // once.
                for (Iterator<DataPath> iterator = paths.iterator(); iterator.hasNext(); ) {
                    DataPath dp = iterator.next();
                    // When both ends are the same transporter it is probed once, and the result is
                    // reused for the target.
                    boolean sameTransporter = dp.getSource().getId().equals(dp.getTarget().getId());
                    boolean sourceDead = !isTransporterAlive(dp.getSource(), null);
                    boolean targetDead = sameTransporter ? sourceDead : !isTransporterAlive(dp.getTarget(), null);

                    if (sourceDead) {
                        deadTransporters.put(dp.getSource().getId(), dp.getSource());
                    }
                    if (targetDead) {
                        deadTransporters.put(dp.getTarget().getId(), dp.getTarget());
                    }
                    if (sourceDead || targetDead) {
                        iterator.remove();
                    }
                }

                alerter.l7info("services.transporter.selection.vm.found2", deadTransporters.size(), paths.size());
                if (paths.isEmpty()) {
                    alarm(new NoTransportersAvailableForVmAlarm(job, siteRecoveryAction, srcInfo, deadTransporters.values(), describe(activity, hvType)));
                    return SelectAndLockTransportersResponse.fail(false);
                } else if (paths.size() == 1) {
                    sTransporterHost = paths.get(0).getSource();
                    tTransporterHost = paths.get(0).getTarget();
                } else {
                    DataPath bestPath = getBestDataPath(paths);
                    sTransporterHost = bestPath.getSource();
                    tTransporterHost = bestPath.getTarget();
                    alerter.l7info("services.transporter.selection.vm.found4", bestPath.toString());
                }
            }

            // Reached when the search left either end unset. The selection ends with a warning
            // instead of locking half a pair.
            if (sTransporterHost == null || tTransporterHost == null) {
                alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.ahdoc.cannot.detect", String.valueOf(sTransporterHost), String.valueOf(tTransporterHost));
                return SelectAndLockTransportersResponse.fail(false);
            }

            // Both transporters are reattached before their load is assigned and locked.
            sTransporterHost = (TransporterHost) gr.reattach(sTransporterHost);
            tTransporterHost = (TransporterHost) gr.reattach(tTransporterHost);

            alerter.l7info("services.transporter.selection.vm.load");
            return assignTransporterLoad(job, options, sourceVm, request.getStopListener(), request.getTransporterLoadResult(), request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
        } catch (Throwable t) {
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(false);
        } finally {
            releaseLoadBalancingLock();
        }
    }

}
