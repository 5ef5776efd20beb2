package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.Response;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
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
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.events.BackupRepositoryTransporterNotAvailableAlarm;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError12;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex125;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex126;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex127;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ManualTransporterValidationResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotBeUsedAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotConnectToFixedTransporterAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotConnectToHostAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableWithReplacementAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionsAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToTransporterConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableForVmAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersExistAlarm;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base for transporter selection. It probes candidate transporters against the job's source and
 * target hosts and against each other, then returns sorted fitness results keyed by inventory vid
 * and by transporter id.
 * <p>
 * Subclasses supply the host hierarchy and proxy transporter lookups, while the selection flow here
 * stays the same for each hypervisor type. It builds per-transporter load requests, locks and
 * unlocks the chosen transporters, raises connection alarms and scores candidate data paths between
 * source and target.
 * <p>
 * Transporters that were chosen by hand, or configured as fixed, are validated before a job uses
 * them. The source and target sides are checked separately, and then the path between them is
 * checked. Subclasses supply the reachability, hypervisor-support and power-state checks.
 * <p>
 * Helper methods check settings-driven skip flags, filter hosts by pool membership, and trim sorted
 * data paths by a cost threshold or percentage.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    /**
     * Every log line and every alarm in this class goes through this alerter: l7info and l7warn
     * for progress, error for caught throwables, and alarmError both through alarm() and in the
     * two direct ICT alarms raised at the end of detection.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    /**
     * Back end for every transporter operation used here: the isTransporterAvailableFor probes,
     * isTransporterAvailable liveness checks, powering-off state, current and pending load
     * statistics, lock and unlock, and load assignment and removal.
     */
    @Autowired
    protected TransporterService transporterService;

    /**
     * Builds the JobTypeDescriptor that most alarms carry; the two describe helpers forward to it,
     * and detection and the EventError12 alarm of fixed detection also call it directly.
     */
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Used only to read the proxy transporter from the job options just before locking, in
     * assignTransporterLoad and in selectAndLockTransportersAgain.
     */
    @Autowired
    protected JobService jobService;

    /**
     * Reports the transporters tied to a backup object at a savepoint;
     * collectRepositoryTransporters adds them to the set of transporters that bypass the hv type
     * and pool filters.
     */
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Resolves the repository that actually holds a backup object at a given savepoint; fixed
     * detection takes the source transporter from it for replication from a backup, backup copy,
     * flash boot and VM recovery.
     */
    @Autowired
    protected BackupRepositoryService backupRepositoryService;

    /**
     * Lists the members of a federated repository so that each member's transporter can be
     * collected once.
     */
    @Autowired
    private BackupService backupService;

    /**
     * Source of the switches used here: remote hostname resolution for hosts and for transporters,
     * skipping manual data path validation, single transporter with SAN, and the path cost
     * variation mode and its limits.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Static, so one lock is shared by every instance and thread of every subclass.
     * getBestDataPath takes it before reading load statistics; selectAndLockTransporters releases
     * it in its finally block, and assignTransporterLoad also hands releaseLoadBalancingLock to
     * the load request. Being reentrant, it can be held more than once by one thread, and each
     * release call drops only one hold.
     */
    private final static ReentrantLock LOAD_BALANCING_LOCK = new ReentrantLock();
    private final static int LOAD_BALANCING_LOCK_WAIT_TIME = 30;

    /**
     * Public entry used by callers and by initializeDeferredResponse when a job's detection
     * response was deferred; all the work happens in the private method below.
     */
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
        // Any Throwable raised in the body, from lookups, probes or alarms, is wrapped into
        // TransporterSelectionException at the end, so callers deal with a single checked
        // exception type.
        try {
            Job job = gr.reattach(request.getJob());
            JobOptions options = gr.reattach(request.getOptions());
            // The hv type read here is what every transporter is checked against, both when
            // filtering candidates and again before it is allowed to probe hosts.
            CommonConstants.HvType hvType = request.getHvType();

            TransporterDetectionResponse response = new TransporterDetectionResponse();

            List<? extends SourceObject> sourceObjects = request.getSourceObjects();
            // Every known transporter is fetched regardless of state, so inaccessible ones can
            // still be reported with a NOT_OK_STATE verdict in the loop below.
            Collection<TransporterHost> initialTransporters = transporterService.getAllTransporters();

            // With no transporter defined at all nothing is probed: NoTransportersExistAlarm is
            // raised and the dedicated noTransportersExist response is returned instead of the one
            // being built.
            if (initialTransporters.isEmpty()) {
                alarm(new NoTransportersExistAlarm(job, request.getSiteRecoveryAction()));
                return TransporterDetectionResponse.noTransportersExist();
            }

            // Vids of transporters bound to the target repositories or source backups of all
            // objects. Membership lets a transporter pass the hv type filter and the VMWARE pool
            // filter, and keeps it in the probe loop even when it is outside the job's pool.
            Set<String> additionalTransporterVids = collectRepositoryTransporters(sourceObjects);

            //Check each transporter to determine whether it is OK or not
            List<TransporterHost> transporterHostList = new ArrayList<TransporterHost>(3);
            // Keyed by an address_port string so that a probed HostInfo can be matched back to the
            // transporter that owns that address; hypervisor hosts are looked up separately, by
            // address alone.
            Map<String, TransporterHost> ipToTransporterMap = new HashMap<>(3);
            // Transporter id to the HostInfo entries under which other transporters probe it;
            // these entries are what measure transporter-to-transporter links.
            Map<Long, List<HostInfo>> transporterToIps = new HashMap<>(3);

            for (TransporterHost th : initialTransporters) {
                if (th.isAccessible()) {
                    // A transporter lacking the job's hv type is dropped unless it belongs to a
                    // repository; it gets a log entry but no verdict, so it does not appear in
                    // later alarms.
                    if (!additionalTransporterVids.contains(InventoryTypeService.toVid(th)) && !isTransporterSupportsHvType(th, hvType)) { //We ignore transporters that do not support hv type
                        alerter.l7info("services.transporter.selection.transporter.skip", new Object[]{th.getName()});
                        continue;
                    }
                    // Pool membership is filtered at this point only for VMWARE jobs; for other hv
                    // types the pool is applied later, when deciding which transporters may probe
                    // the hosts.
                    if (CommonConstants.HvType.VMWARE.equals(hvType)) {
                        if (isTransporterNotInPoolOrBelongsToRepository(options, th, additionalTransporterVids)) {
                            continue;
                        }
                    }
                    // With remote resolution the key is "host_null", as the HostInfo has a null
                    // port. In the other branch the key is "address_port" and the port is set.
                    if (getUseRemoteHostnameResolutionForTransporters()) { //Here we will not resolve transporter hostname here - we will use hostname instead

                        // No address is checked in this branch, so every transporter reaching it
                        // becomes a candidate, with a single HostInfo built from its host string
                        // and a null port.
                        ipToTransporterMap.put(String.format("%s_%s", th.getHost(), null), th);
                        transporterToIps.put(th.getId(), CollectionUtils.arl(new HostInfo(th.getName(), th.getHost(), null, true, null).setProxyTransporter(th.getIsProxyTransporter())));
                        transporterHostList.add(th);
                        alerter.l7info("services.transporter.selection.host.candidate1", new Object[]{th.getName(), th.getHost()});
                    } else { //Here we resolve transporter's ip addresses
                        // Each resolved address gives one map key and one HostInfo carrying the
                        // transporter port. Example: two addresses A and B on port 9000 produce
                        // keys A_9000 and B_9000, both pointing at this transporter, and two
                        // entries in its HostInfo list.
                        List<InetAddress> addresses = th.getIpAddresses();
                        List<HostInfo> list = new ArrayList<HostInfo>(2);
                        for (InetAddress address : addresses) {
                            ipToTransporterMap.put(String.format("%s_%s", address.getHostAddress(), th.getPort()), th);
                            list.add(new HostInfo(th.getName(), address.getHostAddress(), th.getPort(), true, null).setProxyTransporter(th.getIsProxyTransporter()));
                        }

                        // The id is mapped even when the list is empty, so other transporters
                        // simply add nothing for it when collecting peers to probe.
                        transporterToIps.put(th.getId(), list);

                        // Only a transporter with at least one resolved address becomes a
                        // candidate; without one it gets a NO_VALID_IP verdict, is never probed,
                        // and cannot be reached as a peer.
                        if (!addresses.isEmpty()) {
                            transporterHostList.add(th);
                            alerter.l7info("services.transporter.selection.host.candidate1", new Object[]{th.getName(), CollectionUtils.toString(list)});
                        } else {
                            alerter.l7info("services.transporter.selection.transporter.skip3", new Object[]{th.getName()});
                            response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NO_VALID_IP));
                        }
                    }
                } else { //Transporter in other than OK state

                    // Inaccessible transporters are never probed; their NOT_OK_STATE verdict is
                    // what NoTransportersAvailableAlarm lists if no candidate remains.
                    alerter.l7info("services.transporter.selection.transporter.skip4", new Object[]{th.getName()});
                    response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NOT_OK_STATE));
                }
            }

            // No candidate survived the filters: the alarm lists the verdicts gathered so far and
            // the response goes back without fitness maps and without the FINISHED result that is
            // set only after probing.
            if (transporterHostList.isEmpty()) {
                alarm(new NoTransportersAvailableAlarm(job, request.getSiteRecoveryAction(), response.getTransporterVerdicts()));
                return response;
            }

            // Host address to the HostInfo probed for it; one entry per distinct address, even
            // when several hosts share that address.
            Map<String, HostInfo> hostnameToHostInfo = new HashMap<String, HostInfo>(3);
            // Host address to every VirtualHost reachable at it, so that one probe result is
            // applied to each host behind that address.
            Map<String, List<VirtualHost>> hostnameToHosts = new HashMap<String, List<VirtualHost>>(3);
            // Registered hosts by vid; addHost leaves any host already present untouched.
            Map<String, VirtualHost> vidToHost = new HashMap<>(3);
            // Host id to the source objects that led to it; the hot-add checks receive this list
            // for the host being evaluated.
            Map<Long, List<SourceObject>> hostToSourceObjects = new HashMap<>(3);

            boolean useRemoteHostnameResolution = getUseRemoteHostnameResolutionForHosts();

            // Both the source host and the target host of each object are collected into the
            // shared maps; a null host on either side, as getSourceHost or getTargetHost may
            // return, is skipped.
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

            // Distinct host addresses to probe, taken once and shared by every transporter that is
            // allowed to probe hosts.
            List<HostInfo> hosts = new ArrayList<HostInfo>(hostnameToHostInfo.values());

            // LU vid to fitness results; each success is stored under the host's vid and every
            // parent vid, and getBestTransporterListFor reads it later during per-object
            // selection.
            Map<String, List<TransporterFitnessResult>> luVidToFitnessResults = new HashMap<String, List<TransporterFitnessResult>>(10);
            // Transporter id to the transporters it reached, filled by
            // handleTargetTransporterAvailabilityCheckResult and later read as
            // transporterToTransporter during selection.
            Map<Long, List<TransporterFitnessResult>> transporterToFitnessResults = new HashMap<>(3);

            for (TransporterHost th : transporterHostList) {
                // The stop flag is checked once per transporter before its probe; a stop discards
                // all verdicts and fitness collected so far and returns a fresh stopped response.
                if (request.isStopped()) {
                    return (TransporterDetectionResponse) new TransporterDetectionResponse().stopped();
                }

                // Peers are added first and hosts after, which is also the order shown in the
                // probe start log.
                List<HostInfo> hostsToCheck = new ArrayList<HostInfo>(hosts.size() + 3);

                // A transporter that is not firewalled probes the HostInfo entries of every other
                // transporter, skipping its own id; a firewalled one probes no peers.
                if (!th.getFirewalled()) {
                    for (Long id : transporterToIps.keySet()) {

                        if (id.equals(th.getId())) {
                            continue;
                        }

                        hostsToCheck.addAll(transporterToIps.get(id));
                    }
                }

                // Hosts are added only for an unfirewalled transporter that supports the hv type,
                // so a repository transporter kept for another hv type probes peers only. With a
                // pool set, only transporters of that pool may probe hosts.
                if (!th.getFirewalled() && isTransporterSupportsHvType(th, hvType)) {
                    //Hosts are probed only by transporters of the job's pool,
                    //or by any transporter when no pool is set
                    if (options.getTransporterPool() != null) {
                        // Pools are compared by id; a transporter without a pool never probes
                        // hosts when the job names one.
                        if (th.getTransporterPool() != null && th.getTransporterPool().getId().equals(options.getTransporterPool().getId())) {
                            hostsToCheck.addAll(hosts);
                        } else if (additionalTransporterVids.contains(InventoryTypeService.toVid(th))) {
                            //repository transporters are still probed against the other transporters
                        } else {
                            // continue drops this transporter entirely for this run, including the
                            // peer entries already queued for it.
                            continue;
                        }
                    } else {
                        hostsToCheck.addAll(hosts);
                    }
                }
                // Every firewalled transporter ends here, since both blocks above require an
                // unfirewalled one; like any transporter with nothing to probe it gets neither a
                // verdict nor a fitness entry.
                if (hostsToCheck.isEmpty()) {
                    // Nothing to probe from this transporter
                    continue;
                }

                alerter.l7info("services.transporter.selection.probe.start", new Object[]{th.getName(), StringUtils.join(hostsToCheck, "\r\n")});
                TransporterAvailableForResponse transporterAvailableForResponse = null;
                try {
                    // The proxy read from the transporter's deployment info, which may be null, is
                    // sent with the host list in one request that covers peers and hosts together.
                    TransporterHost proxyTrans = th.getProxyTransporterFromDeploymentInfo(gr);
                    TransporterAvailableForJobsRequest avRequest = new TransporterAvailableForJobsRequest(th, proxyTrans, hostsToCheck);
                    transporterAvailableForResponse = transporterService.isTransporterAvailableFor(avRequest);
                } catch (TransporterServiceException e) {

                    // A failed probe is only logged; the response stays null and the transporter
                    // then gets the CANNOT_PING verdict of the else branch below.
                    alerter.error(e);
                }
                if (transporterAvailableForResponse != null && transporterAvailableForResponse.isTransporterAvailable()) {
                    // An available transporter without a per-address map cannot be scored: it gets
                    // a WRONG_RESPONSE verdict and contributes no fitness at all.
                    if (transporterAvailableForResponse.getAvailabilityInfo() == null) {

                        alerter.l7warn("services.transporter.selection.probe.result2", new Object[]{th.getName()});
                        response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.WRONG_RESPONSE));
                        continue;
                    }
                    Map<String, AvailabilityInfo> hostAvailability = transporterAvailableForResponse.getAvailabilityInfo();
                    for (HostInfo hostInfo : hostsToCheck) {
                        // Looked up by the HostInfo host string; the code expects the response map
                        // to hold an entry for each host sent, since avInfo is used directly.
                        AvailabilityInfo avInfo = hostAvailability.get(hostInfo.getHost());
                        Float fitnessValue = avInfo.getFitness();

                        // The address actually checked is stored with each fitness result and
                        // verdict for this entry, so alarms and logs show which address answered.
                        String addressChecked = avInfo.getAddress();

                        List<VirtualHost> correspondingHosts = hostnameToHosts.get(hostInfo.getHost());
                        // Same address_port key format used when the map was built. Transporter
                        // entries were registered with their transporter port, or null under
                        // remote resolution, and their peer HostInfo entries carry the same port,
                        // so peers match here while hosts are found through hostnameToHosts.
                        TransporterHost targetTransporter = ipToTransporterMap.get(String.format("%s_%s", hostInfo.getHost(), hostInfo.getPort()));

                        // An address that is neither a registered host nor a registered
                        // transporter is only logged.
                        if ((correspondingHosts == null || correspondingHosts.isEmpty()) && targetTransporter == null) {

                            alerter.l7info("services.transporter.selection.probe.result5", new Object[]{hostInfo.getHost(), addressChecked, th.getName()});
                            continue;
                        }

                        // A transporter match takes precedence: if a host and a transporter share
                        // the address and port, the result counts only as a peer link, not as host
                        // reachability.
                        if (targetTransporter != null) {
                            handleTargetTransporterAvailabilityCheckResult(th, targetTransporter, avInfo, addressChecked, fitnessValue, response, transporterToFitnessResults);
                        } else {
                            for (VirtualHost host : correspondingHosts) {
                                // Starts from the direct probe verdict; hot-add can still change
                                // both the verdict and the fitness value below.
                                boolean canUseTransporter = avInfo.isAvailable();
                                // With hot-add forced, the direct verdict is ignored and the
                                // hot-add check alone decides; its fitness replaces the probed
                                // value only when it succeeds. The default forceHotAdd returns
                                // false.
                                if (forceHotAdd(options)) { //Hot-add only option is selected
                                    Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(th, host, hostToSourceObjects.get(host.getId()));
                                    canUseTransporter = checkResult.getOne();
                                    if (canUseTransporter) {
                                        fitnessValue = checkResult.getTwo();
                                    }
                                } else {
                                    // Without forcing, hot-add is only a fallback, tried when the
                                    // direct probe failed and the options allow hot-add; the
                                    // default allowHotAdd returns false.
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
                                    // Parents come from the subclass; the same fitness is stored
                                    // under each parent vid and under the host vid, so selection
                                    // can look up by whichever LU object it resolves first.
                                    Identifiable[] parents = getHostParents(host);

                                    // refineHostTransporterFitnessValue returns its input
                                    // unchanged, so the stored value is the probe's fitness or the
                                    // hot-add check's fitness.
                                    fitnessValue = refineHostTransporterFitnessValue(host, th, fitnessValue);

                                    for (Identifiable parent : parents) {
                                        String vid = InventoryTypeService.toVid(parent);
                                        if (!luVidToFitnessResults.containsKey(vid)) {
                                            luVidToFitnessResults.put(vid, new ArrayList<TransporterFitnessResult>(2));
                                        }

                                        luVidToFitnessResults.get(vid).add(new TransporterFitnessResult(th, fitnessValue, addressChecked));
                                    }

                                    // The host's own vid is always a key, even when the subclass
                                    // returns no parents.
                                    String hostVid = InventoryTypeService.toVid(host);
                                    if (!luVidToFitnessResults.containsKey(hostVid)) {
                                        luVidToFitnessResults.put(hostVid, new ArrayList<TransporterFitnessResult>(2));
                                    }

                                    luVidToFitnessResults.get(hostVid).add(new TransporterFitnessResult(th, fitnessValue, addressChecked));

                                    alerter.l7info("services.transporter.selection.probe.result4", new Object[]{host.getName(), addressChecked, th.getName(), fitnessValue, Arrays.toString(parents)});
                                } else {
                                    // Unreachable host for this transporter: a CANNOT_PING host
                                    // verdict is added, and these verdicts feed
                                    // NoTransporterToHostConnectionsAlarm when no transporter is
                                    // usable overall.
                                    response.addTransporterToHostVerdict(TransporterDetectionResponse.Verdict.targetHostNotAvailable(th, host.getName(), addressChecked, TransporterDetectionResponse.REASON.CANNOT_PING));
                                    alerter.l7info("services.transporter.selection.probe.result3", new Object[]{host.getName(), addressChecked, th.getName()});
                                }
                            }
                        }
                    }
                } else {

                    // Covers both a null probe response, after an error, and a transporter that
                    // reports itself unavailable.
                    alerter.l7info("services.transporter.selection.probe.result1", new Object[]{th.getName()});
                    response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.CANNOT_PING));
                }
            }

            // Each list is sorted by TransporterFitnessResult's own ordering, so readers that walk
            // a list in order see candidates in that order; selection keeps it through a
            // LinkedHashMap.
            for (List<TransporterFitnessResult> result : luVidToFitnessResults.values()) {
                Collections.sort(result);
            }

            for (List<TransporterFitnessResult> result : transporterToFitnessResults.values()) {
                Collections.sort(result);
            }

            alerter.l7info("services.transporter.selection.probe.final.result", new Object[]{luVidToFitnessResults});
            // FINISHED is set here, once probing has run over every candidate; the earlier returns
            // do not reach this call.
            response.setLuVidToTransporter(luVidToFitnessResults)
                    .setTransporterIdToTransporter(transporterToFitnessResults).setResult(Response.RESULT.FINISHED);

            // The response decides from the two maps just set whether any usable transporter was
            // found; only when none was do the alarms below apply.
            if (!response.hasAvailableTransporters()) {
                TransporterHost proxyTransporter = null;
                SourceItem sourceItem = null;
                // Only backup jobs with at least one object are examined, and only the first
                // object's source item is checked for a proxy transporter of its own.
                if (!request.getSourceObjects().isEmpty() && job.getType() == Job.TYPE.BACKUP) {
                    sourceItem = InventoryUtils.getExisting(gr, request.getSourceObjects().get(0).getSourceVid());
                    if (sourceItem instanceof ProxyTransporterAware) {
                        proxyTransporter = ((ProxyTransporterAware) sourceItem).getProxyTransporterFromVm(gr);
                    }
                }
                // When that item has its own proxy transporter, an LU-unavailable alarm and a
                // run-via-proxy alarm, both with ICT source, replace the generic alarms below and
                // the response returns as it is.
                if (Objects.nonNull(proxyTransporter) && Objects.nonNull(sourceItem)) {
                    NotAvailableItemInfo luInfo = new NotAvailableItemInfo(sourceItem, Hierarchical.CONDITION.INACCESSIBLE);

                    alerter.alarmError(EventConstants.SOURCE.ICT, new LuNotAvailableAlarm(job, luInfo.getItem(), luInfo.getCondition()));
                    TransporterDetectionResponse.Verdict verdict = TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(proxyTransporter, TransporterDetectionResponse.REASON.CANNOT_PING);
                    if (verdict != null) {
                        alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotAvailableRunViaProxyAlarm(job, sourceItem, proxyTransporter.getHost(), eventRenderingService.describe(request.getActivity(), hvType, InventoryTypeService.toVid(proxyTransporter))));
                    }
                    return response;
                }

                // Without any host verdict the per-transporter verdicts are reported through
                // createNoTransporterAvailableAlarm; otherwise the host connection verdicts are
                // reported instead.
                if (response.getTransporterToHostVerdicts().isEmpty()) {
                    createNoTransporterAvailableAlarm(job, request.getSiteRecoveryAction(), response);
                    return response;
                }
                alarm(new NoTransporterToHostConnectionsAlarm(job, request.getSiteRecoveryAction(), response.getTransporterToHostVerdicts(),
                        describe(request.getActivity(), request.getHvType())));
            }

            return response;
        } catch (Throwable e) {
            // Also wraps errors thrown while raising the alarms above.
            throw new TransporterSelectionException(e);
        }
    }

    /**
     * Records one peer probe result. A failure adds a CANNOT_PING transporter-to-transporter
     * verdict; a success appends the reached transporter, with the probe's fitness and address, to
     * th's list, created with capacity 2 on first use. Peer results never go through hot-add or
     * fitness refinement. Protected, so subclasses can change how peer results are kept.
     */
    protected void handleTargetTransporterAvailabilityCheckResult(TransporterHost th,
                                                                  TransporterHost targetTransporter,
                                                                  AvailabilityInfo avInfo,
                                                                  String addressChecked,
                                                                  Float fitnessValue,
                                                                  TransporterDetectionResponse response,
                                                                  Map<Long, List<TransporterFitnessResult>> transporterToFitnessResults) {
        if (!avInfo.isAvailable()) {
            // Peer failures are kept apart from host verdicts, so they never trigger the host
            // connection alarm at the end of detection.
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

    /**
     * Each of the three mode checks compares a constant with equals, so a null mode matches none
     * of them and callers fall into their final else branch.
     */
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
     * Protected so that a subclass can change the alarm for a run where no transporter reached any
     * host; the default lists the per-transporter verdicts.
     */
    protected void createNoTransporterAvailableAlarm(Job job, SiteRecoveryAction siteRecoveryAction, TransporterDetectionResponse response) {
        alarm(new NoTransportersAvailableAlarm(job, siteRecoveryAction, response.getTransporterVerdicts()));
    }

    /**
     * Host-level fitness hook applied to every successful host probe; here it returns the probed
     * value as it is.
     */
    private Float refineHostTransporterFitnessValue(VirtualHost host, TransporterHost th, Float originalFitnessValue) {
        return originalFitnessValue;
    }

    /**
     * Per-object source fitness hook used by getHostTransporterCandidates; the default ignores job
     * type, options and hot-add support and keeps the detection fitness.
     */
    protected Float refineSourceHostTransporterFitnessValueForSourceObject(Float originalFitnessValue,
                                                                           Job.TYPE jobType,
                                                                           JobOptions options,
                                                                           boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return originalFitnessValue;
    }

    /**
     * Target-side counterpart of the hook above, with the same pass-through default.
     */
    protected Float refineTargetHostTransporterFitnessValueForSourceObject(Float originalFitnessValue,
                                                                           Job.TYPE jobType,
                                                                           JobOptions options,
                                                                           boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return originalFitnessValue;
    }

    // Collects the transporters bound to the target repositories and to the source backups
    protected Set<String> collectRepositoryTransporters(List<? extends SourceObject> sourceObjects) throws Exception {
        // A set, so a transporter bound to several repositories or backups is recorded once.
        Set<String> additionalTransporterVids = new HashSet<>();
        for (SourceObject sourceObject : sourceObjects) {
            String targetStorageVid = sourceObject.getTargetStorageVid();
            // Only a valid vid of BACKUP_REPOSITORY type is looked up; any other target storage,
            // or a repository that does not resolve, adds nothing.
            if (ValidationUtils.isValidVid(targetStorageVid) && InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, targetStorageVid)) {
                BackupRepository backupRepository = (BackupRepository) InventoryUtils.get(gr, targetStorageVid);
                if (backupRepository != null) {
                    for (TransporterHost transporter : getRepositoryTransporters(backupRepository)) {
                        // getRepositoryTransporters can return a null entry for a plain repository
                        // without a transporter; it is skipped here.
                        if (transporter != null) {
                            additionalTransporterVids.add(InventoryTypeService.toVid(transporter));
                            alerter.l7info("services.transporter.selection.transporter.fixed1", transporter.getName());
                        }
                    }
                }
            }
            String sourceVid = sourceObject.getSourceVid();
            // A backup source adds every transporter the backup object service reports for that
            // backup at the object's savepoint.
            if (ValidationUtils.isValidVid(sourceVid) && InventoryTypeService.isBackup(sourceVid)) {
                BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, sourceVid);
                if (backupObject != null) {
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
        List<TransporterHost> transporterHosts = new ArrayList<>();
        // A plain repository contributes its own transporter as it is, which may be null.
        if (!br.isFederatedRepository()) {
            transporterHosts.add(br.getTransporterHost());
        } else {
            List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(br);
            // Member transporters are deduplicated by id while keeping member order. Example:
            // members on transporters 7, 7 and 9 give the list 7 then 9; a member without a
            // transporter is skipped.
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

    /**
     * Ancestors of a host under whose vids detection also stores its fitness results; the host's
     * own vid is always stored as well.
     */
    protected abstract Identifiable[] getHostParents(VirtualHost vh) throws TransporterSelectionException;

    /**
     * Proxy transporter resolved for a host; every HostInfo built for that host carries it in
     * plugin form, and the default getFixedTransporterOnHost returns it as the host's fixed
     * transporter.
     */
    protected abstract TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException;

    /**
     * Registers a host the first time its vid is seen: each of its addresses gets a HostInfo if
     * new, and the host joins that address's host list; the host is also linked to the source
     * object that reached it. A later call for the same vid changes nothing.
     */
    private void addHost(VirtualHost host, Map<String, HostInfo> hostToHostInfoMap, Map<String, List<VirtualHost>> hostToHostsMap, Map<String, VirtualHost> vidToHostsMap, Map<Long, List<SourceObject>> hostIdToSourceObjectMap, SourceObject sourceObject, boolean useRemoteHostnameResolution) throws Exception {
        host = gr.reattach(host);
        String hostVid = InventoryTypeService.toVid(host);

        // Guarded by vid, so a host that is the source of one object and the target of another is
        // registered only once.
        if (!vidToHostsMap.containsKey(hostVid)) {
            // getHostAddresses yields an empty array on error, so such a host is registered but
            // has no address to probe and cannot become reachable.
            String[] allAddresses = getHostAddresses(host);
            Integer connectionPort = getConnectionPort(host);
            alerter.l7info("services.transporter.selection.host.candidate2", host.getName(), Arrays.toString(allAddresses));
            for (String address : allAddresses) {
                if (!hostToHostInfoMap.containsKey(address)) {
                    // The first host seen at an address defines the HostInfo name, port and proxy
                    // used for that address; later hosts at the same address only join the host
                    // list.
                    hostToHostInfoMap.put(address, new HostInfo(host.getName(), address, connectionPort, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter(host))));
                    List<VirtualHost> hosts = new ArrayList<>(); hosts.add(host);
                    hostToHostsMap.put(address, hosts);
                } else {
                    hostToHostsMap.get(address).add(host);
                }
            }

            // Recorded only on the first registration of the host vid.
            vidToHostsMap.put(hostVid, host);
            if (hostIdToSourceObjectMap.containsKey(host.getId())) {
                if (!hostIdToSourceObjectMap.get(host.getId()).contains(sourceObject)) {
                    hostIdToSourceObjectMap.get(host.getId()).add(sourceObject);
                }
            } else {
                hostIdToSourceObjectMap.put(host.getId(), CollectionUtils.arl(sourceObject));
            }
        }
    }

    /**
     * Returns the target transporter configured in the options for an object's target, or null
     * when none is configured or any step throws, the error being logged. With the default
     * getTargetLuObjectsForTransporterMapping, which returns an empty array, a CUSTOM mapping is
     * never found, while the ALL type still returns the options' target transporter.
     */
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
        // Any failure below is logged and becomes fail(false); the finally block releases the
        // load-balancing lock on every exit, including the early returns before any path is
        // weighed.
        try {
            SourceObject sourceObject = gr.reattach(request.getSourceObject());
            Job job = gr.reattach(request.getJob());
            JobOptions options = request.getOptions();
            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();
            // True only when the setting is on, the options use SAN mode and the transporter type
            // is AUTO.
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
            // detectFixedTransporters raises its alarm before returning its no-argument response
            // for an unavailable fixed transporter, so no further alarm is raised here.
            if (detectResponse.isFailed()) {
                return SelectAndLockTransportersResponse.fail(false);
            }
            TransporterHost sTransporterHost = detectResponse.getsTransporterHost();
            TransporterHost tTransporterHost = detectResponse.gettTransporterHost();
            TransporterHost proxyTransporterHost = detectResponse.getProxyTransporterHost();
            TransporterHost proxyTargetTransporterHost = detectResponse.getProxyTargetTransporterHost();

            // Single-SAN mode reuses the target transporter as source and locks it at once,
            // skipping validation and path search; tTransporterHost must be non-null here, as
            // toString is called on it.
            if (useSingleTransporterWithSAN) {
                sTransporterHost = tTransporterHost;
                alerter.l7info("services.transporter.selection.vm.found6", tTransporterHost.toString());
                // Both sides share one id, so createTransporterLoadMap builds a single entry for
                // the pair.
                return assignTransporterLoad(job, options, sourceObject, request.getStopListener(), request.getTransporterLoadResult(), request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
            }

            boolean sTransporterFixed = detectResponse.issTransporterFixed();
            boolean tTransporterFixed = detectResponse.istTransporterFixed();
            boolean isTargetTransporterSame = detectResponse.isTargetTransporterSame();

            boolean useRemoteHostnameResolution = getUseRemoteHostnameResolutionForHosts();

            // Both sides fixed: only the fixed pair is validated, with no host objects, so
            // validateManualTransporters checks accessibility and liveness through the proxies
            // and, for two distinct transporters, the link between them; no host or candidate
            // lookup happens.
            if (sTransporterFixed && tTransporterFixed) {
                boolean validateSuccess = validateManualTransporters(job, hvType, sourceVm, sTransporterHost, tTransporterHost, proxyTransporterHost, proxyTargetTransporterHost, null, null, sourceObject, useRemoteHostnameResolution);
                if (validateSuccess) {
                    // A valid fixed pair is locked immediately, with no candidate or path checks.
                    return assignTransporterLoad(job, options, sourceObject, request.getStopListener(), request.getTransporterLoadResult(), request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
                }
                // Reached only when the fixed pair failed validation; each side is reported with
                // the other as its unreachable peer.
                generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, CollectionUtils.arl(sTransporterHost), CollectionUtils.arl(tTransporterHost), activity, hvType);
                return SelectAndLockTransportersResponse.fail(false);
            }

            // These LU arrays feed both the detection lookups and the custom mapping matches; the
            // target array for mappings comes from a separate hook that is empty by default.
            Identifiable[] sourceLuObjects = getSourceLuObjects(sourceVm);
            Identifiable[] targetLuObjects = getTargetLuObjects(targetLuObject);
            // Only used for custom mappings on the target side; candidate lookups use
            // getTargetLuObjects.
            Identifiable[] targetLuObjectsManuallyConfigured = getTargetLuObjectsForTransporterMapping(targetLuObject, targetObject);
            VirtualHost sourceHost = getSourceHost(sourceVm);
            VirtualHost targetHost = getTargetHost(targetLuObject);
            // Fills only the sides not already taken by fixed detection, from the options; with
            // isTargetTransporterSame the target simply mirrors the source.
            Pair<TransporterHost, TransporterHost> manualConfiguredTransporters = getManuallyConfiguredTransporters(job, options, srcInfo, sTransporterHost, tTransporterHost, isTargetTransporterSame, sourceLuObjects, targetLuObjectsManuallyConfigured);

            // Either side may still be null after this step.
            sTransporterHost = manualConfiguredTransporters.getOne();
            tTransporterHost = manualConfiguredTransporters.getTwo();

            // validate and replace manual transporters
            ValidateTransportersResponse validationResponse = validateAndReplaceManualTransporters(request, job, sourceVm, sTransporterHost, tTransporterHost, proxyTransporterHost, proxyTargetTransporterHost, sTransporterFixed, tTransporterFixed, isTargetTransporterSame, sourceLuObjects, targetLuObjectsManuallyConfigured, sourceHost, targetHost, useRemoteHostnameResolution);
            // A non-null inner response ends selection: a failure already alarmed, a stopped or
            // failed result of deferred detection, or the locked result of assignTransporterLoad
            // for a validated or replaced manual pair.
            if (validationResponse.getResponse() != null) {
                return validationResponse.getResponse();
            }
            // Sides returned null here are left for job setup or automatic selection; fixed sides
            // come back unchanged.
            sTransporterHost = validationResponse.getsTransporterHost();
            tTransporterHost = validationResponse.gettTransporterHost();

            // step 2: collect the automatic transporter candidates for source and target
            TransporterDetectionResponse jobDetectionResponse = request.getTransporterDetectionResponse();
            // Peer links measured during job detection, keyed by the probing transporter's id.
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter = jobDetectionResponse.getTransporterIdToTransporter();
            // Candidates per host, keyed by transporter id in detection order and carrying refined
            // fitness; empty when the host is null or no LU vid has results.
            Map<Long, TransporterFitnessResult> sourceTransporterCandidates = getHostTransporterCandidates(sourceObject, jobType, options, sourceLuObjects, sourceHost, jobDetectionResponse, true);
            Map<Long, TransporterFitnessResult> targetTransporterCandidates = getHostTransporterCandidates(sourceObject, jobType, options, targetLuObjects, targetHost, jobDetectionResponse, false);

            boolean hasAutomaticSourceTransporters = !sourceTransporterCandidates.isEmpty();
            boolean hasAutomaticTargetTransporters = !targetTransporterCandidates.isEmpty();

            // a known host without automatic transporter candidates cannot be reached
            if (sourceHost != null && !hasAutomaticSourceTransporters) {
                // Source side only: the source host and its addresses are given and the target
                // fields are null; the target check below does the reverse.
                alarm(new NoTransporterToHostConnectionAlarm(job, srcInfo, sourceHost, getHostAddresses(sourceHost), null, null, describe(activity, hvType, srcInfo.getVid())));
                return SelectAndLockTransportersResponse.fail(false);
            }
            // Target side: only the target host and its addresses are given to the alarm.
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
                // The fixed source passes if it is itself a candidate for the target host, or if
                // it links in either direction to any target candidate.
                if (!targetTransporterCandidates.containsKey(sTransporterHost.getId()) && !canAccessTransporters(targetTransporterCandidates, transporterToTransporter, sTransporterHost)) {
                    // The alarm pairs the fixed source with every distinct target candidate.
                    List<TransporterHost> transporterList = extractUniqueTransporterHosts(targetTransporterCandidates.values());
                    generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, CollectionUtils.arl(sTransporterHost), transporterList, activity, hvType);
                    return SelectAndLockTransportersResponse.fail(false);
                }
            } else if (tTransporterFixed) {
                // Mirror case: the fixed target must be a source host candidate itself or link to
                // one of them.
                if (!sourceTransporterCandidates.containsKey(tTransporterHost.getId()) && !canAccessTransporters(sourceTransporterCandidates, transporterToTransporter, tTransporterHost)) {
                    List<TransporterHost> transporterList = extractUniqueTransporterHosts(sourceTransporterCandidates.values());
                    generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, transporterList, CollectionUtils.arl(tTransporterHost), activity, hvType);
                    return SelectAndLockTransportersResponse.fail(false);
                }
            } else {
                // Neither side fixed: hasLink accepts one transporter present in both candidate
                // sets, or any recorded peer link between the two sets.
                boolean hasLink = hasLink(sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter);
                if (!hasLink) {
                    List<TransporterHost> sourceTransporterList = extractUniqueTransporterHosts(sourceTransporterCandidates.values());
                    List<TransporterHost> targetTransporterList = extractUniqueTransporterHosts(targetTransporterCandidates.values());
                    generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, sourceTransporterList, targetTransporterList, activity, hvType);
                    return SelectAndLockTransportersResponse.fail(false);
                }
            }

            // Fills open sides from the job's ALL or CUSTOM configuration, checking the configured
            // transporter and its replacement against the candidates and links computed above.
            ValidateTransportersResponse detectTransportersResponse = detectTransportersBasedOnJobSetup(request, job, sTransporterHost, tTransporterHost, sourceHost, sourceLuObjects, sourceVm, targetHost, targetLuObjects, sTransporterFixed, tTransporterFixed, isTargetTransporterSame, sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter);
            if (detectTransportersResponse.getResponse() != null) {
                return detectTransportersResponse.getResponse();
            }
            sTransporterHost = detectTransportersResponse.getsTransporterHost();
            tTransporterHost = detectTransportersResponse.gettTransporterHost();

            // Same-transporter jobs with a side still unset take the first alive source candidate,
            // in candidate order, for both sides; candidates found dead are gathered for the
            // alarm.
            if (isTargetTransporterSame && (sTransporterHost == null || tTransporterHost == null)) {
                Map<Long, TransporterHost> deadTransporters = new HashMap<>(2);
                alerter.l7info("services.transporter.selection.vm.empty1");

                for (TransporterFitnessResult sTfr : sourceTransporterCandidates.values()) {
                    if (request.isStopped()) {
                        // The stop flag is checked before each liveness call, since each call may
                        // contact the transporter service.
                        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
                    }
                    // isTransporterAlive counts an auto powered off transporter as alive, so it
                    // can be chosen here.
                    if (isTransporterAlive(sTfr.getTransporterHost(), null)) {
                        sTransporterHost = tTransporterHost = sTfr.getTransporterHost();
                        break;
                    }
                    deadTransporters.put(sTfr.getTransporterHost().getId(), sTfr.getTransporterHost());
                }
                // The alarm is raised only when every source candidate was dead or there was none.
                if (sTransporterHost == null) {
                    alarm(new NoTransportersAvailableForVmAlarm(job, siteRecoveryAction, srcInfo, deadTransporters.values(), describe(activity, hvType)));
                    return SelectAndLockTransportersResponse.fail(false);
                }
            } else if (sTransporterHost != null && tTransporterHost != null) {
                // Both sides already chosen by fixed detection, manual configuration or job setup:
                // nothing is searched.
                alerter.l7info("services.transporter.selection.vm.empty3");
            } else {
                // Otherwise every data path ending at the target side is built, either from the
                // chosen source alone or from every source candidate, and costed by
                // findBestTarget.
                List<DataPath> paths = new ArrayList<>(10);
                alerter.l7info("services.transporter.selection.vm.empty2", RenderingUtils.prettyEmpty(sTransporterHost), RenderingUtils.prettyEmpty(tTransporterHost));

                if (sTransporterHost != null) {
                    // A fixed source has no host fitness of its own, so it enters with fitness 0
                    // and its host string as address; an unfixed chosen source must be a source
                    // candidate, otherwise no path is built from it.
                    TransporterFitnessResult sTfr = sTransporterFixed ? new TransporterFitnessResult(sTransporterHost, 0f, sTransporterHost.getHost()) : sourceTransporterCandidates.get(sTransporterHost.getId());
                    if (sTfr != null) {
                        findBestTarget(sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths);
                    }
                } else if (hasAutomaticSourceTransporters) {
                    // No source chosen: each source candidate contributes its own paths, so the
                    // list can hold several paths per source.
                    for (TransporterFitnessResult sTfr : sourceTransporterCandidates.values()) {
                        findBestTarget(sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths);
                    }
                }

                // Logs the path count and every path, one per row, before dead paths are removed.
                alerter.l7info("services.transporter.selection.vm.found1", paths.size(), StringUtils.join(paths, "\r\n"));

                Map<Long, TransporterHost> deadTransporters = new HashMap<>(2);
                // Paths with a dead end are removed through the iterator, and each dead
                // transporter is recorded once by id. When both ends are the same transporter,
                // liveness is queried once and reused.
                for (Iterator<DataPath> iterator = paths.iterator(); iterator.hasNext(); ) {
                    DataPath dp = iterator.next();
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
                // No path left raises NoTransportersAvailableForVmAlarm; a single path is taken
                // directly without load balancing; two or more go to getBestDataPath.
                if (paths.isEmpty()) {
                    // The alarm lists the dead transporters found, which may be none when no path
                    // was built at all.
                    alarm(new NoTransportersAvailableForVmAlarm(job, siteRecoveryAction, srcInfo, deadTransporters.values(), describe(activity, hvType)));
                    return SelectAndLockTransportersResponse.fail(false);
                } else if (paths.size() == 1) {
                    sTransporterHost = paths.get(0).getSource();
                    tTransporterHost = paths.get(0).getTarget();
                } else {
                    // Trimming by cost variation, load comparison and tie-breaking all happen
                    // inside getBestDataPath.
                    DataPath bestPath = getBestDataPath(paths);
                    sTransporterHost = bestPath.getSource();
                    tTransporterHost = bestPath.getTarget();
                    alerter.l7info("services.transporter.selection.vm.found4", bestPath.toString());
                }
            }

            // Last guard before locking: neither transporter may be null.
            if (sTransporterHost == null || tTransporterHost == null) {
                alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.ahdoc.cannot.detect", String.valueOf(sTransporterHost), String.valueOf(tTransporterHost));
                return SelectAndLockTransportersResponse.fail(false);
            }

            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);

            alerter.l7info("services.transporter.selection.vm.load");
            // Here the source VM is passed as the object used for log prefixes and the power-state
            // hook, whereas the single-SAN path passes the SourceObject.
            return assignTransporterLoad(job, options, sourceVm, request.getStopListener(), request.getTransporterLoadResult(), request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
        } catch (Throwable t) {
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(false);
        } finally {
            // The release only unlocks when this thread holds the lock, so exits that never
            // weighed data paths are unaffected.
            releaseLoadBalancingLock();
        }
    }

    /**
     * Waits up to 30 seconds; on timeout it only logs and returns, and the caller continues
     * without holding the lock.
     */
    protected void obtainLoadBalancingLock() throws InterruptedException {
        if (!LOAD_BALANCING_LOCK.tryLock(30, TimeUnit.SECONDS)) {
            alerter.l7info("services.transporter.selection.load.balancing.lock");
        }
    }

    /**
     * Unlocks one hold only when the current thread holds the lock, so an extra call or a call
     * without the lock does nothing; errors are logged, not thrown.
     */
    protected void releaseLoadBalancingLock() {
        try {
            if (LOAD_BALANCING_LOCK.isHeldByCurrentThread()) {
                LOAD_BALANCING_LOCK.unlock();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    protected DataPath getBestDataPath(List<DataPath> paths) throws InterruptedException {

        // Sorts the caller's list in place by DataPath's natural ordering; both trimming helpers
        // treat index 0 as the best cost. The caller here passes at least two paths, so index 0
        // always exists.
        Collections.sort(paths);
        // The mode defaults to PERCENTAGE; the paired value is the threshold or the percentage
        // setting, depending on the mode.
        Pair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer> transporterDataPathCostLimit = getTransporterDataPathCostVariation();
        CommonConstants.TRANSPORTER_VARIATION_MODE variationMode = transporterDataPathCostLimit.getOne();

        Integer variationValue = transporterDataPathCostLimit.getTwo();
        // Any mode other than THRESHOLD uses percentage trimming.
        boolean isThresholdMode = CommonConstants.TRANSPORTER_VARIATION_MODE.THRESHOLD.equals(variationMode);
        if (isThresholdMode) {
            paths = getPathsByThreshold(paths, variationValue);
        } else {
            paths = getPathsByPercentage(paths, variationValue);
        }

        // A single path left after trimming is returned without taking the lock or reading any
        // load.
        if (1 == paths.size()) {
            return paths.get(0);
        }

        // Taken before load statistics are read and still held after return; the finally block of
        // selectAndLockTransporters or the load request callback releases it.
        obtainLoadBalancingLock();

        // The available load of a path is the load factor of both transporters minus their current
        // and their pending load. The path with the biggest available load wins, the lower cost on ties.
        DataPath bestPath = null;
        // Null until the first path is scored, so the first path always becomes the initial best.
        Integer biggestAvailableLoad = null;
        List<Integer> availableLoads = new ArrayList<>();
        for (DataPath dp : paths) {
            // One current-load query and one pending-load query per path, each for its two ends;
            // the detailed loads are read by index, 0 for the source and 1 for the target.
            TransporterListLoadResponse stats = transporterService
                    .getTransporterLoadStats(CollectionUtils.arl(dp.getSource(), dp.getTarget()));
            TransporterListLoadResponse pendingStats = transporterService
                    .getTransporterPendingLoadStats(CollectionUtils.arl(dp.getSource(), dp.getTarget()));

            // Sum of both ends' spare capacity for generic tasks; it goes negative when a
            // transporter carries more than its load factor.
            int availableLoad = 0;

            // A null detail counts as zero load. Example: source load factor 10 with 4 generic
            // tasks, target factor 8 with 2, pending 1 on the source and none on the target give
            // (10 - 4) + (8 - 2) - 1 - 0 = 11. When source and target are the same transporter,
            // its load factor is added twice.
            TransporterDetailedLoad summary1 = stats.getDetailedLoad().get(0);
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

            // A strictly larger available load replaces the best; an equal load replaces it only
            // for a lower cost, so on a full tie the earlier path in sorted order stays.
            if ((biggestAvailableLoad == null) || (availableLoad > biggestAvailableLoad)) {
                biggestAvailableLoad = availableLoad;
                bestPath = dp;
            } else if ((availableLoad == biggestAvailableLoad) && (dp.getCost() < bestPath.getCost())) {
                bestPath = dp;
            }
            availableLoads.add(availableLoad);
        }
        // Logs the number of paths compared, each path's available load and the variation value.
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

        // The source is looked up only when no earlier stage chose one. A null result means the
        // options name no source transporter; a result with an inner response is a failure passed
        // up at once.
        if (sTransporterHost == null) {
            ValidateTransportersResponse response = detectSourceTransporterBasedOnJobSetup(request, job, sourceHost, 
                    sourceLuObjects, sourceVm, tTransporterFixed, isTargetTransporterSame, sourceTransporterCandidates, 
                    targetTransporterCandidates, transporterToTransporter, tTransporterHost);
            
            if(response != null) {
                if (response.getResponse() != null) {
                    return response;
                } else {
                    // The chosen source, which is null when AUTO replacement cleared it for
                    // automatic selection.
                    sTransporterHost = response.getsTransporterHost();
                    if (sTransporterHost != null) {
                        alerter.l7info("services.transporter.selection.vm.source.validated", sTransporterHost.getName());
                    }
                }
            }
        }

        // With isTargetTransporterSame the target copies the source, even when the source is still
        // null.
        if (isTargetTransporterSame) {
            tTransporterHost = sTransporterHost;
        } else if (tTransporterHost == null) {
            ValidateTransportersResponse response = detectTargetTransporterBasedOnJobSetup(request, job, targetHost, 
                    targetLuObjects, sourceVm, sTransporterFixed, sourceTransporterCandidates, targetTransporterCandidates, 
                    transporterToTransporter, sTransporterHost);
            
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

        // Either side may still be null; the caller's same-transporter fallback or path search
        // deals with it.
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
        
        // Immutable empty map when the host is null or no LU object has results; callers only read
        // it.
        Map<Long, TransporterFitnessResult> hostTransporterCandidates = Collections.emptyMap();
        
        if (host != null) {
            alerter.l7info(isSource ? "services.transporter.selection.vm.source" : "services.transporter.selection.vm.target", 
                    RenderingUtils.prettyEmpty(host));
            
            List<TransporterFitnessResult> list = null;
            // LU objects are tried in the order the subclass gives them and the first vid with a
            // stored list wins; lists of later LU objects are not merged in.
            for (Identifiable luObject : luObjects) {
                list = jobDetectionResponse.getBestTransporterListFor(InventoryTypeService.toVid(luObject));
                if (list != null) {
                    break;
                }
            }
            if (list != null) {
                hostTransporterCandidates = new LinkedHashMap<>(list.size());
                
                for (final TransporterFitnessResult tfr : list) {
                    boolean isHotAddOnlySupported = false;
                    try {
                        // Hot-add support is read inside readAndReturn; if that throws, the error
                        // is logged and the flag stays false.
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
                    
                    Float refinedFitnessValue = isSource ?
                            refineSourceHostTransporterFitnessValueForSourceObject(
                                    tfr.getFitnessValue(), jobType, options, isHotAddOnlySupported) :
                                        refineTargetHostTransporterFitnessValueForSourceObject(
                                                tfr.getFitnessValue(), jobType, options, isHotAddOnlySupported);
                    
                    // A new result keeps the transporter and probed address but carries the
                    // refined fitness; the lists in the detection response are not changed.
                    TransporterFitnessResult refinedTfr = new TransporterFitnessResult(
                            tfr.getTransporterHost(), refinedFitnessValue, tfr.getIpChecked());
                    // With hot-add forced, transporters without hot-add-only support are dropped.
                    // The map keeps list order, and a second result for the same transporter id
                    // replaces the value while keeping the first position.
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

        // A transporter that is a candidate for both hosts counts as a link by itself.
        boolean hasLink = false;
        for (Long transporterId : sourceTransporterCandidates.keySet()) {
            if (targetTransporterCandidates.containsKey(transporterId)) {
                hasLink = true;
                break;
            }
        }

        if (!hasLink) {
            // Otherwise every transporter with recorded peers is tried in both orientations, since
            // a link may have been measured from either end.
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
        // Only a transporter in the first set is considered; it links when any peer it reached is
        // in the second set.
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
        
        // ALL: the options' source transporter, with the options' replacement and mode read only
        // when it is set. CUSTOM: the first source-kind mapping matching a source LU object, if it
        // names a transporter. Any other type leaves the side to automatic selection.
        switch (options.getTransporterType()) {
            case ALL: 
                candidateTransporter = getSourceTransporterHost(options);
                if (candidateTransporter != null) {
                    candidateReplacementTransporter = getSourceReplacementTransporterHost(options);
                    replacementTransporterMode = options.getSourceReplacementTransporterMode();
                }
                break;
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
        
        // No configured source: null tells the caller nothing was decided.
        if (candidateTransporter == null) {
            return null;
        }
        
        // The transporter, its replacement and the mode are handed on; the replacement is tried
        // only when the primary fails and the mode allows it.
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

        // Mirrors the source lookup with the target fields of the options and target-kind
        // mappings.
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
        
        if (candidateTransporter == null) {
            return null;
        }
        
        return selectTargetTransporter(request, job, targetHost, sourceVm, candidateTransporter, 
                candidateReplacementTransporter, replacementTransporterMode, sTransporterFixed, 
                sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, sTransporterHost);
    }

    /**
     * Overload without tape data; the cartridge and cartridge transporter are passed as null.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    protected DetectFixedTransportersResponse detectFixedTransporters(Job job, @N SiteRecoveryAction siteRecoveryAction,
            Job.TYPE jobType, CommonConstants.HvType hvType, EventConstants.ACTIVITY activity, SourceObject sourceObject,
            String targetStorageVid) throws Exception {
        // Delegate to the full overload
        return detectFixedTransporters(job, siteRecoveryAction, jobType, hvType, activity, sourceObject, null, null, targetStorageVid);
    }

    /**
     * A host's fixed transporter is, by default, the proxy the subclass resolves for it; null
     * leaves the side open.
     */
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        return resolveProxyTransporter(virtualHost);
    }

    /**
     * No VM-level fixed transporter by default, so a backed-up VM found without a host has no
     * fixed source unless a subclass overrides this.
     */
    protected TransporterHost getFixedTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        return null;
    }

    /**
     * No host-level fixed proxy by default; only consulted when isFixedProxyTransporter returns
     * true.
     */
    protected TransporterHost getFixedProxyTransporterOnHost(VirtualHost host) throws Exception {
        return null;
    }

    /**
     * No VM-level fixed proxy by default; only consulted when isFixedProxyTransporter returns
     * true.
     */
    protected TransporterHost getFixedProxyTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        return null;
    }

    /**
     * Only a transporter created from a deployment can carry a proxy in its deployment info; any
     * other yields null.
     */
    protected TransporterHost getFixedProxyTransporterByTransporter(TransporterHost transporter) throws Exception {
        if (transporter.isFromDeployment()) {
            return transporter.getProxyTransporterFromDeploymentInfo(gr);
        }
        return null;
    }

    /**
     * Default false, so every proxy lookup in detectFixedTransporters is skipped and both proxy
     * flags stay false unless a subclass enables it.
     */
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        return false;
    }

    /**
     * Item-level fixed transporter for backup sources that are neither on a host nor VMs; none by
     * default.
     */
    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        return null;
    }

    // Returns an empty response as soon as a fixed transporter is found to be unavailable.
    protected DetectFixedTransportersResponse detectFixedTransporters(Job job,
                                                                      @N SiteRecoveryAction siteRecoveryAction,
                                                                      Job.TYPE jobType, CommonConstants.HvType hvType, EventConstants.ACTIVITY activity,
                                                                      SourceObject sourceObject, TapeCartridge sourceCartridge, TransporterHost sourceCartridgeTransporter,
                                                                      String targetStorageVid)
            throws Exception {

        Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // The target LU object may be absent, and getTargetHost then receives null.
        Identifiable  targetLuObject = (Identifiable) InventoryUtils.get(gr, sourceObject.getTargetLuVid());

        VirtualHost sourceHost = getSourceHost(sourceItem);
        VirtualHost targetHost = getTargetHost(targetLuObject);

        TransporterHost sTransporterHost = null;
        boolean sTransporterFixed = false;

        TransporterHost tTransporterHost = null;
        boolean tTransporterFixed = false;

        TransporterHost proxyTransporterHost = null;
        TransporterHost proxyTargetTransporterHost = null;

        boolean proxyTransporterFixed = false;
        boolean proxyTargetTransporterFixed = false;

        boolean isTargetTransporterSame = false;

   // Replication family: the source comes from the backup's repository when replicating from a
   // backup, else from the source host; the target comes from the target host. Either side may
   // stay unfixed.
   if (jobType.equals(Job.TYPE.REPLICATION) || jobType.equals(Job.TYPE.REPLICA_FAILBACK) || jobType.equals(Job.TYPE.REAL_TIME_REPLICATION)) {
            BackupRepository br = null;
            boolean isReplicationFromBackup = sourceItem instanceof BackupObject;
            if (isReplicationFromBackup) {
                br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
                // The repository's transporter becomes the source; the repository itself is kept
                // for the alarm if that transporter is dead.
                sTransporterHost = br.getTransporterHost();

                if (isFixedProxyTransporter(sTransporterHost))
                {
                    proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
                    proxyTransporterFixed = proxyTransporterHost != null;
                }
            } else {
                if (sourceHost != null) {
                    sTransporterHost = getFixedTransporterOnHost(sourceHost);

                    if (isFixedProxyTransporter(sourceHost))
                    {
                        proxyTransporterHost = getFixedProxyTransporterOnHost(sourceHost);
                        proxyTransporterFixed = proxyTransporterHost != null;
                    }
                }
            }
            if (targetHost != null) {
                tTransporterHost = getFixedTransporterOnHost(targetHost);

                if (isFixedProxyTransporter(targetHost))
                {
                    proxyTargetTransporterHost = getFixedProxyTransporterOnHost(targetHost);
                    proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
                }
            }

             // Proxies are checked before the transporters they serve; an unavailable proxy fails
             // with EventJoex29 naming the proxy.
             if (proxyTransporterFixed) {
                alerter.l7info("services.transporter.selection.vm.source.fixed",
                        new Object[]{proxyTransporterHost.getName()});
                 if (!isTransporterAlive(proxyTransporterHost, null)) {
                     alarm(new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceObject,
                             describe(activity, hvType, sourceObject.getSourceVid())));
                     return new DetectFixedTransportersResponse();
                 }
             }

            if (proxyTargetTransporterFixed) {
                alerter.l7info("services.transporter.selection.vm.source.fixed",
                        new Object[]{proxyTargetTransporterHost.getName()});
                if (!isTransporterAlive(proxyTargetTransporterHost, null)) {
                    alarm(new EventJoex29(job, siteRecoveryAction, proxyTargetTransporterHost, sourceObject,
                            describe(activity, hvType, sourceObject.getSourceVid())));
                    return new DetectFixedTransportersResponse();
                }
            }

            // Here a side is fixed only when a transporter was found; an unset side is left for
            // manual or automatic selection.
            sTransporterFixed = sTransporterHost != null;
            tTransporterFixed = tTransporterHost != null;
            if (sTransporterFixed && tTransporterFixed) {
                alerter.l7info("services.transporter.selection.vm.source.target.fixed",
                        new Object[]{sTransporterHost.getName(), tTransporterHost.getName()});
            } else if (sTransporterFixed) {
                alerter.l7info("services.transporter.selection.vm.source.fixed",
                        new Object[]{sTransporterHost.getName()});
            } else if (tTransporterFixed) {
                alerter.l7info("services.transporter.selection.vm.target.fixed",
                        new Object[]{tTransporterHost.getName()});
            }
            // Liveness goes through the side's proxy, which may be null; replication from a backup
            // reports the repository alarm instead of EventJoex29.
            if (sTransporterFixed && !isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
                if (isReplicationFromBackup) {
                    alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, br, sTransporterHost, sourceItem,
                            describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
                } else {
                    alarm(new EventJoex29(job, siteRecoveryAction, sTransporterHost, sourceItem,
                            describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
                }
                return new DetectFixedTransportersResponse();
            }
            // The target's liveness goes through its own proxy, which may be null.
            if (tTransporterFixed && !isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
                alarm(new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceItem,
                        describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
                return new DetectFixedTransportersResponse();
            }
        } else if (jobType.equals(Job.TYPE.BACKUP) || jobType.equals(Job.TYPE.FILE_LEVEL)) {
           if (sourceHost != null) {
               sTransporterHost = getFixedTransporterOnHost(sourceHost);

               if (isFixedProxyTransporter(sourceItem))
               {
                   proxyTransporterHost = getFixedProxyTransporterOnVm((VirtualMachine) sourceItem);
                   proxyTransporterFixed = proxyTransporterHost != null;
               }

           } else if (sourceItem instanceof VirtualMachine) {
               sTransporterHost = getFixedTransporterOnVm((VirtualMachine) sourceItem);

               if (isFixedProxyTransporter(sourceItem))
               {
                   proxyTransporterHost = getFixedProxyTransporterOnVm((VirtualMachine) sourceItem);
                   proxyTransporterFixed = proxyTransporterHost != null;
               }

            } else {
            // Neither a host nor a VM: the item-level hook decides, and it returns null by
            // default.
            sTransporterHost = getFixedTransporterForSourceItem(sourceItem);
        }

        if (proxyTransporterFixed) {
            alerter.l7info("services.transporter.selection.vm.source.fixed",
                    new Object[]{proxyTransporterHost.getName()});
            if (!isTransporterAlive(proxyTransporterHost, null)) {
                alarm(new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceObject,
                        describe(activity, hvType, sourceObject.getSourceVid())));
                return new DetectFixedTransportersResponse();
            }
        }

        sTransporterFixed = sTransporterHost != null;

           if (sTransporterFixed) {
               alerter.l7info("services.transporter.selection.vm.source.fixed",
                       new Object[]{sTransporterHost.getName()});
               // A dead or inaccessible fixed source raises EventError12 when the source item has
               // its own proxy transporter, otherwise EventJoex29.
               if (!isTransporterAlive(sTransporterHost, proxyTransporterHost) || !sTransporterHost.isAccessible()) {
                   TransporterHost proxyTransporter = null;
                   if (sourceItem instanceof ProxyTransporterAware) {
                       proxyTransporter = ((ProxyTransporterAware) sourceItem).getProxyTransporterFromVm(gr);
                   }
                   if (Objects.nonNull(proxyTransporter)) {
                       alarm(new EventError12(job, sourceItem, sTransporterHost, eventRenderingService.describe(activity, hvType, sourceObject.getSourceVid())));
                   } else {
                       alarm(new EventJoex29(job, siteRecoveryAction, sTransporterHost, sourceObject,
                               describe(activity, hvType, sourceObject.getSourceVid())));
                   }
                   return new DetectFixedTransportersResponse();
               }
           }

        // The target repository's transporter becomes the target, and in this branch the target is
        // always marked fixed.
        BackupRepository br = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);
        tTransporterHost = br.getTransporterHost();

            if (isFixedProxyTransporter(tTransporterHost))
            {
                proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
                proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
            }

        tTransporterFixed = true;
        alerter.l7info("services.transporter.selection.vm.target.fixed",
                new Object[]{tTransporterHost.getName()});
        // Accessibility is tested here too, unlike the target checks of the other job types.
        if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost) || !tTransporterHost.isAccessible()) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, br, tTransporterHost, sourceItem,
                    describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
            return new DetectFixedTransportersResponse();
        }
    } else if (jobType.equals(Job.TYPE.BACKUP_COPY)) {
        // Backup copy: both ends come from repositories, the backup's actual repository at the
        // savepoint and the target repository, and both are fixed.
        BackupRepository sourceStorage = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
        BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);
        sTransporterHost = sourceStorage.getTransporterHost();
        sTransporterFixed = true;
        tTransporterHost = targetStorage.getTransporterHost();
        tTransporterFixed = true;

        if (isFixedProxyTransporter(sTransporterHost))
        {
            proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
            proxyTransporterFixed = proxyTransporterHost != null;
        }

        if (isFixedProxyTransporter(tTransporterHost))
        {
            proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
            proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
        }

        alerter.l7info("services.transporter.selection.vm.source.target.fixed",
                new Object[]{sTransporterHost.getName(), tTransporterHost.getName()});
        // Each end's liveness goes through its own proxy, and each failure names its own
        // repository.
        if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, sourceStorage, sTransporterHost, sourceItem,
                    describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
            return new DetectFixedTransportersResponse();
        }
        if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, targetStorage, tTransporterHost, sourceItem,
                    describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
            return new DetectFixedTransportersResponse();
        }
    } else if (jobType.equals(Job.TYPE.FLASH_BOOT)) {
        // Flash boot: one repository transporter serves both sides, so isTargetTransporterSame is
        // set and only the source proxy is considered.
        BackupRepository br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
        sTransporterHost = tTransporterHost = br.getTransporterHost();
        isTargetTransporterSame = true;
        sTransporterFixed = tTransporterFixed = true;

        if (isFixedProxyTransporter(sTransporterHost))
        {
            proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
            proxyTransporterFixed = proxyTransporterHost != null;
        }

        alerter.l7info("services.transporter.selection.vm.source.target.fixed",
                new Object[]{sTransporterHost.getName()});
        if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, br, sTransporterHost, sourceItem,
                    describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
            return new DetectFixedTransportersResponse();
        }
    } else if (jobType.equals(Job.TYPE.RECOVERY_VMS)) {
        // VM recovery accepts only backup sources; the source is the repository transporter, and
        // the target is the target host's fixed transporter when there is one.
        if (!(sourceItem instanceof BackupObject)) {
            throw new FeatureNotSupportedException();
        }
        BackupRepository br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
        sTransporterHost = br.getTransporterHost();
        sTransporterFixed = true;

        if (isFixedProxyTransporter(sTransporterHost))
        {
            proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
            proxyTransporterFixed = proxyTransporterHost != null;
        }

        alerter.l7info("services.transporter.selection.vm.source.fixed",
                new Object[]{sTransporterHost.getName()});
        if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, br, sTransporterHost, sourceItem,
                    describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
            return new DetectFixedTransportersResponse();
        }

        if (targetHost != null) {
            tTransporterHost = getFixedTransporterOnHost(targetHost);

            if (isFixedProxyTransporter(targetHost))
            {
                proxyTargetTransporterHost = getFixedProxyTransporterOnHost(targetHost);
                proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
            }
        }

        // The proxies are checked after the source transporter's own check but before the target
        // transporter's.
        if (proxyTransporterFixed) {
            alerter.l7info("services.transporter.selection.vm.source.fixed",
                    new Object[]{proxyTransporterHost.getName()});
            if (!isTransporterAlive(proxyTransporterHost, null)) {
                alarm(new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceObject,
                        describe(activity, hvType, sourceObject.getSourceVid())));
                return new DetectFixedTransportersResponse();
            }
        }

        if (proxyTargetTransporterFixed) {
            alerter.l7info("services.transporter.selection.vm.source.fixed",
                    new Object[]{proxyTargetTransporterHost.getName()});
            if (!isTransporterAlive(proxyTargetTransporterHost, null)) {
                alarm(new EventJoex29(job, siteRecoveryAction, proxyTargetTransporterHost, sourceObject,
                        describe(activity, hvType, sourceObject.getSourceVid())));
                return new DetectFixedTransportersResponse();
            }
        }

        tTransporterFixed = tTransporterHost != null;
        if (tTransporterFixed) {
            alerter.l7info("services.transporter.selection.vm.target.fixed",
                    new Object[]{tTransporterHost.getName()});
            if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
                alarm(new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceObject,
                        describe(activity, hvType, sourceObject.getSourceVid())));
                return new DetectFixedTransportersResponse();
            }
        }
    } else if (job.isRecoveryTapeBackup() ) {
        if (!(sourceItem instanceof BackupObject)) {
            throw new FeatureNotSupportedException();
        }
        // Tape recovery: the source is the cartridge transporter passed in, checked for liveness
        // without a proxy before it is marked fixed.
        sTransporterHost = sourceCartridgeTransporter;
        if (!isTransporterAlive(sTransporterHost, null)) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, sourceCartridge, sTransporterHost, sourceItem,
                    describe(activity, hvType)));
            return new DetectFixedTransportersResponse();
        }
        sTransporterFixed = true;
        alerter.l7info("services.transporter.selection.vm.source.fixed",
                new Object[]{sTransporterHost.getName()});

        if (targetHost != null) {
            tTransporterHost = getFixedTransporterOnHost(targetHost);

            // Unlike replication and VM recovery, which take the target proxy from the host, here
            // it is taken from the target transporter.
            if (isFixedProxyTransporter(tTransporterHost))
            {
                proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
                proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
            }
        }

        tTransporterFixed = tTransporterHost != null;

        if (tTransporterFixed) {
            alerter.l7info("services.transporter.selection.vm.target.fixed",
                    new Object[]{tTransporterHost.getName()});
            if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
                alarm(new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceObject,
                        describe(activity, hvType, sourceObject.getSourceVid())));
                return new DetectFixedTransportersResponse();
            }
        }
    } else {
        // Any other job type is rejected.
        throw new FeatureNotSupportedException();
    }
     // Reached when no liveness check above failed; unset sides come back null with their flags
     // false.
     return new DetectFixedTransportersResponse(sTransporterHost, tTransporterHost, proxyTransporterHost, proxyTargetTransporterHost,
            sTransporterFixed, tTransporterFixed, proxyTransporterFixed, proxyTargetTransporterFixed, isTargetTransporterSame);
 }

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

        // ALL forces the job-level mode to CUSTOM so that the per-side modes and replacements from
        // the options apply; CUSTOM takes the job-level mode from the options and per-side
        // settings from the first matching mappings; any other type keeps NONE with no
        // replacements.
        if (JobOptions.TRANSPORTER_TYPE.ALL.equals(options.getTransporterType())) {
            joReplaceTransporterMode = CommonConstants.REPLACEMENT_TRANSPORTER_MODE.CUSTOM;
            sReplaceMode= options.getSourceReplacementTransporterMode();
            sReplacementTransporterHost = getSourceReplacementTransporterHost(options);
            tReplaceMode= options.getTargetReplacementTransporterMode();
            tReplacementTransporterHost = getTargetReplacementTransporterHost(options);
        } else if (JobOptions.TRANSPORTER_TYPE.CUSTOM.equals(options.getTransporterType())) {
            joReplaceTransporterMode = options.getReplacementTransporterMode();

            TransporterMapping sTransporterMapping = getCustomTransporterMapping(options, true, sourceLuObjects);
            TransporterMapping tTransporterMapping = getCustomTransporterMapping(options, false, targetLuObjects);

            // A side without a matching mapping keeps NONE and no replacement.
            if (sTransporterMapping != null) {
                sReplaceMode = sTransporterMapping.getReplacementTransporterMode();
                sReplacementTransporterHost  = sTransporterMapping.getReplacementTransporterHost();
            }

            if (tTransporterMapping != null) {
                tReplaceMode = tTransporterMapping.getReplacementTransporterMode();
                tReplacementTransporterHost = tTransporterMapping.getReplacementTransporterHost();
            }
        }

        // The hosts are passed as the inner method's sourceLu and targetLu, and the source VM as
        // its sourceObject.
        return validateAndReplaceManualTransporters(request, job, sTransporterHost, tTransporterHost,
                proxyTransporterHost, proxyTargetTransporterHost, sTransporterFixed, tTransporterFixed, isTargetTransporterSame, sourceHost, targetHost, sourceVm,
                joReplaceTransporterMode, sReplaceMode, tReplaceMode,
                sReplacementTransporterHost, tReplacementTransporterHost,
                useRemoteHostnameResolution);
    }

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

        // Validation runs only when both sides are set; with one side unset, control goes straight
        // to the deferred detection and reset steps below.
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

                    // Both sides are non-null inside this block. Accessibility is tested before
                    // liveness, so an inaccessible source is not queried.
                    boolean isSourceTransporterAlive = sTransporterHost.isAccessible() && isTransporterAlive(sTransporterHost, null);

                    // Both lists are filled only when neither side is fixed and the target does
                    // not mirror the source.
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
                            // Tries every pair in list order, source first, skipping the initial
                            // pair already known to fail; for lists [S, S2] and [T, T2] it tries
                            // (S, T2), (S2, T) and (S2, T2) and stops at the first valid one.
                            // Proxies are passed as null.
                            candidates:
                            for (TransporterHost sourceTh: sourceManualThList) {
                                for (TransporterHost targetTh: targetManualThList) {
                                    if (sourceTh == sTransporterHost && targetTh == tTransporterHost) continue;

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
                                // With no valid pair, failure follows if both sides had
                                // replacements, or if one side forbids replacement while the other
                                // had one.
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

                    // The side found alive is passed as the other transporter and the dead one as
                    // the subject; when the source is alive the target is blamed.
                    boolean isSourceTransporterAlive = sTransporterHost.isAccessible() && isTransporterAlive(sTransporterHost, null);
                    notifyReplacementTransporterError(job, siteRecoveryAction, jobType, hvType,
                            isSourceTransporterAlive ? tTransporterHost : sTransporterHost,
                            isSourceTransporterAlive ? sTransporterHost : tTransporterHost,
                            sourceLu, sourceObject, request.getActivity());
                    return new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
                }
            }
        }

        // A complete pair, kept or replaced, is locked and loaded here, and the result, success or
        // failure, ends selection in the caller.
        if (sTransporterHost != null && tTransporterHost != null) {
            SelectAndLockTransportersResponse response = assignTransporterLoad(job, request.getOptions(), sourceObject,
                    request.getStopListener(), request.getTransporterLoadResult(), request.isLockSourceTransporter(),
                    request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
            return new ValidateTransportersResponse(response);
        }

        //at least one transporter is missing and has to be selected again
        alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.allowed");

        // Before any automatic reselection a deferred job detection response is filled in if still
        // deferred; a stop or no available transporters ends selection here.
        SelectAndLockTransportersResponse prematureResponse = initializeDeferredResponse(job, request);

        if (prematureResponse != null)
            return new ValidateTransportersResponse(prematureResponse);

        //to here, it means the availability of selected transporters get checked, so that we should reset sTransHost or tTransHost
        boolean isResetSourceTransporter = true;
        boolean isResetTargetTransporter = true;
        // Only a side that began with a manual transporter and is not fixed is reconsidered; a
        // side that began null stays reset.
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
        // Example: source unavailable, job mode CUSTOM, side mode CUSTOM with replacement R:
        // getResetTransporterInfo gives (false, R) and the source becomes R without further
        // validation; with side mode AUTO it gives (true, null) and the source is cleared for
        // automatic selection.
        if (!sTransporterFixed && isResetSourceTransporter) {
            sTransporterHost = null;    //if unfixed, "auto" means null and reselect
        }
        if (!tTransporterFixed && !isTargetTransporterSame && isResetTargetTransporter) {
            tTransporterHost = null;    //if unfixed, "auto" means null and reselect
        }
        return new ValidateTransportersResponse(sTransporterHost, tTransporterHost);
    }

    /**
     * Per side, true means clear the transporter and false means use the returned one.
     * Availability is asked first, without a proxy, so an available transporter is kept whatever
     * the modes; a job mode other than NONE, AUTO or CUSTOM, or a null side mode under CUSTOM,
     * ends in the final reset.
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

    /**
     * May return null; a null source host skips the source host checks and yields no source
     * candidates.
     */
    protected abstract VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException;

    /**
     * May return null; a null target host skips the target host checks and yields no target
     * candidates.
     */
    protected abstract VirtualHost getTargetHost(Identifiable targetObject) throws TransporterSelectionException;

    /**
     * LU objects in lookup order; their vids are tried against detection results and custom
     * mappings.
     */
    protected abstract Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException;

    protected abstract Identifiable[] getTargetLuObjects(@N Identifiable targetObject) throws TransporterSelectionException;

    protected Identifiable[] getTargetLuObjectsForTransporterMapping(@N Identifiable targetLuObject, @N Identifiable targetObject) throws TransporterSelectionException {
        //by default there are no extra target LU objects for the mapping
        return new Identifiable[0];
    }

    /**
     * Re-locks a pair given by stored transporter ids and books its load again, with no probing,
     * validation or path search; the load-balancing lock is not taken.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public SelectAndLockTransportersResponse selectAndLockTransportersAgain(SelectAndLockTransportersAgainRequest request) {
        List<LockContainer> lockContainers = null;
        try {
            // Transporters are loaded by the ids stored in the request.
            TransporterHost sTransporterHost = gr.get(TransporterHost.class, request.getSourceTransporterId());
            TransporterHost tTransporterHost = gr.get(TransporterHost.class, request.getTargetTransporterId());

            Job job = gr.reattach(request.getJob());
            JobOptions options = gr.reattach(request.getOptions());
            Identifiable sourceObject = InventoryUtils.getExisting(gr, request.getSrcInfo().getVid());

            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.reassign.start");
            TransporterHost proxyTransporterHost = jobService.getProxyTransporter(options);
            // Locks are taken before load assignment; lockTransporters releases any it took if one
            // step fails.
            lockContainers = lockTransporters(sTransporterHost, tTransporterHost, proxyTransporterHost, job);

            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);
            proxyTransporterHost = gr.reattach(proxyTransporterHost);

            Map<Long, LoadDetailsRequestHolder> loadMap = createTransporterLoadMap(request.isLockSourceTransporter(),
                    request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost, proxyTransporterHost);
            AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(
                    new AssignTransporterJobLoadRequest(request.getTransporterLoadResult(), loadMap, job.isRecoveryJob(), null));
            AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
            // Stop and cancel give a stopped response; any other unsatisfied result fails with the
            // result name as message.
            if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.reassign.failed");
                if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED || loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED) {
                    return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
                } else {
                    return SelectAndLockTransportersResponse.fail(false, String.valueOf(loadResponseResult));
                }
            }

            // The power-state hook gets isRetry true here and false from assignTransporterLoad.
            handleTransporterPowerState(sTransporterHost, tTransporterHost, sourceObject, true);
            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.reassigned",
                    sTransporterHost.getName(), tTransporterHost.getName());
            return SelectAndLockTransportersResponse.success(sTransporterHost, tTransporterHost, loadResponse.getAllocatedLoad(), lockContainers);
        } catch (Throwable t) {
            alerter.error(t);

            unlock(lockContainers);

            // The flag passed to fail is true only when lockContainers is still null, that is when
            // the error came before the lock list was returned.
            return SelectAndLockTransportersResponse.fail(lockContainers == null);
        }
    }

    /**
     * One load entry per distinct transporter among source, target and proxy, compared by id. In
     * the source condition && binds tighter than ||, so the source gets one DISK_MOUNT when it is
     * to be locked itself, or when the target is to be locked and is the same transporter;
     * otherwise a GENERIC_TASK load per disk.
     */
    private Map<Long, LoadDetailsRequestHolder> createTransporterLoadMap(boolean lockSourceTransporter, boolean lockTargetTransporter, Integer diskCount, TransporterHost sTransporterHost, TransporterHost tTransporterHost,
            @N TransporterHost proxyTransporterHost) {
        boolean sameTransporter = sTransporterHost.getId().equals(tTransporterHost.getId());
        Map<Long, LoadDetailsRequestHolder> loadMap = new HashMap<>();

        // a locked transporter gets a single disk mount load, the others a generic task load per disk
        LoadDetailsRequestHolder sTransporterLoad = new LoadDetailsRequestHolder();
        // Example: diskCount 3, nothing locked and three distinct transporters give three entries
        // of GENERIC_TASK 3; the same source and target with lockTarget set give one entry with
        // DISK_MOUNT 1 for the pair. A null or zero diskCount still adds an entry with no load
        // set.
        if (lockSourceTransporter || lockTargetTransporter && sameTransporter) {
            sTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT, 1);
        } else if (diskCount != null && diskCount > 0) {
            sTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
        }
        loadMap.put(sTransporterHost.getId(), sTransporterLoad);

        if (!sameTransporter) {
            LoadDetailsRequestHolder tTransporterLoad = new LoadDetailsRequestHolder();
            if (lockTargetTransporter) {
                tTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT, 1);
            } else if (diskCount != null && diskCount > 0) {
                tTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
            }
            loadMap.put(tTransporterHost.getId(), tTransporterLoad);
        }
        // The proxy never gets a DISK_MOUNT load and is skipped when it equals either end.
        if (proxyTransporterHost != null && !proxyTransporterHost.getId().equals(sTransporterHost.getId())
                && !proxyTransporterHost.getId().equals(tTransporterHost.getId())) {
            LoadDetailsRequestHolder proxyTransporterLoad = new LoadDetailsRequestHolder();
            if (diskCount != null && diskCount > 0) {
                proxyTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
            }
            loadMap.put(proxyTransporterHost.getId(), proxyTransporterLoad);
        }
        return loadMap;
    }

    /**
     * Handles the one replaceable side when the other is fixed or mirrored: NONE fails with an
     * alarm, AUTO clears the side for automatic selection, and any other mode tries the
     * replacement against the other transporter without proxies.
     */
    private ValidateTransportersResponse validateReplacementTransporter(SelectAndLockTransportersRequest request, Job job, Identifiable sourceObject, Identifiable sourceLu,
            Identifiable targetLu, TransporterHost transporterHost, TransporterHost replacementTransporterHost, CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode,
            TransporterHost otherTransporterHost, boolean isSource, boolean useRemoteHostnameResolution) throws Exception {
        CommonConstants.HvType hvType = request.getHvType();
        Job.TYPE jobType = request.getJobType();
        EventConstants.ACTIVITY activity = request.getActivity();
        SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();
        if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
            notifyReplacementTransporterError(job, siteRecoveryAction, jobType, hvType, transporterHost, otherTransporterHost, sourceLu, sourceObject, activity);
            return new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
        }

        if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            return isSource ? new ValidateTransportersResponse(null, otherTransporterHost) : new ValidateTransportersResponse(otherTransporterHost, null);
        } else {
            // send notification
            alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, transporterHost, replacementTransporterHost));
            boolean validate;
            if (isSource) {
                validate =
                        AbstractTransporterSelectionService.this.validateManualTransporters(job, hvType, sourceObject, replacementTransporterHost, otherTransporterHost, null, null, sourceLu, targetLu,
                                request.getSourceObject(), useRemoteHostnameResolution);
            } else {
                validate =
                        AbstractTransporterSelectionService.this.validateManualTransporters(job, hvType, sourceObject, otherTransporterHost, replacementTransporterHost, null, null, sourceLu, targetLu,
                                request.getSourceObject(), useRemoteHostnameResolution);
            }
            if (!validate) {
                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
                alarm(new EventJoex29(job, siteRecoveryAction, replacementTransporterHost, sourceObject, describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
                return new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
            }
            return isSource ? new ValidateTransportersResponse(replacementTransporterHost, otherTransporterHost) : new ValidateTransportersResponse(otherTransporterHost, replacementTransporterHost);
        }
    }

    private ValidateTransportersResponse selectSourceTransporter(SelectAndLockTransportersRequest request, Job job, Identifiable sourceHost, Identifiable sourceVm,
            TransporterHost candidateTransporter, TransporterHost candidateReplacementTransporter, CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode, boolean tTransporterFixed,
            boolean isTargetTransporterSame, Map<Long, TransporterFitnessResult> sourceTransporterCandidates, Map<Long, TransporterFitnessResult> targetTransporterCandidates,
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter, TransporterHost tTransporterHost) {
        CommonConstants.HvType hvType = request.getHvType();

        // The primary is validated first with its own mode; if it fails, NONE fails, AUTO returns
        // an empty pair, and CUSTOM or any other mode validates the replacement with mode NONE, so
        // a failing replacement raises EventJoex29.
        boolean validateSourceTransporter = validateSourceTransporter(candidateTransporter, candidateReplacementTransporter, replacementTransporterMode, job, request.getSiteRecoveryAction(), request.getActivity(),
                sourceHost, sourceVm, sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, isTargetTransporterSame, tTransporterFixed, tTransporterHost, request.getSrcInfo(), hvType);

        ValidateTransportersResponse response;
        if (validateSourceTransporter) {
            // A valid primary fills only the source side; the target stays null for the caller to
            // decide.
            response = new ValidateTransportersResponse(candidateTransporter, null);
        } else if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
        } else if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(null, null);
        } else {
            boolean validateReplacementTh = validateSourceTransporter(candidateReplacementTransporter, null, CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE, job, request.getSiteRecoveryAction(), request.getActivity(), sourceHost, sourceVm,
                    sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, isTargetTransporterSame, tTransporterFixed, tTransporterHost, request.getSrcInfo(), hvType);
            if (validateReplacementTh) {
                response = new ValidateTransportersResponse(candidateReplacementTransporter, null);
            } else {
                response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
            }
        }
        return response;
    }

    private ValidateTransportersResponse selectTargetTransporter(SelectAndLockTransportersRequest request, Job job, Identifiable targetHost, Identifiable sourceVm,
            TransporterHost candidateTransporter, TransporterHost candidateReplacementTransporter, CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode, boolean sTransporterFixed,
            Map<Long, TransporterFitnessResult> sourceTransporterCandidates, Map<Long, TransporterFitnessResult> targetTransporterCandidates, Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
            TransporterHost sTransporterHost) {
        CommonConstants.HvType hvType = request.getHvType();
        ValidateTransportersResponse response;
        // Same order as selectSourceTransporter, with the target-side checks; a valid primary
        // fills only the target side.
        boolean validateTargetTransporter = validateTargetTransporter(candidateTransporter, candidateReplacementTransporter, replacementTransporterMode, job, request.getSiteRecoveryAction(),
                request.getActivity(), targetHost, sourceVm, sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, sTransporterFixed, sTransporterHost, request.getSrcInfo(), hvType);
        if (validateTargetTransporter) {
            response = new ValidateTransportersResponse(null, candidateTransporter);
        } else if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
        } else if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(null, null);
        } else {
            boolean validateReplacementTransporter = validateTargetTransporter(candidateReplacementTransporter, null, CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE, job, request.getSiteRecoveryAction(), request.getActivity(),
                    targetHost, sourceVm, sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, sTransporterFixed, sTransporterHost, request.getSrcInfo(), hvType);
            if (validateReplacementTransporter) {
                response = new ValidateTransportersResponse(null, candidateReplacementTransporter);
            } else {
                response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
            }
        }
        return response;
    }

    protected List<LockContainer> lockTransporters(TransporterHost sTransporterHost, TransporterHost tTransporterHost, @N TransporterHost proxyTransporterHost, Job job) throws Exception {
        // Locks the source, then the target if different by id, then the proxy if different from
        // both. Each container is added to the list before it is asserted, so a failed assertion
        // still has it unlocked in the catch, which releases every lock taken and rethrows.
        List<LockContainer> lockContainers = new ArrayList<>();
        try {
            // The lock reason is derived before any lock is requested, so an unsupported job type
            // fails with nothing locked.
            LockingConstants.LOCK_REASON lockReason = getLockReason(job);
            LockOwner lockOwner = LockOwner.create(Lang.get("services.transporter.lock.job.run"));
            LockContainer lock;
            LockTransporterForProcessingRequest request = new LockTransporterForProcessingRequest(
                    sTransporterHost, lockOwner, lockReason, false, true, false);
            lock = transporterService.lockTransporterForProcessing(request);
            lockContainers.add(lock);
            LockUtils.assertLocked(lock);
            if (!sTransporterHost.getId().equals(tTransporterHost.getId())) {
                request = new LockTransporterForProcessingRequest(tTransporterHost, lockOwner, lockReason, false,
                        true, false);
                lock = transporterService.lockTransporterForProcessing(request);
                lockContainers.add(lock);
                LockUtils.assertLocked(lock);
            }
            if (proxyTransporterHost != null && !proxyTransporterHost.getId().equals(sTransporterHost.getId())
                    && !proxyTransporterHost.getId().equals(tTransporterHost.getId())) {
                request = new LockTransporterForProcessingRequest(proxyTransporterHost, lockOwner, lockReason, false,
                        true, false);
                lock = transporterService.lockTransporterForProcessing(request);
                lockContainers.add(lock);
                LockUtils.assertLocked(lock);
            }
            return lockContainers;
        } catch (Throwable t) {
            unlock(lockContainers);
            throw t;
        }
    }

    /**
     * Hook for subclasses that need to handle the transporter power state; does nothing by default.
     */
    protected void handleTransporterPowerState(TransporterHost sTransporterHost, TransporterHost tTransporterHost, Identifiable sourceObject, boolean isRetry) throws TransporterServiceException {}

    /**
     * FILE_LEVEL shares the BACKUP reason; a job type not listed here throws
     * FeatureNotSupportedException.
     */
    protected LockingConstants.LOCK_REASON getLockReason(Job job) {
        LockingConstants.LOCK_REASON lockReason;
        switch (job.getType()) {
            case FILE_LEVEL:
            case BACKUP:
                lockReason = LockingConstants.LOCK_REASON.BACKUP_JOB_RUN;
                break;
            case REPLICATION:
                lockReason = LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN;
                break;
            case REAL_TIME_REPLICATION:
                lockReason = LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN;
                break;
            case BACKUP_COPY:
                lockReason = LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;
                break;
            case RECOVERY_VMS:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN;
                break;
            case REPLICA_FAILOVER:
                lockReason = LockingConstants.LOCK_REASON.REPLICA_FAILOVER_JOB_RUN;
                break;
            case REPLICA_FAILBACK:
                lockReason = LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN;
                break;
            case FLASH_BOOT:
                lockReason = LockingConstants.LOCK_REASON.FLASH_BOOT;
                break;
            case SITE_RECOVERY:
                lockReason = LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
                break;
            case RECOVERY_BACKUPS_FROM_TAPE:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE;
                break;
            default:
                throw new FeatureNotSupportedException("not supported job type");
        }
        return lockReason;
    }

    /**
     * Accepts null; unlocks every container in list order.
     */
    protected void unlock(List<LockContainer> lockContainers) {
        if (lockContainers != null) {
            lockContainers.forEach(transporterService::unlock);
        }
    }

    /**
     * Only a successful earlier result is undone: its locks are released first, then its booked
     * load is removed by request id if present; errors are logged, not thrown.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void unlockTransporters(UnlockTransportersRequest request) {
        try {
            SelectAndLockTransportersResponse initialResponse = request.getTransporterLockResponse();
            if (initialResponse != null && initialResponse.isSuccess()) {
                unlock(initialResponse.getLockContainers());
                if (request.getTransporterLoadResult() != null) {
                    transporterService
                            .removeTransporterLoad(new RemoveTransporterLoadRequest(request.getTransporterLoadResult().getRequestId()));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Builds a symmetric map: each source transporter maps to the whole target list and each
     * target to the whole source list. A transporter in both lists ends up mapped to the source
     * list, because the target entries are put last.
     */
    protected void generateNoTransporterToTransporterConnectionAlarm(Job job, SourceObjectInfo sourceObjectInfo, List<TransporterHost> sourceTransporterList, List<TransporterHost> targetTransporterList,
            EventConstants.ACTIVITY activity, CommonConstants.HvType hvType) {
        Map<TransporterHost, List<TransporterHost>> map = new HashMap<>(3);
        for (TransporterHost sourceTransporter : sourceTransporterList) {
            map.put(sourceTransporter, targetTransporterList);
        }
        for (TransporterHost targetTransporter : targetTransporterList) {
            map.put(targetTransporter, sourceTransporterList);
        }
        alarm(new NoTransporterToTransporterConnectionAlarm(job, sourceObjectInfo, map, describe(activity, hvType)));
    }

    /**
     * Appends the data paths that start at one source candidate. With a chosen target there is at
     * most one path: source fitness plus link fitness plus the target's host fitness if it is a
     * target host candidate. Without one, a path to itself if it reaches the target host, plus one
     * path per peer, in either link direction, that reaches the target host.
     */
    protected void findBestTarget(TransporterFitnessResult sTfr, Map<Long, TransporterFitnessResult> transporterToTargetHost,
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter, TransporterHost tTransporterHost, List<DataPath> dataPaths) {
        TransporterHost sourceCandidate = sTfr.getTransporterHost();
        Long sourceCandidateId = sourceCandidate.getId();
        if (tTransporterHost != null) {
            // Only this branch tests the candidate map for null; the branch below expects it
            // non-null.
            TransporterFitnessResult tTfr = transporterToTargetHost == null ? null : transporterToTargetHost.get(tTransporterHost.getId());
            TransporterFitnessResult peerTfr = getTransporterLinkFitness(sourceCandidate, tTransporterHost, transporterToTransporter);
            if (peerTfr != null) {
                // Example: source fitness 1.5, link 0.5 and target host fitness 2.0 give cost 4.0;
                // when source and target are the same transporter the link fitness is 0.
                float cost = sTfr.getFitnessValue() + peerTfr.getFitnessValue() + (tTfr == null ? 0.0f : tTfr.getFitnessValue());
                dataPaths.add(new DataPath(sourceCandidate, tTransporterHost, cost));
            }
            return;
        }
        // check accessibility of target host by source transporter
        TransporterFitnessResult tTfr = transporterToTargetHost.get(sourceCandidateId);
        if (tTfr != null) {
            float cost = sTfr.getFitnessValue() + tTfr.getFitnessValue();
            // A source that reaches the target host itself serves both ends, costed by its two
            // host fitness values.
            dataPaths.add(new DataPath(sourceCandidate, sourceCandidate, cost));
        }
        // check accessibility of target host by source transporter peers
        // (links in both directions)
        List<TransporterFitnessResult> accessiblePeers = new ArrayList<>(5);
        // Direct links: peers this source reached in its own probe.
        List<TransporterFitnessResult> directlyAccessiblePeers = transporterToTransporter.get(sourceCandidateId);
        if (directlyAccessiblePeers != null) {
            accessiblePeers.addAll(directlyAccessiblePeers);
        }
        // Reverse links: any transporter whose own peer list contains this source is wrapped as a
        // new result, fetched by id with gr.get, carrying the fitness measured from its side. A
        // peer linked in both directions yields two paths.
        for (Long transporterId : transporterToTransporter.keySet()) {
            if (transporterId.equals(sourceCandidateId)) {
                continue;
            }
            List<TransporterFitnessResult> peers = transporterToTransporter.get(transporterId);
            if (peers != null) {
                for (TransporterFitnessResult peerTfr : peers) {
                    if (peerTfr.getTransporterHost().getId().equals(sourceCandidateId)) {
                        accessiblePeers.add(new TransporterFitnessResult(gr.get(TransporterHost.class, transporterId), peerTfr.getFitnessValue(),
                                peerTfr.getIpChecked()));
                    }
                }
            }
        }
        // A peer counts only if it is also a target host candidate; that peer becomes the target
        // of the path.
        for (TransporterFitnessResult peerTfr : accessiblePeers) {
            if (transporterToTargetHost.containsKey(peerTfr.getTransporterHost().getId())) {
                tTfr = transporterToTargetHost.get(peerTfr.getTransporterHost().getId());
                if (tTfr != null) {
                    float cost = sTfr.getFitnessValue() + peerTfr.getFitnessValue() + tTfr.getFitnessValue();
                    dataPaths.add(new DataPath(sourceCandidate, tTfr.getTransporterHost(), cost));
                }
            }
        }
    }

    protected boolean validateManualTransporters(Job job, CommonConstants.HvType virtualHostType, Identifiable
            vm, @N TransporterHost sTransporterHost, @N TransporterHost tTransporterHost, @N TransporterHost proxyTransporterHost, @N TransporterHost proxyTargetTransporterHost, @N Identifiable sVirtualHost, @N
                                                 Identifiable tVirtualHost, SourceObject sourceObjectConfig, boolean useRemoteHostnameResolution) throws Exception {
        // Checks run from cheapest to most expensive: accessibility and liveness, then hv type
        // support, then the remote data path probes.
        boolean hasSourceTransporter = sTransporterHost != null;
        boolean hasTargetTransporter = tTransporterHost != null;
        boolean isSameTransporter = hasSourceTransporter && hasTargetTransporter && sTransporterHost.getId().equals(tTransporterHost.getId());

        // Liveness goes through the side's proxy, null when the caller passes none.
        if (hasSourceTransporter && (!sTransporterHost.isAccessible() || !isTransporterAlive(sTransporterHost, proxyTransporterHost))) {
            alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.source.not.accessible", sTransporterHost.getName(), sTransporterHost.isOutdated());
            return false;
        }
        // Skipped when both sides are the same transporter, since the source check already covered
        // it.
        if (!isSameTransporter && hasTargetTransporter && (!tTransporterHost.isAccessible() || !isTransporterAlive(tTransporterHost, proxyTargetTransporterHost))) {
            alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.target.not.accessible", tTransporterHost.getName(), tTransporterHost.isOutdated());
            return false;
        }
        // hv type support is checked only for a side that has a host object.
        if (hasSourceTransporter && sVirtualHost != null && !isTransporterSupportsHvType(sTransporterHost, virtualHostType)) {
            alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.source.not.support", sTransporterHost.getName(), virtualHostType);
            return false;
        }
        if (!isSameTransporter && hasTargetTransporter && tVirtualHost != null && !isTransporterSupportsHvType(tTransporterHost, virtualHostType)) {
            alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.target.not.support", tTransporterHost.getName(), virtualHostType);
            return false;
        }
        // The same transporter with no host on either side has nothing to probe and is accepted.
        if (isSameTransporter && sVirtualHost == null && tVirtualHost == null) {
            return true;
        }
        // The setting skips all data path probes once the basic checks have passed.
        if (shouldSkipManualTransporterDataPathValidation()) {
            return true;
        }
        // Same transporter: one probe covers every source and target host address, and one
        // reachable address is enough. Example: a source host with two addresses and a target host
        // with one give three entries; if only one is reachable the check passes.
        if (isSameTransporter) {
            // An auto powered off transporter is accepted without a probe.
            if (isAutoPoweredOff(sTransporterHost)) {
                return true;
            }
            String[] sourceHostAddresses = sVirtualHost != null ? getHostAddresses((VirtualHost) sVirtualHost) : null;
            String[] targetHostAddresses = tVirtualHost != null ? getHostAddresses((VirtualHost) tVirtualHost) : null;

            List<HostInfo> hostsToCheck = new ArrayList<>(3);
            if (sourceHostAddresses != null) {
                Integer port = getConnectionPort((VirtualHost) sVirtualHost);
                for (String address : sourceHostAddresses) {
                    hostsToCheck.add(new HostInfo(sVirtualHost.getName(), address, port, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) sVirtualHost))));
                }
            }
            if (targetHostAddresses != null) {
                Integer port = getConnectionPort((VirtualHost) tVirtualHost);
                for (String address : targetHostAddresses) {
                    hostsToCheck.add(new HostInfo(tVirtualHost.getName(), address, port, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) tVirtualHost))));
                }
            }

            if (hostsToCheck.isEmpty()) {
                alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.no.host.address");
                return false;
            }
            // The source proxy, possibly null, is sent with the request.
            TransporterAvailableForJobsRequest checkRequest = new TransporterAvailableForJobsRequest(sTransporterHost, proxyTransporterHost, hostsToCheck);
            TransporterAvailableForResponse transporterAvailableForResponse = transporterService.isTransporterAvailableFor(checkRequest);
            // The transporter did not answer the probe at all.
            if (!transporterAvailableForResponse.isTransporterAvailable()) {
                alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.not.available", sTransporterHost.getName());
                return false;
            }
            // Only per-address availability decides here; the fitness values are not used.
            for (AvailabilityInfo availabilityInfo : transporterAvailableForResponse.getAvailabilityInfo().values()) {
                if (availabilityInfo.isAvailable()) {
                    return true;
                }
            }
            // The transporter answered but no address was reachable.
            alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.no.host.available", sTransporterHost.getName());
            return false;
        } else {
            // Source or target transporter is auto powered off, skip validation
            if (isAutoPoweredOff(sTransporterHost) || isAutoPoweredOff(tTransporterHost)) {
                return true;
            }
            // With only one side set, nothing more is probed and the pair is accepted.
            if (hasSourceTransporter && hasTargetTransporter) {
                // Probes from the source to the source host and to the target transporter in one
                // request.
                ManualTransporterValidationResponse sourceTransporterResponse = validateManualTransporter(sTransporterHost, tTransporterHost, proxyTransporterHost, (VirtualHost) sVirtualHost, useRemoteHostnameResolution);
                boolean sourceTransporterAccessAvailable = sourceTransporterResponse.isFromTransporterAvailable();
                boolean sourceHostAccessAvailable = sourceTransporterResponse.isHostAccessAvailable();
                // The transporter answered but did not reach the host: hot-add for the configured
                // source object may still make the host side usable.
                if (sourceTransporterAccessAvailable && !sourceHostAccessAvailable) {
                    Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(sTransporterHost, (VirtualHost) sVirtualHost, CollectionUtils.arl(sourceObjectConfig));
                    alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.hotadd.checked.result", sTransporterHost.getName(), checkResult.getOne().toString());
                    sourceHostAccessAvailable = checkResult.getOne();
                }
                // Fails when the source transporter did not answer or when neither direct access
                // nor hot-add reaches the source host.
                if (!sourceTransporterAccessAvailable || !sourceHostAccessAvailable) {
                    alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.path.invalid", sTransporterHost.getName(), sourceTransporterResponse.toString());
                    return false;
                }

                // Same probe from the target side, toward the target host and the source
                // transporter.
                ManualTransporterValidationResponse targetTransporterResponse = validateManualTransporter(tTransporterHost, sTransporterHost, proxyTargetTransporterHost, (VirtualHost) tVirtualHost, useRemoteHostnameResolution);
                boolean targetTransporterAccessAvailable = targetTransporterResponse.isFromTransporterAvailable();
                boolean targetHostAccessAvailable = targetTransporterResponse.isHostAccessAvailable();
                if (targetTransporterAccessAvailable && !targetHostAccessAvailable) {
                    Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(tTransporterHost, (VirtualHost) tVirtualHost, CollectionUtils.arl(sourceObjectConfig));
                    alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.hotadd.checked.result", tTransporterHost.getName(), checkResult.getOne().toString());
                    targetHostAccessAvailable = checkResult.getOne();
                }
                if (!targetTransporterAccessAvailable || !targetHostAccessAvailable) {
                    alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.path.invalid", tTransporterHost.getName(), targetTransporterResponse.toString());
                    return false;
                }
                // Accessibility between the two transporters is checked in both directions;
                // one reachable direction is enough
                if (!(sourceTransporterResponse.isToTransporterAccessAvailable() || targetTransporterResponse.isToTransporterAccessAvailable())) {
                    alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.peer.invalid", sTransporterHost.getName(), tTransporterHost.getName());
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Sends one request from fromTransporter to the host's addresses plus the other transporter's
     * addresses, then splits the reachable results by whether the address belongs to the other
     * transporter.
     */
    protected ManualTransporterValidationResponse validateManualTransporter(TransporterHost fromTransporter, TransporterHost toTransporter, TransporterHost proxyTransporter, @N VirtualHost targetHost, boolean useRemoteHostnameResolution) throws TransporterServiceException, TransporterSelectionException {
        List<HostInfo> hostsToCheck = new ArrayList<>();
        if (targetHost != null) {
            // Without a host only the other transporter is probed.
            Integer port = getConnectionPort(targetHost);
            for (String address :
                    getHostAddresses(targetHost)) {
                hostsToCheck.add(new HostInfo(targetHost.getName(), address, port, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter(targetHost))));
            }
        }
        Set<String> targetTransporterIpSet = new HashSet<>(2);
        // Remote resolution sends the transporter's host string; otherwise one entry per resolved
        // address. Either way the sent values are recorded in the set used to split the results.
        if (getUseRemoteHostnameResolutionForTransporters()) {
            hostsToCheck.add(new HostInfo(toTransporter.getName(), toTransporter.getHost(), null, true, null)
                    .setProxyTransporter(toTransporter.getIsProxyTransporter()));
            targetTransporterIpSet.add(toTransporter.getHost());
        } else {
            for (InetAddress address : toTransporter.getIpAddresses()) {
                hostsToCheck.add(new HostInfo(toTransporter.getName(), address.getHostAddress(), null, true, null)
                        .setProxyTransporter(toTransporter.getIsProxyTransporter()));
                targetTransporterIpSet.add(address.getHostAddress());
            }
        }

        TransporterAvailableForJobsRequest request = new TransporterAvailableForJobsRequest(fromTransporter, proxyTransporter, hostsToCheck);
        TransporterAvailableForResponse response = transporterService.isTransporterAvailableFor(request);
        // fromTransporter did not answer: all three flags are false.
        if (!response.isTransporterAvailable()) {
            return new ManualTransporterValidationResponse(false, false, false);
        }
        boolean isTargetTransporterAccessAvailable = false;
        // Without a target host there is nothing to reach, so host access counts as available
        boolean isHostAccessAvailable = targetHost == null;
        // We need to distinguish between host and transporter available IPs. Also, there can be IP duplicates between
        // host and transporter, but we still need to claim that transporter access is available, but host access is not
        for (AvailabilityInfo availabilityInfo : response.getAvailabilityInfo().values()) {
            if (availabilityInfo.isAvailable()) {
                if (targetTransporterIpSet.contains(availabilityInfo.getAddress())) {
                    // The from transporter can reach the to transporter
                    isTargetTransporterAccessAvailable = true;
                } else {
                    // The from transporter can reach the workload or its hypervisor
                    isHostAccessAvailable = true;
                }
            }
        }
        // Example with a host given: if the other transporter's address is reachable but no host
        // address is, the result is (true, false, true).
        return new ManualTransporterValidationResponse(true, isHostAccessAvailable, isTargetTransporterAccessAvailable);
    }

    /**
     * True only when the transporter can serve the source side. Each failure raises exactly one
     * alarm chosen by the replacement mode: NONE gives EventJoex29, CUSTOM an event naming the
     * replacement, and any other mode, AUTO or null, a plain manual transporter alarm. An auto
     * powered off transporter passes without any check.
     */
    private boolean validateSourceTransporter(TransporterHost transporterHost, @N TransporterHost replacementTransporterHost, CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode, Job job,
                                              @N SiteRecoveryAction siteRecoveryAction, EventConstants.ACTIVITY activity, Identifiable sVirtualHost, Identifiable vm, Map<Long, TransporterFitnessResult> transporterToSourceHost, Map<Long,
            TransporterFitnessResult> transporterToTargetHost, Map<Long, List<TransporterFitnessResult>> transporterToTransporter, boolean isTargetTransporterSame, boolean tTransporterFixed, TransporterHost tTransporterHost,
                                              SourceObjectInfo srcInfo, CommonConstants.HvType hvType) {
        if (isAutoPoweredOff(transporterHost)) {
            return true;
        }
        if (!isTransporterAlive(transporterHost, null)) {
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, transporterHost, replacementTransporterHost));
            } else {
                alarm(new ManualTransporterNotAvailableAlarm(job, siteRecoveryAction, transporterHost));
            }
        } else if (!canAccessHost(transporterHost, transporterToSourceHost.values())) {
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                alarm(new EventJoex125(job, siteRecoveryAction, transporterHost, replacementTransporterHost, sVirtualHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
            } else {
                alarm(new ManualTransporterCannotConnectToHostAlarm(job, siteRecoveryAction, transporterHost, sVirtualHost, srcInfo, describe(activity, hvType)));
            }
        } else if (isTargetTransporterSame) {
            // A mirrored target needs no link check once the source host is reachable.
            return true;
        } else if (tTransporterFixed) {
            // With a fixed target, a direct link in either direction is required.
            if (canAccessTransporter(transporterHost, tTransporterHost, transporterToTransporter)) {
                return true;
            } else {
                if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
                } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex126(job, siteRecoveryAction, transporterHost, replacementTransporterHost, tTransporterHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
                } else {
                    alarm(new ManualTransporterCannotConnectToFixedTransporterAlarm(job, siteRecoveryAction, transporterHost, tTransporterHost, srcInfo, describe(activity, hvType)));
                }
            }
        } else {
            // Otherwise a link, in either direction, to any target host candidate is enough.
            if (canAccessTransporters(transporterToTargetHost, transporterToTransporter, transporterHost)) {
                return true;
            } else {
                // Being a candidate of the target host itself also counts, tested only after the
                // link check failed.
                boolean transporterSameHost = transporterToTargetHost.containsKey(transporterHost.getId());
                if (transporterSameHost) {
                    return true;
                }
                if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
                } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex127(job, siteRecoveryAction, transporterHost, replacementTransporterHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
                } else {
                    alarm(new ManualTransporterCannotBeUsedAlarm(job, siteRecoveryAction, transporterHost, srcInfo, describe(activity, hvType)));
                }
            }
        }
        return false;
    }

    /**
     * Mirror of the source check with the sides swapped and no mirrored-target shortcut; with a
     * fixed source the link is looked up from that source to this transporter, though
     * getTransporterLinkFitness also accepts the reverse direction.
     */
    protected boolean validateTargetTransporter(TransporterHost transporterHost, @N TransporterHost replacementTransporterHost, CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode, Job job,
                                                @N SiteRecoveryAction siteRecoveryAction, EventConstants.ACTIVITY activity, Identifiable tVirtualHost, Identifiable vm, Map<Long, TransporterFitnessResult> transporterToSourceHost,
                                                Map<Long, TransporterFitnessResult> transporterToTargetHost, Map<Long, List<TransporterFitnessResult>> transporterToTransporter, boolean sTransporterFixed, TransporterHost sTransporterHost,
                                                SourceObjectInfo srcInfo, CommonConstants.HvType hvType) {
        if (isAutoPoweredOff(transporterHost)) {
            return true;
        }
        if (!isTransporterAlive(transporterHost, null)) {
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, transporterHost, replacementTransporterHost));
            } else {
                alarm(new ManualTransporterNotAvailableAlarm(job, siteRecoveryAction, transporterHost));
            }
        } else if (!canAccessHost(transporterHost, transporterToTargetHost.values())) {
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                alarm(new EventJoex125(job, siteRecoveryAction, transporterHost, replacementTransporterHost, tVirtualHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
            } else {
                alarm(new ManualTransporterCannotConnectToHostAlarm(job, siteRecoveryAction, transporterHost, tVirtualHost, srcInfo, describe(activity, hvType)));
            }
        } else if (sTransporterFixed) {
            if (canAccessTransporter(sTransporterHost, transporterHost, transporterToTransporter)) {
                return true;
            } else {
                if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
                } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex126(job, siteRecoveryAction, transporterHost, replacementTransporterHost, sTransporterHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
                } else {
                    alarm(new ManualTransporterCannotConnectToFixedTransporterAlarm(job, siteRecoveryAction, transporterHost, sTransporterHost, srcInfo, describe(activity, hvType)));
                }
            }
        } else {
            if (canAccessTransporters(transporterToSourceHost, transporterToTransporter, transporterHost)) {
                return true;
            } else {
                boolean transporterSameHost = transporterToSourceHost.containsKey(transporterHost.getId());
                if (transporterSameHost) {
                    return true;
                }

                if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
                } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex127(job, siteRecoveryAction, transporterHost, replacementTransporterHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
                } else {
                    alarm(new ManualTransporterCannotBeUsedAlarm(job, siteRecoveryAction, transporterHost, srcInfo, describe(activity, hvType)));
                }
            }
        }
        return false;
    }

    /**
     * This method assigns transporter load to source and target nodes
     */
    protected SelectAndLockTransportersResponse assignTransporterLoad(
            Job job,
            JobOptions options,
            Identifiable sourceObject,
            StopListener stopHandler,
            LoadResult transporterLoadResult,
            boolean lockSourceTransporter,
            boolean lockTargetTransporter,
            Integer diskCount,
            TransporterHost sTransporterHost,
            TransporterHost tTransporterHost) {
        List<LockContainer> lockContainers = null;

        try {
            //VM Load Balancing here
            TransporterHost proxyTransporterHost = jobService.getProxyTransporter(options);
            // Locks the pair and any distinct proxy before booking load; a failure here is caught
            // below while lockContainers is still null.
            lockContainers = lockTransporters(sTransporterHost, tTransporterHost, proxyTransporterHost, job);
            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);
            proxyTransporterHost = gr.reattach(proxyTransporterHost);

            Map<Long, LoadDetailsRequestHolder> loadMap = createTransporterLoadMap(lockSourceTransporter, lockTargetTransporter,
                    diskCount, sTransporterHost, tTransporterHost, proxyTransporterHost);

            // releaseLoadBalancingLock is handed to the request as a callback; when it runs is up
            // to the transporter service.
            AssignTransporterJobLoadRequest assignTransporterJobLoadRequest = new AssignTransporterJobLoadRequest(transporterLoadResult,
                    loadMap, job.isRecoveryJob(), this::releaseLoadBalancingLock);

            AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(assignTransporterJobLoadRequest);

            final AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
            if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED || loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED) {
                    alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.load.stopped");
                    // Locks are dropped on a stop, a cancel or any unsatisfied load, so only a
                    // successful result keeps them; unlockTransporters frees those later.
                    unlock(lockContainers);
                    return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
                }
                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.load.fail");
                unlock(lockContainers);
                return SelectAndLockTransportersResponse.fail(false, String.valueOf(loadResponseResult));
            }
            // The power-state hook runs only after the load was satisfied.
            handleTransporterPowerState(sTransporterHost, tTransporterHost, sourceObject, false);
            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);

            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.detected", sTransporterHost.getName(), tTransporterHost.getName());
            // The success response carries the lock containers that unlockTransporters releases
            // later.
            return SelectAndLockTransportersResponse.success(sTransporterHost, tTransporterHost, loadResponse.getAllocatedLoad(), lockContainers);
        } catch (Throwable t2) {
            alerter.error(t2);
            unlock(lockContainers);
            // The flag passed to fail is true only when the error came before the lock list was
            // returned.
            return SelectAndLockTransportersResponse.fail(lockContainers == null);
        }
    }


    private SelectAndLockTransportersResponse initializeDeferredResponse(Job job,
                                                                         SelectAndLockTransportersRequest request) throws TransporterSelectionException {
        // Returns null to let selection continue, or a stopped or failed response that ends it.
        TransporterDetectionResponse jobDetectionResponse = request.getTransporterDetectionResponse();

        // Without a detection response selection fails with only a warning and no alarm.
        if (request.getTransporterDetectionResponse() == null) {
            alerter.l7warn("notification.joex18.text");
            return SelectAndLockTransportersResponse.fail(false);
        }

        //Only allow one thread to initialize deferred response
        synchronized (request.getTransporterDetectionResponse()) {
            if (jobDetectionResponse.isDeferredResponse()) {
                SourceObjectInfo srcInfo = request.getSrcInfo();
                alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.ahdoc.start");
                DetectTransportersRequest detectionRequest = new DetectTransportersRequest()
                        .setJob(job)
                        .setSiteRecoveryAction(request.getSiteRecoveryAction())
                        .setSourceObjects(request.getSourceObjects())
                        .setHvType(request.getHvType())
                        .setActivity(request.getActivity())
                        .setStopListener(request.getStopListener());
                detectionRequest.setOptions(request.getOptions());
                // Full detection over all source objects of the request, not only the current one.
                TransporterDetectionResponse detectionResponse = detectTransporters(detectionRequest);
                jobDetectionResponse.initializeDeferred(detectionResponse);

                // The deferred response is initialized before these checks, so it holds the result
                // even when this call then fails.
                if (detectionResponse.isStopped()) {
                    alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.load.stopped");
                    return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
                } else if (!detectionResponse.hasAvailableTransporters()) {
                    alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.load.fail");
                    return SelectAndLockTransportersResponse.fail(false);
                }
            }
        }
        return null;
    }

    /**
     * Checks if one of the transporters can access other.
     * Links are looked up in the TransporterFitnessResults passed as transporterToTransporter
     */
    protected boolean canAccessTransporter(TransporterHost sourceTransporterHost,
                                           TransporterHost targetTransporterHost,
                                           Map<Long, List<TransporterFitnessResult>> transporterToTransporter) {
        TransporterFitnessResult peerTfr = getTransporterLinkFitness(sourceTransporterHost, targetTransporterHost, transporterToTransporter);
        return peerTfr != null;
    }

    /**
     * The stored peer entry is returned, so its fitness is the one measured in whichever direction
     * matched first, source to target preferred.
     */
    private TransporterFitnessResult getTransporterLinkFitness(TransporterHost sourceTransporterHost, TransporterHost targetTransporterHost, Map<Long, List<TransporterFitnessResult>> transporterToTransporter) {
        //if source=target, fitness score should be 0
        if (sourceTransporterHost.getId().equals(targetTransporterHost.getId())) {
            return new TransporterFitnessResult(targetTransporterHost, 0.0F, targetTransporterHost.getHost());
        }

        List<TransporterFitnessResult> accessiblePeers = transporterToTransporter.get(sourceTransporterHost.getId());
        if (accessiblePeers != null) {
            for (TransporterFitnessResult tfr : accessiblePeers) {
                if (tfr.getTransporterHost().getId().equals(targetTransporterHost.getId())) {
                    return tfr;
                }
            }
        }
        //Some transporters pairs might only have single-side connection
        //This should cover such cases
        accessiblePeers = transporterToTransporter.get(targetTransporterHost.getId());
        if (accessiblePeers != null) {
            for (TransporterFitnessResult tfr : accessiblePeers) {
                if (tfr.getTransporterHost().getId().equals(sourceTransporterHost.getId())) {
                    return tfr;
                }
            }
        }
        return null;
    }

    /**
     * Checks if the transporter has a link, in either direction, to at least one of the candidate transporters.
     */
    protected boolean canAccessTransporters(Map<Long, TransporterFitnessResult> candidateTransporters,
                                            Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
                                            TransporterHost transporterHost) {
        if (candidateTransporters == null || candidateTransporters.isEmpty()) {
            return false;
        }
        //check if candidates are reachable directly from the transporter
        List<TransporterFitnessResult> directPeers = transporterToTransporter.get(transporterHost.getId());
        if (directPeers != null && !directPeers.isEmpty()) {
            for (TransporterFitnessResult tfr : directPeers) {
                if (candidateTransporters.containsKey(tfr.getTransporterHost().getId())) {
                    return true;
                }
            }
        }
        //Some transporters pairs might only have single-side connection
        //This should cover such cases
        for (Long id : transporterToTransporter.keySet()) {
            if (id.equals(transporterHost.getId())) {
                continue;
            }
            // Reverse check: any candidate whose recorded peers include this transporter.
            for (TransporterFitnessResult tfr : transporterToTransporter.get(id)) {
                if (candidateTransporters.containsKey(id) && transporterHost.getId().equals(tfr.getTransporterHost().getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear search by id through a host's candidate results; false for an empty collection.
     */
    private boolean canAccessHost(TransporterHost transporterHost, Collection<TransporterFitnessResult> transporterToHost) {
        for (TransporterFitnessResult tfr : transporterToHost) {
            if (tfr.getTransporterHost().getId().equals(transporterHost.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An auto powered off transporter counts as alive and skips the service check; any error is
     * logged and means not alive.
     */
    protected boolean isTransporterAlive(TransporterHost transporterHost, TransporterHost proxyTransporter) {
        try {
            return isAutoPoweredOff(transporterHost) || transporterService.isTransporterAvailable(transporterHost, proxyTransporter);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return false;
    }


    /**
     * ALL ignores the candidates. CUSTOM scans candidates in order and, for each, the mappings in
     * order, taking the first mapping of the right kind that names the candidate; if that mapping
     * has no transporter, scanning goes on with the next candidate. Other types return null.
     */
    protected TransporterHost getManuallyConfiguredTransporter(JobOptions options, Identifiable[] candidates, boolean isSource) throws Exception {
        TransporterHost transporterHost = null;
        switch (options.getTransporterType()) {
            case ALL:
                transporterHost = isSource ? getSourceTransporterHost(options) : getTargetTransporterHost(options);
                break;
            case CUSTOM:
                if (candidates.length > 0) {
                    List<TransporterMapping> customMapping = getTransporterMappings(options);
                    for (Identifiable candidate : candidates) {
                        for (TransporterMapping mapping : customMapping) {
                            if (isSource == mapping.isSourceKind() && hasMappingFor(mapping, candidate)) {
                                transporterHost = mapping.getTransporterHost();
                                break;
                            }
                        }
                        if (transporterHost != null) {
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return transporterHost;
    }

    protected Pair<TransporterHost, TransporterHost> getManuallyConfiguredTransporters(Job job,
                                                                                       JobOptions options,
                                                                                       SourceObjectInfo srcInfo,
                                                                                       TransporterHost sTransporterHost,
                                                                                       TransporterHost tTransporterHost,
                                                                                       boolean isTargetTransporterSame,
                                                                                       Identifiable[] sourceLuObjects,
                                                                                       Identifiable[] targetLuObjects) throws Exception {
        // Only sides not already set by fixed detection are filled, and each one found is logged.
        if (sTransporterHost == null) {
            sTransporterHost = getManuallyConfiguredTransporter(options, sourceLuObjects, true);
            if (sTransporterHost != null) {
                alerter.l7info(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.source.manual", sTransporterHost.getName());
            }
        }
        if (isTargetTransporterSame) {
            // With isTargetTransporterSame the target always mirrors the source, overriding any
            // target passed in.
            tTransporterHost = sTransporterHost;
        } else if (tTransporterHost == null) {
            tTransporterHost = getManuallyConfiguredTransporter(options, targetLuObjects, false);
            if (tTransporterHost != null) {
                alerter.l7info(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.target.manual", tTransporterHost.getName());
            }
        }
        return new ImmutablePair<>(sTransporterHost, tTransporterHost);
    }

    /**
     * Read production source transporter from job options
     * @param options - job options
     * @return source transporter host configured on job options
     */
    private TransporterHost getSourceTransporterHost(final JobOptions options) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The options are passed through gr.reattach and their transporter is read inside
                // the closure, not on the caller's copy of the options.
                JobOptions innerJobOptions = gr.reattach(options);
                return (T) gr.reattach(innerJobOptions.getSourceTransporterHost());
            }
        });
    }

    private TransporterHost getSourceReplacementTransporterHost(final JobOptions options) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                JobOptions innerJobOptions = gr.reattach(options);
                return (T) gr.reattach(innerJobOptions.getSourceReplacementTransporterHost());
            }
        });
    }

    /**
     * Read production target transporter host from job options
     */
    protected TransporterHost getTargetTransporterHost(final JobOptions options) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                JobOptions innerJobOptions = gr.reattach(options);
                return (T) gr.reattach(innerJobOptions.getTargetTransporterHost());
            }
        });
    }

    private TransporterHost getTargetReplacementTransporterHost(final JobOptions options) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                JobOptions innerJobOptions = gr.reattach(options);
                return (T) gr.reattach(innerJobOptions.getTargetReplacementTransporterHost());
            }
        });
    }

    //Observing the list does not force its initalization, this code is needed to avoid LazyInitializationException
    protected List<TransporterMapping> getTransporterMappings(final JobOptions options) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                JobOptions innerJobOptions = gr.reattach(options);
                List<TransporterMapping> transporterMappings = innerJobOptions.getTransporterMapping();
                transporterMappings.size();
                return (T) transporterMappings;
            }
        });
    }

    /**
     * Unlike getManuallyConfiguredTransporter, returns the first matching mapping even when it
     * names no transporter; callers test getTransporterHost themselves. An empty LU array returns
     * null.
     */
    public TransporterMapping getCustomTransporterMapping(final JobOptions options, final boolean isSource,
                                                          final Identifiable... sourceLuObjects) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                if (sourceLuObjects.length > 0) {
                    List<TransporterMapping> customMapping = getTransporterMappings(options);
                    for (Identifiable sourceLuObject : sourceLuObjects) {
                        for (TransporterMapping mapping : customMapping) {
                            if (isSource == mapping.isSourceKind() && hasMappingFor(mapping, sourceLuObject)) {
                                return (T) mapping;
                            }
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * Deduplicates by id with the last result for an id winning; being a HashMap, the returned
     * order is not the input order.
     */
    protected List<TransporterHost> extractUniqueTransporterHosts(Collection<TransporterFitnessResult> list) {
        //collect unique hosts
        Map<Long, TransporterHost> transporterList = new HashMap<>(2);
        for (TransporterFitnessResult tfr : list) {
            transporterList.put(tfr.getTransporterHost().getId(), tfr.getTransporterHost());
        }
        return new ArrayList<>(transporterList.values());
    }

    /**
     * Every alarm() event has JOB_EXECUTION as source; the two ICT alarms in detection call the
     * alerter directly.
     */
    protected void alarm(AbstractJobEvent event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType) {
        return eventRenderingService.describe(activity, hvType);
    }

    /**
     * Exact membership of the hv type in the transporter's supported set.
     */
    protected boolean isTransporterSupportsHvType(TransporterHost th, CommonConstants.HvType hvType) {
        return th.getSupportedHvTypes().contains(hvType);
    }

    /**
     * Returns true if transporter was auto powered off or is powering off
     */
    protected boolean isAutoPoweredOff(@N TransporterHost th) {
        // null is never auto powered off. The stored flag is read first, and the service is asked
        // about powering off only when the flag is false.
        if (th == null) {
            return false;
        }
        return th.getStateInfo().getWasAutoPoweredOff() || transporterService.isPoweringOff(th);
    }

    /**
     * Errors are logged and give an empty array, so callers loop over nothing.
     */
    protected String[] getHostAddresses(final VirtualHost host) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualHost innerHost = gr.reattach(host);
                    return (T) innerHost.getAddresses();
                }
            });
        } catch (Exception t) {
            alerter.error(t);
            return new String[0];
        }
    }

    /**
     * Errors are logged and give a null port.
     */
    protected Integer getConnectionPort(final VirtualHost host) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualHost innerHost = gr.reattach(host);
                    return (T) innerHost.getConnectionPort();
                }
            });
        } catch (Exception t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * True on the first candidate whose vid equals the mapping's source vid; each candidate is
     * passed through gr.reattach before its vid is taken.
     */
    protected Boolean hasMappingFor(final TransporterMapping mapping, final Identifiable... candidates) throws Exception {
        Boolean result = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                TransporterMapping localMapping = gr.reattach(mapping);
                String sourceVid = localMapping.getSourceVid();
                for (Identifiable target : candidates) {
                    target = gr.reattach(target);
                    String candidateVid = InventoryTypeService.toVid(target);
                    if (candidateVid.equals(sourceVid)) {
                        return (T) Boolean.TRUE;
                    }
                }
                return (T) Boolean.FALSE;
            }
        });
        return result;
    }


    /**
     * Any error is wrapped into TransporterSelectionException.
     */
    protected VirtualHost getHost(final VirtualMachine vm) throws TransporterSelectionException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine innerVm = gr.reattach(vm);
                    return (T) gr.reattach(innerVm.getHost());
                }
            });
        } catch (Exception e) {
            throw new TransporterSelectionException(e);
        }
    }


    /**
     * Only the first source LU object of each item is added, plus a non-empty target LU vid. A
     * TransporterSelectionException for one item is logged and that item skipped; other exceptions
     * are not caught.
     */
    protected Set<String> collectSourceAndTargetLuVids(List<? extends SourceObject> sourceObjects) {
        Set<String> luVids = new HashSet<>();
        for (SourceObject sourceObject : sourceObjects) {
            try {
                Identifiable[] sourceLuObjects = getSourceLuObjects(InventoryUtils.getExisting(gr, sourceObject.getSourceVid()));
                if (sourceLuObjects.length > 0) {
                    luVids.add(InventoryTypeService.toVid(sourceLuObjects[0]));
                }
                if (!StringUtils.isEmpty(sourceObject.getTargetLuVid())) {
                    luVids.add(sourceObject.getTargetLuVid());
                }
            } catch (TransporterSelectionException tse) {
                alerter.error(tse);
            }
        }
        return luVids;
    }

    /**
     * Default false: detection and candidate filtering never force hot-add unless a subclass
     * overrides this.
     */
    protected boolean forceHotAdd(JobOptions options){
        return false;
    }

    /**
     * Default false: a failed direct probe is never retried through hot-add.
     */
    protected boolean allowHotAdd(JobOptions options) {
        return false;
    }

    /**
     * Default false; if only forceHotAdd were overridden, every candidate would be dropped from
     * selection.
     */
    protected Boolean isHotAddOnlySupported(TransporterHost transporterHost, VirtualHost host, SourceObject sourceObject, boolean isSource) throws TransporterSelectionException {
        return false;
    }

    /**
     * Default (false, 0): hot-add never makes a transporter usable and never supplies a fitness.
     */
    protected Pair<Boolean, Float> canUseHotAddForAtLeastOneSourceObject(TransporterHost th, VirtualHost host, List<? extends SourceObject> sourceObjects) {
        return new ImmutablePair<Boolean, Float>(false, 0.0f);
    }


    /**
     * The default raises EventJoex29 for the given transporter only; the other transporter, job
     * type and source LU are there for overrides.
     */
    protected void notifyReplacementTransporterError(Job job, SiteRecoveryAction siteRecoveryAction,
                                                     Job.TYPE jobType, CommonConstants.HvType hvType,
                                                     TransporterHost transporterHost,
                                                     TransporterHost otherTransporterHost,
                                                     Identifiable sourceLu,
                                                     Identifiable sourceObject,
                                                     EventConstants.ACTIVITY activity) {
        alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, sourceObject,
                describe(activity, hvType, InventoryTypeService.toVid(sourceObject))));
    }


    /**
     * Read on every call and logged each time it is on; detection and selection each read it once
     * and pass the value down.
     */
    protected boolean getUseRemoteHostnameResolutionForHosts() {
        boolean value = settingsService.getBooleanValue("system.job.resolve.host.hostname.on.transporter", false);
        if (value) {
            alerter.l7info("services.transporter.selection.remote.resolution.forced.for.host");
        }
        return value;
    }


    /**
     * Read per call; detection calls it for every transporter and validateManualTransporter once
     * per probe.
     */
    protected boolean getUseRemoteHostnameResolutionForTransporters() {
        boolean value = settingsService.getBooleanValue("system.job.resolve.transporter.hostname.on.transporter", false);
        if (value) {
            alerter.l7info("services.transporter.selection.remote.resolution.forced.for.transporter");
        }
        return value;
    }

    /**
     * When on, validateManualTransporters accepts any pair that passed the accessibility, liveness
     * and hv type checks.
     */
    protected boolean shouldSkipManualTransporterDataPathValidation() {
        final boolean value = this.settingsService.getBooleanValue("system.job.skip.manual.transporter.data.path.validation", false);
        if (value) {
            alerter.l7info("services.transporter.selection.skip.manual.transporter.data.path.validation", new Object[0]);
        }
        return value;
    }

    protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String sourceVid) {
        return this.eventRenderingService.describe(activity, hvType, sourceVid);
    }

    @SuppressWarnings("unchecked")
    private Pair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer> getTransporterDataPathCostVariation() {

        // Settings are read as system user. The mode string defaults to the PERCENTAGE name, then
        // the threshold or percent setting of that mode is read with its constant default.
        return (Pair) new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {

                final CommonConstants.TRANSPORTER_VARIATION_MODE mode = CommonConstants.TRANSPORTER_VARIATION_MODE.valueOf(
                        AbstractTransporterSelectionService.this.settingsService.getStringValue("system.transporter.load.path.cost.variation.option", CommonConstants.TRANSPORTER_VARIATION_MODE.PERCENTAGE.name())
                );
                final Integer value = CommonConstants.TRANSPORTER_VARIATION_MODE.THRESHOLD.equals(mode)
                        ? AbstractTransporterSelectionService.this.settingsService.getIntegerValue("system.transporter.load.path.cost.variation.threshold", CommonConstants.TRANSPORTER_LOAD_PATH_COST_VARIATION_THRESHOLD)
                        : AbstractTransporterSelectionService.this.settingsService.getIntegerValue("system.transporter.load.path.cost.variation.percent", CommonConstants.TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT);
                return (T) new ImmutablePair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer>(mode, value);
            }

        }.runAsSystemNoException();
    }


    /**
     * Returns true, meaning skip, only when the options name a pool, the transporter is not a
     * repository transporter and does not belong to that pool by id; without a pool it always
     * returns false.
     */
    protected boolean isTransporterNotInPoolOrBelongsToRepository(final JobOptions options, final TransporterHost transporterHost, final Set<String> repositoryTransporterVids) {
        if (options.getTransporterPool() != null) {
            if (!repositoryTransporterVids.contains(InventoryTypeService.toVid(transporterHost))) {
                if (!transporterHost.belongsToPool(options.getTransporterPool().getId())) {
                    alerter.l7info("services.transporter.selection.transporter.skip2", new Object[]{transporterHost.getName()});
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Logs whenever the setting is on, even if the mode or type then make the result false.
     */
    protected boolean getUseSingleTransporterWithSAN(final JobOptions options) {
        final boolean value = this.settingsService.getBooleanValue("system.transporter.use.single.with.san", false);
        if (value) {
            alerter.l7info("services.transporter.selection.transporter.single.with.san", new Object[0]);
        }
        return value && JobOptions.TRANSPORTER_MODE.SAN == options.getTransporterMode() && JobOptions.TRANSPORTER_TYPE.AUTO == options.getTransporterType();
    }

    // Keep paths up to, but not including, the first one whose cost exceeds the threshold;
    // if the cheapest already exceeds it, only that one is kept.
    private List<DataPath> getPathsByThreshold(final List<DataPath> sortedPath, final float threshold) {

        alerter.l7info("services.transporter.selection.vm.found3.threshold", new Object[]{threshold});

        // Example: threshold 5 and sorted costs 2, 4, 6, 7 keep 2 and 4; costs 6, 7 keep only 6.
        // The result is a subList view of the sorted list.
        if (sortedPath.get(0).getCost() > threshold) {
            alerter.l7info("services.transporter.selection.vm.empty4.exceeded.threshold", new Object[]{threshold});
            return sortedPath.subList(0, 1);
        }
        // Starts at index 1 because index 0 was already tested above.
        for (int i = 1; i < sortedPath.size(); ++i) {
            if (sortedPath.get(i).getCost() > threshold) {
                return sortedPath.subList(0, i);
            }
        }
        return sortedPath;
    }

    // Keep paths whose cost is within the given percentage of the cheapest cost.
    private List<DataPath> getPathsByPercentage(final List<DataPath> paths, final float percentage) {

        // Example: costs 4, 4.2 and 5 at 10 percent give a limit of 0.4; 4.2 is 0.2 above the best
        // and stays, 5 is 1 above and ends the list, leaving 4 and 4.2. abs keeps the limit
        // non-negative even for a negative best cost.
        final float limitDiff = Math.abs(paths.get(0).getCost() * percentage / 100.0F);
        final float bestCost = paths.get(0).getCost();

        alerter.l7info("services.transporter.selection.vm.found3.percentage", new Object[]{bestCost, limitDiff, percentage});

        for (int i = 1; i < paths.size(); ++i) {
            // Differences are taken from the best cost; the paths arrive sorted, so the first one
            // too far above it ends the list.
            final float costDiff = paths.get(i).getCost() - bestCost;
            if (costDiff > limitDiff) {
                return paths.subList(0, i);
            }
        }
        return paths;
    }
}
