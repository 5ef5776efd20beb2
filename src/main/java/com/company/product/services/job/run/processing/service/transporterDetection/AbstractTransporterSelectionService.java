package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.Response;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.ict.events.LuNotAvailableAlarm;
import com.company.product.services.ict.events.SourceItemNotAvailableRunViaProxyAlarm;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionsAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersExistAlarm;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for transporter selection. It probes candidate transporters against the job's source and
 * target hosts and against each other, then returns sorted fitness results keyed by inventory vid
 * and by transporter id.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected JobService jobService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    protected BackupRepositoryService backupRepositoryService;

    @Autowired
    private BackupService backupService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    private final static ReentrantLock LOAD_BALANCING_LOCK = new ReentrantLock();
    private final static int LOAD_BALANCING_LOCK_WAIT_TIME = 30;

    public TransporterDetectionResponse detectTransporters(DetectTransportersRequest request) throws TransporterSelectionException {
        return doAutomaticTransporterDetection(request);
    }

    /**
     * Perform automatic transporter detection
     *
     * @param request - request
     * @return detection response with transporter fitness results and verdicts
     * @throws TransporterSelectionException on any failure during detection
     */

    private TransporterDetectionResponse doAutomaticTransporterDetection(DetectTransportersRequest request) throws TransporterSelectionException {
        // Any Throwable thrown during detection, runtime errors included, is rethrown wrapped in
        // TransporterSelectionException, so callers only ever see that one checked type.
        try {
            Job job = gr.reattach(request.getJob());
            JobOptions options = gr.reattach(request.getOptions());
            CommonConstants.HvType hvType = request.getHvType();

            TransporterDetectionResponse response = new TransporterDetectionResponse();

            List<? extends SourceObject> sourceObjects = request.getSourceObjects();
            Collection<TransporterHost> initialTransporters = transporterService.getAllTransporters();

            // With no transporters at all, nothing is probed; an alarm is raised and a dedicated
            // response is returned.
            if (initialTransporters.isEmpty()) {
                alarm(new NoTransportersExistAlarm(job, request.getSiteRecoveryAction()));
                return TransporterDetectionResponse.noTransportersExist();
            }

            // Transporters of the repositories used by the source objects are kept even when they
            // do not support the hypervisor type.
            Set<String> additionalTransporterVids = collectRepositoryTransporters(sourceObjects);

            //Check each transporter to determine whether it is OK or not
            List<TransporterHost> transporterHostList = new ArrayList<TransporterHost>(3);
            Map<String, TransporterHost> ipToTransporterMap = new HashMap<>(3);
            Map<Long, List<HostInfo>> transporterToIps = new HashMap<>(3);

            for (TransporterHost th : initialTransporters) {
                if (th.isAccessible()) {
                    // A transporter is dropped only when it is neither a repository transporter
                    // nor supports the hypervisor type. No verdict is recorded for it.
                    if (!additionalTransporterVids.contains(InventoryTypeService.toVid(th)) && !isTransporterSupportsHvType(th, hvType)) { //We ignore transporters that do not support hv type
                        alerter.l7info("services.transporter.selection.transporter.skip", new Object[]{th.getName()});
                        continue;
                    }
                    // The pool and repository filter applies to VMware jobs only.
                    if (CommonConstants.HvType.VMWARE.equals(hvType)) {
                        if (isTransporterNotInPoolOrBelongsToRepository(options, th, additionalTransporterVids)) {
                            continue;
                        }
                    }
                    // With remote resolution the map key is the bare host string and the HostInfo
                    // has a null port. In the other branch the key is "address_port" and the port
                    // is set.
                    if (getUseRemoteHostnameResolutionForTransporters()) { //Here we will not resolve transporter hostname here - we will use hostname instead

                        ipToTransporterMap.put(th.getHost(), th);
                        transporterToIps.put(th.getId(), CollectionUtils.arl(new HostInfo(th.getName(), th.getHost(), null, true, null).setProxyTransporter(th.getIsProxyTransporter())));
                        transporterHostList.add(th);
                        alerter.l7info("services.transporter.selection.host.candidate1", new Object[]{th.getName(), th.getHost()});
                    } else { //Here we resolve transporter's ip addresses
                        List<InetAddress> addresses = th.getIpAddresses();
                        List<HostInfo> list = new ArrayList<HostInfo>(2);
                        for (InetAddress address : addresses) {
                            ipToTransporterMap.put(String.format("%s_%s", address.getHostAddress(), th.getPort()), th);
                            list.add(new HostInfo(th.getName(), address.getHostAddress(), th.getPort(), true, null).setProxyTransporter(th.getIsProxyTransporter()));
                        }

                        transporterToIps.put(th.getId(), list);

                        // A transporter without addresses still appears in transporterToIps with
                        // an empty list, but it is not a candidate and gets a NO_VALID_IP verdict.
                        if (!addresses.isEmpty()) {
                            transporterHostList.add(th);
                            alerter.l7info("services.transporter.selection.host.candidate1", new Object[]{th.getName(), CollectionUtils.toString(list)});
                        } else {
                            alerter.l7info("services.transporter.selection.transporter.skip3", new Object[]{th.getName()});
                            response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NO_VALID_IP));
                        }
                    }
                } else { //Transporter in other than OK state

                    alerter.l7info("services.transporter.selection.transporter.skip4", new Object[]{th.getName()});
                    response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NOT_OK_STATE));
                }
            }

            // The response is returned as is, carrying the verdicts so far but without the
            // FINISHED result set below.
            if (transporterHostList.isEmpty()) {
                alarm(new NoTransportersAvailableAlarm(job, request.getSiteRecoveryAction(), response.getTransporterVerdicts()));
                return response;
            }

            Map<String, HostInfo> hostnameToHostInfo = new HashMap<String, HostInfo>(3);
            Map<String, List<VirtualHost>> hostnameToHosts = new HashMap<String, List<VirtualHost>>(3);
            Map<String, VirtualHost> vidToHost = new HashMap<>(3);
            Map<Long, List<SourceObject>> hostToSourceObjects = new HashMap<>(3);

            // Read once so all hosts in this run use the same resolution mode.
            boolean useRemoteHostnameResolution = getUseRemoteHostnameResolutionForHosts();

            // Both the source host and the target LU host of each object are registered. Missing
            // hosts are ignored.
            for (SourceObject sourceObject : sourceObjects) {

                Identifiable sourceVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
                VirtualHost sourceHost = getSourceHost(sourceVm);
                if (sourceHost != null) {
                    addHost(sourceHost, hostnameToHostInfo, hostnameToHosts, vidToHost, hostToSourceObjects, sourceObject, useRemoteHostnameResolution);
                }

                Identifiable targetLuObject = InventoryUtils.get(gr, sourceObject.getTargetLuVid());
                VirtualHost targetHost = getTargetHost(targetLuObject);
                if (targetHost != null) {
                    addHost(targetHost, hostnameToHostInfo, hostnameToHosts, vidToHost, hostToSourceObjects, sourceObject, useRemoteHostnameResolution);
                }
            }

            List<HostInfo> hosts = new ArrayList<HostInfo>(hostnameToHostInfo.values());

            Map<String, List<TransporterFitnessResult>> luVidToFitnessResults = new HashMap<String, List<TransporterFitnessResult>>(10);
            Map<Long, List<TransporterFitnessResult>> transporterToFitnessResults = new HashMap<>(3);

            for (TransporterHost th : transporterHostList) {
                // The stop flag is checked before each transporter's probe. The returned response
                // is new, so verdicts collected so far are dropped.
                if (request.isStopped()) {
                    return (TransporterDetectionResponse) new TransporterDetectionResponse().stopped();
                }

                List<HostInfo> hostsToCheck = new ArrayList<HostInfo>(hosts.size() + 3);

                // A firewalled transporter gets no transporter targets and no host targets, so its
                // list stays empty and it is skipped below without any verdict.
                if (!th.getFirewalled()) {
                    // Each non-firewalled transporter probes every other candidate's addresses,
                    // including those of firewalled transporters. A transporter with no addresses
                    // contributes an empty list.
                    for (Long id : transporterToIps.keySet()) {

                        if (id.equals(th.getId())) {
                            continue;
                        }

                        hostsToCheck.addAll(transporterToIps.get(id));
                    }
                }

                // If the job has a pool, only transporters of that pool (matched by id) probe the
                // hosts. Repository transporters outside the pool still probe other transporters.
                // Any other transporter is skipped entirely, transporter probes included.
                if (!th.getFirewalled() && isTransporterSupportsHvType(th, hvType)) {
                    //Hosts are probed only by transporters of the job's pool,
                    //or by any transporter when no pool is set
                    if (options.getTransporterPool() != null) {
                        if (th.getTransporterPool() != null && th.getTransporterPool().getId().equals(options.getTransporterPool().getId())) {
                            hostsToCheck.addAll(hosts);
                        } else if (additionalTransporterVids.contains(InventoryTypeService.toVid(th))) {
                            //repository transporters are still probed against the other transporters
                        } else {
                            continue;
                        }
                    } else {
                        hostsToCheck.addAll(hosts);
                    }
                }
                // Firewalled transporters and transporters outside the job's pool end up here with
                // nothing to probe.
                if (hostsToCheck.isEmpty()) {
                    // Nothing to probe from this transporter
                    continue;
                }

                alerter.l7info("services.transporter.selection.probe.start", new Object[]{th.getName(), StringUtils.join(hostsToCheck, "\r\n")});
                TransporterAvailableForResponse transporterAvailableForResponse = null;
                // A TransporterServiceException is logged and leaves the response null, so the
                // transporter gets the same CANNOT_PING verdict as an unreachable one.
                try {
                    TransporterHost proxyTrans = th.getProxyTransporterFromDeploymentInfo(gr);
                    TransporterAvailableForJobsRequest avRequest = new TransporterAvailableForJobsRequest(th, proxyTrans, hostsToCheck);
                    transporterAvailableForResponse = transporterService.isTransporterAvailableFor(avRequest);
                } catch (TransporterServiceException e) {

                    alerter.error(e);
                }
                if (transporterAvailableForResponse != null && transporterAvailableForResponse.isTransporterAvailable()) {
                    // An "available" answer without an availability map is not usable and is
                    // recorded as WRONG_RESPONSE.
                    if (transporterAvailableForResponse.getAvailabilityInfo() == null) {

                        alerter.l7warn("services.transporter.selection.probe.result2", new Object[]{th.getName()});
                        response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.WRONG_RESPONSE));
                        continue;
                    }
                    Map<String, AvailabilityInfo> hostAvailability = transporterAvailableForResponse.getAvailabilityInfo();
                    for (HostInfo hostInfo : hostsToCheck) {
                        // Availability is looked up by the host string only; the port is not part
                        // of this key.
                        AvailabilityInfo avInfo = hostAvailability.get(hostInfo.getHost());
                        Float fitnessValue = avInfo.getFitness();

                        String addressChecked = avInfo.getAddress();

                        List<VirtualHost> correspondingHosts = hostnameToHosts.get(hostInfo.getHost());
                        TransporterHost targetTransporter = ipToTransporterMap.get(String.format("%s_%s", hostInfo.getHost(), hostInfo.getPort()));

                        // Entries that match neither a known hostname nor a transporter address
                        // are only logged.
                        if ((correspondingHosts == null || correspondingHosts.isEmpty()) && targetTransporter == null) {

                            alerter.l7info("services.transporter.selection.probe.result5", new Object[]{hostInfo.getHost(), addressChecked, th.getName()});
                            continue;
                        }

                        // A match on a transporter address takes precedence over a match on a
                        // hostname.
                        if (targetTransporter != null) {
                            handleTargetTransporterAvailabilityCheckResult(th, targetTransporter, avInfo, addressChecked, fitnessValue, response, transporterToFitnessResults);
                        } else {
                            // One probe result applies to every virtual host registered under the
                            // same hostname.
                            for (VirtualHost host : correspondingHosts) {
                                boolean canUseTransporter = avInfo.isAvailable();
                                // fitnessValue is declared outside this host loop, so a value
                                // replaced by the hot-add check or by refinement carries over to
                                // later hosts that share the same hostname.
                                if (forceHotAdd(options)) { //Hot-add only option is selected
                                    Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(th, host, hostToSourceObjects.get(host.getId()));
                                    canUseTransporter = checkResult.getOne();
                                    if (canUseTransporter) {
                                        fitnessValue = checkResult.getTwo();
                                    }
                                } else {
                                    // Hot-add is tried only as a fallback when the host is not
                                    // directly reachable and hot-add is allowed. Its fitness
                                    // replaces the probe fitness only when it succeeds.
                                    if (!canUseTransporter && allowHotAdd(options)) {
                                        //Host is not reachable directly, try hot-add instead
                                        Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(th, host, hostToSourceObjects.get(host.getId()));
                                        canUseTransporter = checkResult.getOne();
                                        if (canUseTransporter) {
                                            fitnessValue = checkResult.getTwo();
                                        }
                                    }
                                }

                                if (canUseTransporter) {
                                    // The result is stored under every parent vid and under the
                                    // host vid, so a lookup by any of them finds this transporter.
                                    Identifiable[] parents = getHostParents(host);

                                    fitnessValue = refineHostTransporterFitnessValue(host, th, fitnessValue);

                                    for (Identifiable parent : parents) {
                                        String vid = InventoryTypeService.toVid(parent);
                                        if (!luVidToFitnessResults.containsKey(vid)) {
                                            luVidToFitnessResults.put(vid, new ArrayList<TransporterFitnessResult>(2));
                                        }

                                        luVidToFitnessResults.get(vid).add(new TransporterFitnessResult(th, fitnessValue, addressChecked));
                                    }

                                    String hostVid = InventoryTypeService.toVid(host);
                                    if (!luVidToFitnessResults.containsKey(hostVid)) {
                                        luVidToFitnessResults.put(hostVid, new ArrayList<TransporterFitnessResult>(2));
                                    }

                                    luVidToFitnessResults.get(hostVid).add(new TransporterFitnessResult(th, fitnessValue, addressChecked));

                                    alerter.l7info("services.transporter.selection.probe.result4", new Object[]{host.getName(), addressChecked, th.getName(), fitnessValue, Arrays.toString(parents)});
                                } else {
                                    // This CANNOT_PING verdict is also recorded when direct access
                                    // was fine but a forced hot-add check failed.
                                    response.addTransporterToHostVerdict(TransporterDetectionResponse.Verdict.targetHostNotAvailable(th, host.getName(), addressChecked, TransporterDetectionResponse.REASON.CANNOT_PING));
                                    alerter.l7info("services.transporter.selection.probe.result3", new Object[]{host.getName(), addressChecked, th.getName()});
                                }
                            }
                        }
                    }
                } else {

                    alerter.l7info("services.transporter.selection.probe.result1", new Object[]{th.getName()});
                    response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.CANNOT_PING));
                }
            }

            // Each list is ordered by TransporterFitnessResult's own ordering, so callers can rely
            // on position within a list.
            for (List<TransporterFitnessResult> result : luVidToFitnessResults.values()) {
                Collections.sort(result);
            }

            for (List<TransporterFitnessResult> result : transporterToFitnessResults.values()) {
                Collections.sort(result);
            }

            alerter.l7info("services.transporter.selection.probe.final.result", new Object[]{luVidToFitnessResults});
            response.setLuVidToTransporter(luVidToFitnessResults)
                    .setTransporterIdToTransporter(transporterToFitnessResults).setResult(Response.RESULT.FINISHED);

            // When nothing is available for a backup job, only the first source object is checked
            // for a proxy transporter. If one is found, the proxy alarms replace the generic
            // alarms below.
            if (!response.hasAvailableTransporters()) {
                TransporterHost proxyTransporter = null;
                SourceItem sourceItem = null;
                if (!request.getSourceObjects().isEmpty() && job.getType() == Job.TYPE.BACKUP) {
                    sourceItem = InventoryUtils.getExisting(gr, request.getSourceObjects().get(0).getSourceVid());
                    if (sourceItem instanceof ProxyTransporterAware) {
                        proxyTransporter = ((ProxyTransporterAware) sourceItem).getProxyTransporterFromVm(gr);
                    }
                }
                if (Objects.nonNull(proxyTransporter) && Objects.nonNull(sourceItem)) {
                    NotAvailableItemInfo luInfo = new NotAvailableItemInfo(sourceItem, Hierarchical.CONDITION.INACCESSIBLE);

                    alerter.alarmError(EventConstants.SOURCE.ICT, new LuNotAvailableAlarm(job, luInfo.getItem(), luInfo.getCondition()));
                    TransporterDetectionResponse.Verdict verdict = TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(proxyTransporter, TransporterDetectionResponse.REASON.CANNOT_PING);
                    if (verdict != null) {
                        alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotAvailableRunViaProxyAlarm(job, sourceItem, proxyTransporter.getHost(), eventRenderingService.describe(request.getActivity(), hvType, InventoryTypeService.toVid(proxyTransporter))));
                    }
                    return response;
                }

                // No transporter-to-host verdicts means every failure happened at the transporter
                // level, so the generic no-transporters alarm is raised. Otherwise the alarm lists
                // the failed connections.
                if (response.getTransporterToHostVerdicts().isEmpty()) {
                    createNoTransporterAvailableAlarm(job, request.getSiteRecoveryAction(), response);
                    return response;
                }
                alarm(new NoTransporterToHostConnectionsAlarm(job, request.getSiteRecoveryAction(), response.getTransporterToHostVerdicts(),
                        describe(request.getActivity(), request.getHvType())));
            }

            return response;
        } catch (Throwable e) {
            throw new TransporterSelectionException(e);
        }
    }

    /**
     * Transporter-to-transporter results are stored under the probing transporter's id. Each entry
     * names the transporter that was reached.
     */
    protected void handleTargetTransporterAvailabilityCheckResult(TransporterHost th,
                                                                  TransporterHost targetTransporter,
                                                                  AvailabilityInfo avInfo,
                                                                  String addressChecked,
                                                                  Float fitnessValue,
                                                                  TransporterDetectionResponse response,
                                                                  Map<Long, List<TransporterFitnessResult>> transporterToFitnessResults) {
        if (!avInfo.isAvailable()) {
            response.addTransporterToTransporterVerdict(TransporterDetectionResponse.Verdict.targetTransporterNotAvailable(th, targetTransporter.getName(), addressChecked, TransporterDetectionResponse.REASON.CANNOT_PING));
            alerter.l7info("services.transporter.selection.probe.result6", new Object[]{targetTransporter.getName(), addressChecked, th.getName()});
        } else {
            if (!transporterToFitnessResults.containsKey(th.getId())) {
                transporterToFitnessResults.put(th.getId(), new ArrayList<TransporterFitnessResult>(2));
            }

            transporterToFitnessResults.get(th.getId()).add(new TransporterFitnessResult(targetTransporter, fitnessValue, addressChecked));
            alerter.l7info("services.transporter.selection.probe.result7", new Object[]{targetTransporter.getName(), addressChecked, th.getName(), fitnessValue});
        }
    }

    private boolean autoSelectReplacementTransporter(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementMode) {
        return CommonConstants.REPLACEMENT_TRANSPORTER_MODE.AUTO.equals(replacementMode);
    }

    private boolean manualSelectReplacementTransporter(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementMode) {
        return CommonConstants.REPLACEMENT_TRANSPORTER_MODE.CUSTOM.equals(replacementMode);
    }

    private boolean useOnlyPrimaryTransporter(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementMode) {
        return CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE.equals(replacementMode);
    }

    /**
     * Protected so subclasses can choose the alarm raised when only transporter-level verdicts
     * exist.
     */
    protected void createNoTransporterAvailableAlarm(Job job, SiteRecoveryAction siteRecoveryAction, TransporterDetectionResponse response) {
        alarm(new NoTransportersAvailableAlarm(job, siteRecoveryAction, response.getTransporterVerdicts()));
    }

    /**
     * Returns the fitness unchanged.
     */
    private Float refineHostTransporterFitnessValue(VirtualHost host, TransporterHost th, Float originalFitnessValue) {
        return originalFitnessValue;
    }

    /**
     * Hook for subclasses; by default the fitness is returned unchanged.
     */
    protected Float refineSourceHostTransporterFitnessValueForSourceObject(Float originalFitnessValue,
                                                                           Job.TYPE jobType,
                                                                           JobOptions options,
                                                                           boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return originalFitnessValue;
    }

    /**
     * Hook for subclasses; by default the fitness is returned unchanged.
     */
    protected Float refineTargetHostTransporterFitnessValueForSourceObject(Float originalFitnessValue,
                                                                           Job.TYPE jobType,
                                                                           JobOptions options,
                                                                           boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return originalFitnessValue;
    }
}
