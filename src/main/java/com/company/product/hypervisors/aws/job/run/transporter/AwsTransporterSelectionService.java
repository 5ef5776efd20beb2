/*
 * Selects transporter pairs for jobs whose sources are EC2 instances or AMIs and whose targets are
 * AWS regions, as the AWS implementation of AbstractTransporterSelectionService.
 * detectTransporters builds a job-wide response: it filters every transporter into probeable, auto
 * powered off or rejected, probes the probeable ones against each other to fill a directed
 * transporter-to-transporter fitness map, and lists the live transporters of each involved region.
 * selectAndLockTransporters reads a response of that shape from its request and, per source
 * object, combines fixed, manual and region candidates, checks links, pings candidate paths and
 * hands the chosen pair to load assignment. waitForTransporterDeployments polls transporters with
 * pending deployments, and the remaining overrides supply AWS rules for manual validation, power
 * handling and error alarms.
 */
package com.company.product.hypervisors.aws.job.run.transporter;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError230;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.Response;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.DataPath;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ManualTransporterValidationResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoAppropriateTransporterInAwsRegionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterInAwsRegionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterInAwsRegionsAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableForVmAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersExistAlarm;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; beyond the four injected services below it relies on members
 * inherited from AbstractTransporterSelectionService, such as alerter, alarm, isTransporterAlive,
 * isAutoPoweredOff and the link helpers used during selection.
 */
@Service
public class AwsTransporterSelectionService extends AbstractTransporterSelectionService {
    /**
     * Used only to read the id of the EC2 instance this code runs on, which a marketplace source's
     * transporter is not allowed to be.
     */
    @Autowired
    private Ec2InstanceService ec2InstanceService;
    /**
     * Supplies the full transporter list, the single-transporter ping, the peer probe, and the
     * refresh and power on or off calls.
     */
    @Autowired
    private TransporterService transporterService;
    /**
     * Lists the transporters of one region; both detectLuToValidTransporters and
     * collectTransportersThatNeedToWait query it once per region and cache the result locally.
     */
    @Autowired
    private AwsTransporterHostService awsTransporterHostService;
    /**
     * Used only to list a job's source objects when collecting transporters to wait for.
     */
    @Autowired
    private JobService jobService;

    /**
     * Fitness assigned to auto powered off transporters, which cannot be probed
     */
    private static final float MAX_FITNESS_VALUE = 999.0f;

    /**
     * Stages run in a fixed order: filter all transporters, probe each probeable one against the
     * others' addresses, add MAX_FITNESS_VALUE links for auto powered off ones, sort each list,
     * then attach the region map from detectLuToValidTransporters. Verdicts for rejected
     * transporters accumulate in the response throughout. An empty inventory returns a dedicated
     * response, no usable transporter returns the response with verdicts only, and a stop returns
     * a fresh stopped response; in the other cases the full response is returned even when an
     * alarm is raised at the end.
     */
    @Override
    public TransporterDetectionResponse detectTransporters(DetectTransportersRequest request) throws TransporterSelectionException {
        try {
            Job job = gr.reattach(request.getJob());
            JobOptions options = gr.reattach(request.getOptions());
            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();
            TransporterDetectionResponse response = new TransporterDetectionResponse();

            // An empty inventory is terminal: the alarm is raised and the dedicated response
            // returned before any sets or maps are built.
            Collection<TransporterHost> initialTransporters = transporterService.getAllTransporters();
            if (initialTransporters.isEmpty()) {
                alarm(new NoTransportersExistAlarm(job, siteRecoveryAction));
                return TransporterDetectionResponse.noTransportersExist();
            }

            List<? extends SourceObject> sourceObjects = request.getSourceObjects();

            // we have to use more transporters than explicitly assigned to job
            Set<String> additionalTransporterVids = collectRepositoryTransporters(sourceObjects);
            // Compared below against the vid of each transporter's region, so a transporter
            // qualifies by location when its EC2 instance sits in a region referenced by the job's
            // sources or targets.
            Set<String> sourceAndTargetLuVids = collectSourceAndTargetLuVids(sourceObjects);

            // Holds only transporters that answered a ping and have at least one address to be
            // probed on; they are the probers of the second stage.
            List<TransporterHost> transporterHostList = new ArrayList<>(3);
            // Reverse lookup from an address string, hostname or IP, back to its transporter, used
            // to attribute each probe answer to a target transporter.
            Map<String, TransporterHost> ipToTransporterMap = new HashMap<>(3);
            // Every prober checks the union of these lists for all other ids, so a transporter's
            // entries here decide how peers can reach it.
            Map<Long, List<HostInfo>> transporterToIps = new HashMap<>(3); // transporter id to target hosts that are to be checked against fitness

            // Keyed by id so each appears once; these are never pinged or probed and receive
            // MAX_FITNESS_VALUE links after probing instead.
            Map<Long, TransporterHost> autoPoweredOffTransporters = new HashMap<>(3);

            // Each transporter ends in exactly one place: the probe list, the powered-off map, a
            // verdict, a skip log, or dropped silently by the pool or repository check.
            for (final TransporterHost th : initialTransporters) {
                if (th.isAccessible()) {
                    // Null when the transporter has no AWS deployment info; such a transporter can
                    // then qualify only through the repository set.
                    final Region region = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            if (th.getAwsDeploymentInfo() != null) {
                                return (T) gr.reattach(th.getAwsDeploymentInfo().getEc2Instance().getRegion());
                            } else {
                                return null;
                            }
                        }
                    });
                    boolean transporterBelongToSourceOrTargetLu = region != null && sourceAndTargetLuVids.contains(InventoryTypeService.toVid(region));

                    // Because && binds tighter than ||, a repository transporter qualifies
                    // whatever its type or region, while any other must support AWS and also sit
                    // in a source or target region.
                    if (additionalTransporterVids.contains(InventoryTypeService.toVid(th))
                            || isTransporterSupportsHvType(th, CommonConstants.HvType.AWS) && transporterBelongToSourceOrTargetLu) {
                        // When this inherited check returns true the transporter is dropped
                        // without a verdict or log entry.
                        if (!isTransporterNotInPoolOrBelongsToRepository(options, th, additionalTransporterVids)) {
                            // Checked before the ping, since a powered-off transporter would fail
                            // it and be rejected instead of kept.
                            if (isAutoPoweredOff(th)) {
                                autoPoweredOffTransporters.put(th.getId(), th);
                            } else if (transporterService.isTransporterAvailable(th, null)) {
                                // With remote resolution the configured host string is the one
                                // address peers probe; otherwise each resolved IP is mapped and
                                // probed separately.
                                if (getUseRemoteHostnameResolutionForTransporters()) {

                                    ipToTransporterMap.put(th.getHost(), th);
                                    transporterToIps.put(th.getId(), CollectionUtils.arl(new HostInfo(th.getName(), th.getHost(), null, true, null)));
                                    transporterHostList.add(th);

                                } else {
                                    // Every IP maps back to the same transporter, so whichever
                                    // address answers is credited to it.
                                    List<InetAddress> addresses = th.getIpAddresses();
                                    List<HostInfo> list = new ArrayList<>(2);
                                    for (InetAddress address : addresses) {
                                        ipToTransporterMap.put(address.getHostAddress(), th);
                                        list.add(new HostInfo(th.getName(), address.getHostAddress(), null, true, null));
                                    }
                                    transporterToIps.put(th.getId(), list);

                                    // Without any resolved IP nobody can probe it, so it gets a
                                    // NO_VALID_IP verdict; its empty entry stays in
                                    // transporterToIps but adds nothing to peers' probe lists.
                                    if (!addresses.isEmpty()) {
                                        transporterHostList.add(th);
                                    } else {
                                        response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NO_VALID_IP));
                                    }
                                }
                            } else {
                                // A failed ping here keeps the transporter out of both the probe
                                // list and the link map.
                                response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.CANNOT_PING));
                            }
                        }
                    } else {
                        // Neither a repository transporter nor an AWS-capable one in a referenced
                        // region; it is only logged, with no verdict.
                        alerter.l7info("services.transporter.selection.transporter.skip", new Object[]{th.getName()});
                    }
                } else {
                    // Inaccessible transporters get NOT_OK_STATE before any region lookup.
                    response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NOT_OK_STATE));
                }
            }

            // Pairing is possible as long as either set is non-empty; otherwise the response
            // returns with verdicts but without region or transporter maps.
            if (transporterHostList.isEmpty() && autoPoweredOffTransporters.isEmpty()) {
                alarm(new NoTransportersAvailableAlarm(job, siteRecoveryAction, response.getTransporterVerdicts()));
                return response;
            }

            // Computed independently of the probes: per region vid, the accessible AWS
            // transporters that are either auto powered off or alive.
            Map<String, List<TransporterFitnessResult>> luVidToTransporters = detectLuToValidTransporters(sourceObjects);
            Map<Long, List<TransporterFitnessResult>> transporterToFitnessResults = new HashMap<>(3); // transporters -> transporter fitness results

            // Each probeable transporter probes the addresses of all other probeable ones; with A,
            // B and C, A checks B and C, B checks A and C, and C checks A and B, giving directed
            // entries in both directions.
            for (TransporterHost th : transporterHostList) {
                // Checked once per prober; a stop discards the verdicts collected so far and
                // returns a fresh stopped response.
                if (request.isStopped()) {
                    return new TransporterDetectionResponse().<TransporterDetectionResponse>stopped();
                }
                List<HostInfo> hostsToCheck = new ArrayList<>(3);
                // A firewalled transporter probes nobody and so gets no outgoing entries from this
                // loop, though it can still be a target in other probers' lists.
                if (!th.getFirewalled()) {
                    for (Long id : transporterToIps.keySet()) {
                        if (!id.equals(th.getId())) {
                            hostsToCheck.addAll(transporterToIps.get(id));
                        }
                    }
                }
                // Also reached when this is the only probeable transporter, since there are then
                // no other addresses.
                if (hostsToCheck.isEmpty()) {
                    continue;
                }
                alerter.l7info("services.transporter.selection.probe.start", new Object[]{th.getName(), StringUtils.join(hostsToCheck, "\r\n")});
                TransporterAvailableForResponse transporterAvailableForResponse = null;
                // A service exception is logged and treated like an unavailable answer, so one
                // failing prober does not abort detection for the rest.
                try {
                    TransporterAvailableForJobsRequest avRequest = new TransporterAvailableForJobsRequest(th, null, hostsToCheck);
                    transporterAvailableForResponse = transporterService.isTransporterAvailableFor(avRequest);
                } catch (TransporterServiceException e) {
                    alerter.error(e);
                }

                if (transporterAvailableForResponse == null || !transporterAvailableForResponse.isTransporterAvailable()) {
                    alerter.l7info("services.transporter.selection.probe.result1", new Object[]{th.getName()});
                    response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.CANNOT_PING));
                    continue;
                }

                // An available answer without an availability map is recorded as WRONG_RESPONSE
                // and contributes no links.
                if (transporterAvailableForResponse.getAvailabilityInfo() == null) {
                    alerter.l7warn("services.transporter.selection.probe.result2", new Object[]{th.getName()});
                    response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.WRONG_RESPONSE));
                    continue;
                }

                Map<String, AvailabilityInfo> hostAvailability = transporterAvailableForResponse.getAvailabilityInfo();

                // Answers are looked up by the exact address string that was sent in hostsToCheck.
                for (HostInfo hostInfo : hostsToCheck) {
                    AvailabilityInfo avInfo = hostAvailability.get(hostInfo.getHost());
                    Float fitnessValue = avInfo.getFitness();
                    String addressChecked = avInfo.getAddress();
                    // An address that does not map back to a transporter is only logged.
                    TransporterHost targetTransporter = ipToTransporterMap.get(hostInfo.getHost());
                    if (targetTransporter == null) {
                        alerter.l7info("services.transporter.selection.probe.result5", new Object[]{hostInfo.getHost(), addressChecked, th.getName()});
                        continue;
                    }

                    // Both output maps are handed to the inherited handler, which records the
                    // result for this prober and target pair from the fitness value and the
                    // address actually checked.
                    handleTargetTransporterAvailabilityCheckResult(th, targetTransporter, avInfo,
                            addressChecked, fitnessValue, response, transporterToFitnessResults);
                }
            }

            // Powered-off transporters are linked to every other powered-off one and to every
            // probeable one in both directions, with MAX_FITNESS_VALUE and an empty address.
            // Example: powered-off P1 and P2 plus probeable A give P1 to P2, P2 to P1, P1 to A, A
            // to P1, P2 to A and A to P2.
            if (!autoPoweredOffTransporters.isEmpty()) {
                for (TransporterHost th : autoPoweredOffTransporters.values()) {
                    for (TransporterHost th1 : autoPoweredOffTransporters.values()) {
                        if (!th.getId().equals(th1.getId())) {
                            // Lists are created lazily; the same create-then-add pattern is used
                            // for each direction below.
                            if (!transporterToFitnessResults.containsKey(th.getId())) {
                                transporterToFitnessResults.put(th.getId(), new ArrayList<TransporterFitnessResult>(2));
                            }
                            transporterToFitnessResults.get(th.getId()).add(
                                    new TransporterFitnessResult(th1, MAX_FITNESS_VALUE, ""));
                        }
                    }

                    for (TransporterHost th1 : transporterHostList) {
                        if (!transporterToFitnessResults.containsKey(th.getId())) {
                            transporterToFitnessResults.put(th.getId(), new ArrayList<TransporterFitnessResult>(2));
                        }
                        transporterToFitnessResults.get(th.getId()).add(
                                new TransporterFitnessResult(th1, MAX_FITNESS_VALUE, ""));

                        if (!transporterToFitnessResults.containsKey(th1.getId())) {
                            transporterToFitnessResults.put(th1.getId(), new ArrayList<TransporterFitnessResult>(2));
                        }
                        transporterToFitnessResults.get(th1.getId()).add(
                                new TransporterFitnessResult(th, MAX_FITNESS_VALUE, ""));
                    }
                }
            }

            // Each per-transporter list is sorted by TransporterFitnessResult's natural order, so
            // consumers see that ranking rather than insertion order.
            for (List<TransporterFitnessResult> result : transporterToFitnessResults.values()) {
                Collections.sort(result);
            }

            // FINISHED is set even when no transporter is usable; the check below only raises an
            // alarm and the same response is still returned.
            response.setLuVidToTransporter(luVidToTransporters).setTransporterIdToTransporter(transporterToFitnessResults).setResult(Response.RESULT.FINISHED);
            if (!response.hasAvailableTransporters()) {
                if (luVidToTransporters.isEmpty()) {
                    //detection was successful but all transporters are not reachable now or their fitness is out of the timeout
                    //this is an error condition
                    alarm(new NoTransportersAvailableAlarm(job, siteRecoveryAction, response.getTransporterVerdicts()));
                } else {
                    //source or target objects belong to AWS regions without a usable transporter link
                    alarm(new NoTransporterInAwsRegionsAlarm(job));
                }
            }

            return response;
        } catch (Throwable t) {
            // Every failure, runtime errors included, is rethrown wrapped in
            // TransporterSelectionException.
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Like the three overrides below it returns null; the selection paths in this class work from
     * regions obtained through getSourceLuObjects and getTargetLuObjects, not from hosts.
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) {
        //no-op here
        return null;
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        //no-op here
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        //no-op here
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        //no-op here
        return null;
    }

    /**
     * Maps an EC2 instance or AMI to a one-element array holding its region; null or any other
     * object gives an empty array, which selectAndLockTransporters reads as no source region.
     */
    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        try {
            if (sourceObject == null || !(sourceObject instanceof Ec2Instance || sourceObject instanceof Ami)) {
                return new Identifiable[0];
            } else {
                return new Identifiable[]{sourceObject instanceof Ec2Instance ? getRegion((Ec2Instance) sourceObject) : getRegion((Ami) sourceObject)};
            }
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Only a Region counts as a target location and is returned as is; null or any other object
     * gives an empty array, meaning no target region.
     */
    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            if (targetLuObject == null || !(targetLuObject instanceof Region)) {
                return new Identifiable[0];
            } else {
                return new Identifiable[]{targetLuObject};
            }
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Collects the regions of EC2 and AMI sources and of target regions, queries each region's
     * transporters once, and keeps the accessible AWS ones: auto powered off with
     * MAX_FITNESS_VALUE, unprobed, and others with 0.0 only if they answer a ping. Regions left
     * with no transporter are omitted, so an empty result means no involved region has a usable
     * one.
     */
    private Map<String, List<TransporterFitnessResult>> detectLuToValidTransporters(List<? extends SourceObject> sourceObjects) throws Exception {
        Map<String, List<TransporterFitnessResult>> luVidToFitnessResults = new HashMap<>();
        Map<String, List<TransporterHost>> luVidToTransporters = new HashMap<>();

        for (SourceObject sourceObject : sourceObjects) {
            // A vid that resolves to nothing yields null and is skipped, as is any object other
            // than an EC2 instance or AMI.
            Identifiable source = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (source != null && (source instanceof Ec2Instance || source instanceof Ami)) {
                Region region = source instanceof Ec2Instance ? getRegion((Ec2Instance) source) : getRegion((Ami) source);
                String luVid = InventoryTypeService.toVid(region);
                // A region shared by several source objects, or used as both source and target, is
                // queried only once.
                if (!luVidToTransporters.containsKey(luVid)) {
                    List<TransporterHost> transporterHosts = awsTransporterHostService.getTransportersByRegion(region);
                    luVidToTransporters.put(luVid, transporterHosts);
                }
            }

            Identifiable targetLuObject = InventoryUtils.get(gr, sourceObject.getTargetLuVid());
            if (targetLuObject != null && targetLuObject instanceof Region) {
                Region region = (Region) targetLuObject;
                String luVid = InventoryTypeService.toVid(region);
                if (!luVidToTransporters.containsKey(luVid)) {
                    List<TransporterHost> transporterHosts = awsTransporterHostService.getTransportersByRegion(region);
                    luVidToTransporters.put(luVid, transporterHosts);
                }
            }
        }

        for (String luVid : luVidToTransporters.keySet()) {
            List<TransporterHost> transporterHosts = luVidToTransporters.get(luVid);
            if (transporterHosts.size() == 0) {
                continue;
            }

            List<TransporterFitnessResult> fitnessResults = new ArrayList(transporterHosts.size());
            for (TransporterHost transporterHost : transporterHosts) {
                // The powered-off test comes first so such a transporter is kept without a ping
                // that it would fail.
                if (transporterHost.isAccessible() && isAwsBasedTransporter(transporterHost)) {
                    if (isAutoPoweredOff(transporterHost)) {
                        fitnessResults.add(new TransporterFitnessResult(transporterHost, MAX_FITNESS_VALUE, ""));
                    } else if (isTransporterAlive(transporterHost, null)) {
                        fitnessResults.add(new TransporterFitnessResult(transporterHost, 0.0f, ""));
                    }
                }
            }

            if (!fitnessResults.isEmpty()) {
                luVidToFitnessResults.put(luVid, fitnessResults);
            }
        }
        return luVidToFitnessResults;
    }

    /**
     * Chooses and locks a source and target transporter for one source object in stages: fixed
     * transporters, manual ones validated and possibly replaced, region candidates from the
     * detection response, a link check, job-setup detection, and finally ping checks of candidate
     * paths. Each stage can end the call with fail(false), a stopped response, or a response
     * produced by an inherited helper. Errors are logged and reported as fail(false), and the load
     * balancing lock is released on every exit.
     */
    @Override
    public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request) {
        try {
            SourceObject sourceObject = gr.reattach(request.getSourceObject());
            Job job = gr.reattach(request.getJob());
            JobOptions options = request.getOptions();
            SourceObjectInfo srcInfo = request.getSrcInfo();
            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();
            // When set, fixed detection below decides everything: the target transporter is reused
            // as source and all region, candidate and ping stages are skipped.
            boolean useSingleTransporterWithSAN = getUseSingleTransporterWithSAN(options);
            Job.TYPE jobType = request.getJobType();
            EventConstants.ACTIVITY activity = request.getActivity();
            CommonConstants.HvType hvType = CommonConstants.HvType.AWS;

            alerter.l7info("services.transporter.selection.vm.start", new Object[0]);

            // The target may resolve to null; getTargetLuObjects then returns an empty array and
            // no target region is used.
            Identifiable object = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            Identifiable targetLuObject = InventoryUtils.get(gr, sourceObject.getTargetLuVid());

            /** nulls imply dynamic transporters **/
            DetectFixedTransportersResponse detectResponse = detectFixedTransporters(
                    job,
                    siteRecoveryAction,
                    jobType,
                    hvType,
                    activity,
                    sourceObject,
                    request.getSourceCartridge(),
                    request.getSourceCartridgeTransporter(),
                    request.getTargetStorageVid());

            // A failed fixed-transporter detection ends selection at once.
            if (detectResponse.isFailed()) {
                return SelectAndLockTransportersResponse.fail(false);
            }

            TransporterHost sTransporterHost = detectResponse.getsTransporterHost();
            TransporterHost tTransporterHost = detectResponse.gettTransporterHost();

            // The pair goes straight to load assignment with the fixed target on both ends, so no
            // candidate or link check runs for it.
            if (useSingleTransporterWithSAN) {
                sTransporterHost = tTransporterHost;
                alerter.l7info("services.transporter.selection.vm.found6", new Object[]{tTransporterHost.toString()});
                //we will have single transporter. No need to detect transporters.
                return assignTransporterLoad(job, options, sourceObject, request.getStopListener(),
                        request.getTransporterLoadResult(), request.isLockSourceTransporter(), request.isLockTargetTransporter(),
                        request.getDiskCount(), sTransporterHost, tTransporterHost);
            }
            // These flags pick which branch of the link check below applies.
            boolean sTransporterFixed = detectResponse.issTransporterFixed();
            boolean tTransporterFixed = detectResponse.istTransporterFixed();
            boolean isTargetTransporterSame = detectResponse.isTargetTransporterSame();

            /** nulls imply no regions or no target transporter **/
            boolean useRemoteHostnameResolution = getUseRemoteHostnameResolutionForHosts();

            // Each array holds at most one region, so index 0 is the source or target region; an
            // empty array leaves it null.
            Identifiable[] sourceLuObjects = getSourceLuObjects(object);
            Identifiable[] targetLuObjects = getTargetLuObjects(targetLuObject);
            Region sourceRegion = sourceLuObjects.length > 0 ? (Region) sourceLuObjects[0] : null;
            Region targetRegion = targetLuObjects.length > 0 ? (Region) targetLuObjects[0] : null;

            /** nulls imply dynamic transporters **/
            Pair<TransporterHost, TransporterHost> manualConfiguredTransporters = getManuallyConfiguredTransporters(
                    job, options, srcInfo, sTransporterHost, tTransporterHost, isTargetTransporterSame,
                    sourceLuObjects, targetLuObjects);
            sTransporterHost = manualConfiguredTransporters.getOne();
            tTransporterHost = manualConfiguredTransporters.getTwo();

            // When the result carries a response, selection ends with it; otherwise its possibly
            // replaced pair is taken as the current choice.
            ValidateTransportersResponse validationResponse = validateAndReplaceManualTransporters(
                    request, job, object, sTransporterHost, tTransporterHost, null, null,
                    sTransporterFixed, tTransporterFixed, isTargetTransporterSame,
                    sourceLuObjects, targetLuObjects, sourceRegion, targetRegion, useRemoteHostnameResolution);

            if (validationResponse.getResponse() != null) {
                return validationResponse.getResponse();
            }

            sTransporterHost = validationResponse.getsTransporterHost();
            tTransporterHost = validationResponse.gettTransporterHost();
            /** Basic validation end **/

            /** Link attempt from source to target and other way  **/
            TransporterDetectionResponse jobDetectionResponse = request.getTransporterDetectionResponse();
            // Empty by default, so a region without a detected list yields no candidates and fails
            // the checks below unless that end is already chosen.
            Map<Long, TransporterFitnessResult> sourceTransporterCandidates = Collections.emptyMap();
            Map<Long, TransporterFitnessResult> targetTransporterCandidates = Collections.emptyMap();
            // Directed links from the detection response, keyed by the probing transporter's id;
            // every link check below reads this map.
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter = jobDetectionResponse.getTransporterIdToTransporter();

            // Set only while filtering marketplace candidates, to choose which alarm explains an
            // empty source candidate set.
            boolean hasInappropriateSourceTransporters = false;
            boolean hasRepositoryOnSourceTransporters = false;

            if (sourceRegion != null) {
                alerter.l7info("aws.services.transporter.selection.vm.source", new Object[]{RenderingUtils.prettyEmpty(sourceRegion)});
                List<TransporterFitnessResult> list = null;

                // Takes the first source region that has a list; with at most one region per
                // source object that is simply its region.
                for (Identifiable sourceLu : sourceLuObjects) {
                    list = jobDetectionResponse.getBestTransporterListFor(InventoryTypeService.toVid(sourceLu));
                    if (list != null) {
                        break;
                    }
                }

                if (list == null) {
                    //do nothing we will check only the transporters that we detected before
                } else {
                    // LinkedHashMap keeps the detection list order, so later loops over the
                    // candidates follow that ranking.
                    sourceTransporterCandidates = new LinkedHashMap<>(list.size());
                    for (TransporterFitnessResult tfr : list) {
                        // Only marketplace EC2 sources are filtered: candidates with the wrong
                        // platform, on the local instance, not running while required, or equal to
                        // the current target are skipped, and only the last two set a flag. AMI
                        // and other sources accept every listed candidate.
                        if (object instanceof Ec2Instance) {
                            Ec2Instance sourceInstance = (Ec2Instance) object;
                            TransporterHost candidate = tfr.getTransporterHost();
                            if (sourceInstance.hasMarketplaceId()) {
                                if (sourceInstance.isWindowsPlatform() != candidate.getAwsDeploymentInfo().getIsWindowsPlatform()) {
                                    alerter.l7info(Options.prefixedBy(job, srcInfo), "aws.services.transporter.selection.vm.source.not.same.platform", new Object[]{candidate.getName()});
                                    continue;
                                }
                                if (candidate.getAwsDeploymentInfo().getEc2Instance().getId().equals(ec2InstanceService.getLocalEc2InstanceId())) {
                                    alerter.l7info(Options.prefixedBy(job, srcInfo), "aws.services.transporter.selection.source.on.director", new Object[]{candidate.getName()});
                                    continue;
                                }
                                if (!candidate.getAwsDeploymentInfo().getOperationMode().isRunningWhileRequired()) {
                                    alerter.l7info(Options.prefixedBy(job, srcInfo), "aws.services.transporter.selection.source.not.running.while.required", new Object[]{candidate.getName()});
                                    hasInappropriateSourceTransporters = true;
                                    continue;
                                }
                                // A marketplace source may not share its transporter with the
                                // target, so the target is removed from the source candidates.
                                if (tTransporterHost != null && tTransporterHost.getId().equals(candidate.getId())) {
                                    hasRepositoryOnSourceTransporters = true;
                                    continue;
                                }
                            }
                        }
                        sourceTransporterCandidates.put(tfr.getTransporterHost().getId(), tfr);
                    }
                }
            }

            // Target candidates are taken in list order without any filtering.
            if (targetLuObjects.length > 0) {
                alerter.l7info("aws.services.transporter.selection.vm.target", new Object[]{RenderingUtils.prettyEmpty(targetRegion)});
                List<TransporterFitnessResult> list = null;

                for (Identifiable targetLu : targetLuObjects) {
                    list = jobDetectionResponse.getBestTransporterListFor(InventoryTypeService.toVid(targetLu));
                    if (list != null) {
                        break;
                    }
                }

                if (list == null) {
                    //do nothing we will check only the transporters that we detected before
                } else {
                    targetTransporterCandidates = new LinkedHashMap<>(list.size());
                    for (TransporterFitnessResult tfr : list) {
                        targetTransporterCandidates.put(tfr.getTransporterHost().getId(), tfr);
                    }
                }
            }

            boolean hasAutomaticSourceTransporters = !sourceTransporterCandidates.isEmpty();
            boolean hasAutomaticTargetTransporters = !targetTransporterCandidates.isEmpty();

            // Fails only when no source transporter is chosen, a source region exists and no
            // candidate survived; the flags from the filter decide which alarm is raised.
            if (sTransporterHost == null && sourceRegion != null && !hasAutomaticSourceTransporters) {
                if (hasInappropriateSourceTransporters) {
                    //transporters exist in the source region but none runs in the Running While Required operation mode
                    alarm(new NoAppropriateTransporterInAwsRegionAlarm(job, srcInfo, sourceRegion, describe(activity, hvType)));
                } else if (hasRepositoryOnSourceTransporters) {
                    //the only suitable source transporters are the target transporter, which a marketplace instance cannot share
                    alarm(new EventError230(job, srcInfo, sourceRegion));
                } else {
                    //no transporter in the source region
                    alarm(new NoTransporterInAwsRegionAlarm(job, srcInfo, sourceRegion, describe(activity, hvType)));
                }
                return SelectAndLockTransportersResponse.fail(false);
            }

            // Target candidates are never filtered, so a single alarm covers the empty case.
            if (tTransporterHost == null && targetRegion != null && !hasAutomaticTargetTransporters) {
                //no transporter in the target region
                alarm(new NoTransporterInAwsRegionAlarm(job, srcInfo, targetRegion, describe(activity, hvType)));
                return SelectAndLockTransportersResponse.fail(false);
            }

            // Both fixed ends need a direct link between them; one fixed end is checked against
            // the other side's candidates unless it is itself among them; with neither fixed,
            // hasLink must find a link between the two candidate sets.
            if (sTransporterFixed && tTransporterFixed) {
                if (!canAccessTransporter(sTransporterHost, tTransporterHost, transporterToTransporter)) {
                    generateNoTransporterToTransporterConnectionAlarm(job, srcInfo,
                            CollectionUtils.arl(sTransporterHost), CollectionUtils.arl(tTransporterHost), activity, hvType);
                    return SelectAndLockTransportersResponse.fail(false);
                }
            } else if (sTransporterFixed) {
                // When the fixed source is also a target candidate, no link check is made.
                if (!targetTransporterCandidates.containsKey(sTransporterHost.getId())) {
                    if (!canAccessTransporters(targetTransporterCandidates, transporterToTransporter, sTransporterHost)) {
                        List<TransporterHost> transporterList = extractUniqueTransporterHosts(targetTransporterCandidates.values());
                        generateNoTransporterToTransporterConnectionAlarm(job, srcInfo,
                                CollectionUtils.arl(sTransporterHost), transporterList, activity, hvType);
                        return SelectAndLockTransportersResponse.fail(false);
                    }
                }
            } else if (tTransporterFixed) {
                if (!sourceTransporterCandidates.containsKey(tTransporterHost.getId())) {
                    if (!canAccessTransporters(sourceTransporterCandidates, transporterToTransporter, tTransporterHost)) {
                        List<TransporterHost> transporterList = extractUniqueTransporterHosts(sourceTransporterCandidates.values());
                        generateNoTransporterToTransporterConnectionAlarm(job, srcInfo,
                                transporterList, CollectionUtils.arl(tTransporterHost), activity, hvType);
                        return SelectAndLockTransportersResponse.fail(false);
                    }
                }
            } else {
                boolean hasLink = hasLink(sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter);
                if (!hasLink) {
                    List<TransporterHost> sourceTransporterList = extractUniqueTransporterHosts(sourceTransporterCandidates.values());
                    List<TransporterHost> targetTransporterList = extractUniqueTransporterHosts(targetTransporterCandidates.values());
                    generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, sourceTransporterList,
                            targetTransporterList, activity, hvType);
                    return SelectAndLockTransportersResponse.fail(false);
                }
            }
            /** Link attempt end **/

            /** Logical detection of desired transporters start **/

            ValidateTransportersResponse detectTransportersResponse = detectTransportersBasedOnJobSetup(request, job,
                    sTransporterHost, tTransporterHost, sourceRegion, sourceLuObjects, object, targetRegion, targetLuObjects,
                    sTransporterFixed, tTransporterFixed, isTargetTransporterSame, sourceTransporterCandidates, targetTransporterCandidates,
                    transporterToTransporter);

            if (detectTransportersResponse.getResponse() != null) {
                return detectTransportersResponse.getResponse();
            }

            sTransporterHost = detectTransportersResponse.getsTransporterHost();
            tTransporterHost = detectTransportersResponse.gettTransporterHost();

            /** Logical detection end **/

            /** Accessibility probing start **/
            // if we have to migrate to repository that is the same as SAN target transporter
            if (isTargetTransporterSame && (sTransporterHost == null || tTransporterHost == null)) {
                // take the first source candidate that is alive
                Map<Long, TransporterHost> deadTransporters = new HashMap<>(2);
                // Only source candidates are scanned, in their stored order, and the first that
                // answers a ping becomes both ends, overwriting any end already set; a stop
                // request is honored between pings and dead ones are kept for the alarm.
                alerter.l7info("services.transporter.selection.vm.empty1", new Object[0]);
                for (TransporterFitnessResult sTfr : sourceTransporterCandidates.values()) {
                    if (request.isStopped()) {
                        return new SelectAndLockTransportersResponse().<SelectAndLockTransportersResponse>stopped();
                    }
                    if (isTransporterAlive(sTfr.getTransporterHost(), null)) {
                        sTransporterHost = tTransporterHost = sTfr.getTransporterHost();
                        break;
                    } else {
                        deadTransporters.put(sTfr.getTransporterHost().getId(), sTfr.getTransporterHost());
                    }
                }

                // Still null when no candidate answered or there were none, in which case the
                // alarm lists no dead transporters.
                if (sTransporterHost == null) {
                    alarm(new NoTransportersAvailableForVmAlarm(job, siteRecoveryAction, srcInfo, deadTransporters.values(), describe(request.getActivity(), hvType)));
                    return SelectAndLockTransportersResponse.fail(false);
                }
            } else if (sTransporterHost != null && tTransporterHost != null) {
                //Good. We have pre-selected fixed transporters. Try them.
                alerter.l7info("services.transporter.selection.vm.empty3", new Object[0]);
            } else {
                //we should detect transporters
                List<DataPath> paths = new ArrayList<>(10);
                alerter.l7info("services.transporter.selection.vm.empty2", new Object[]{RenderingUtils.prettyEmpty(sTransporterHost), RenderingUtils.prettyEmpty(tTransporterHost)});
                // Source known and target open: paths start from this one source; a fixed source
                // gets a new fitness result with 0.0 and its own host as address, a non-fixed one
                // uses its candidate entry.
                if (sTransporterHost != null) { // target not confirmed

                    TransporterFitnessResult sTfr = sTransporterFixed ? new TransporterFitnessResult(sTransporterHost, 0.0f, sTransporterHost.getHost()) : sourceTransporterCandidates.get(sTransporterHost.getId());
                    findBestTarget(sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths);

                } else if (hasAutomaticSourceTransporters) { // neither source, neither target confirmed

                    // Source not chosen: every source candidate contributes paths, and any already
                    // chosen target is passed to findBestTarget as well.
                    for (TransporterFitnessResult sTfr : sourceTransporterCandidates.values()) {
                        findBestTarget(sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths);
                    }

                }
                alerter.l7info("services.transporter.selection.vm.found1", new Object[]{paths.size(), StringUtils.join(paths, "\r\n")});
                Map<Long, TransporterHost> deadTransporters = new HashMap<>(2);
                // ping both ends of every path and drop the paths with a dead transporter
                Iterator<DataPath> iterator = paths.iterator();
                while (iterator.hasNext()) {
                    DataPath dp = iterator.next();
                    // When both ends are one transporter it is pinged once and both ends share the
                    // result.
                    boolean sameTransporter = dp.getSource().getId().equals(dp.getTarget().getId());
                    boolean sourceDead = !isTransporterAlive(dp.getSource(), null);
                    boolean targetDead = sameTransporter ? sourceDead : !isTransporterAlive(dp.getTarget(), null);
                    if (sourceDead) {
                        deadTransporters.put(dp.getSource().getId(), dp.getSource());
                    }
                    if (targetDead) {
                        deadTransporters.put(dp.getTarget().getId(), dp.getTarget());
                    }
                    // Removal goes through the iterator because the list is changed while it is
                    // being walked.
                    if (sourceDead || targetDead) {
                        iterator.remove();
                    }
                }
                alerter.l7info("services.transporter.selection.vm.found2", new Object[]{deadTransporters.size(), paths.size()});
                // Also empty when no path was built, such as with no source chosen and no source
                // candidates; the alarm then lists no dead transporters.
                if (paths.isEmpty()) {
                    //neither source, nor target available
                    alarm(new NoTransportersAvailableForVmAlarm(job, siteRecoveryAction, srcInfo, deadTransporters.values(), describe(activity, hvType)));
                    return SelectAndLockTransportersResponse.fail(false);
                } else if (paths.size() == 1) {
                    sTransporterHost = paths.get(0).getSource();
                    tTransporterHost = paths.get(0).getTarget();
                } else {
                    // Several surviving paths are ranked by the inherited getBestDataPath.
                    DataPath bestPath = getBestDataPath(paths);
                    sTransporterHost = bestPath.getSource();
                    tTransporterHost = bestPath.getTarget();
                    alerter.l7info("services.transporter.selection.vm.found4", new Object[]{bestPath.toString()});
                }
            }
            /** Accessibility probing end **/

            if (sTransporterHost == null || tTransporterHost == null) {
                // this is definite error condition
                alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.ahdoc.cannot.detect", new Object[]{String.valueOf(sTransporterHost), String.valueOf(tTransporterHost)});
                return SelectAndLockTransportersResponse.fail(false);
            }

            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);
            alerter.l7info("services.transporter.selection.vm.load", new Object[0]);
            // Load assignment also applies the request's lock flags to the source and target ends.
            return assignTransporterLoad(job, options, object, request.getStopListener(),
                    request.getTransporterLoadResult(), request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
        } catch (Throwable t) {
            // Any failure, runtime errors included, is logged and reported as a failed selection
            // instead of being thrown.
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(false);
        } finally {
            // Runs on every exit, including early returns and the SAN shortcut, so the inherited
            // load balancing lock is released even when selection fails.
            releaseLoadBalancingLock();
        }
    }

    /**
     * Blocks in 10-second steps until no collected transporter still has a pending create or
     * deploy with an updating status, the request is stopped, or the summed sleep reaches
     * CommonConstants.MAX_TRANSPORTER_DEPLOYMENTS_WAIT. It returns normally in each of these
     * cases; an error, including an interrupt during sleep, is rethrown as
     * TransporterSelectionException.
     */
    public void waitForTransporterDeployments(WaitForTransporterDeploymentsRequest request) throws TransporterSelectionException {
        try {
            Set<Long> transportersThatNeedToWait = collectTransportersThatNeedToWait(request.getJob());
            if (transportersThatNeedToWait.isEmpty()) {
                return;
            }
            //wait until one of the following happens:
            //1. the 15 min timeout expires
            //2. no transporter is creating or deploying any more
            //3. the request is stopped
            long slept = 0l;
            // Only sleep time is counted, not the time spent reloading transporters. Example: a
            // 900000 ms limit allows at most 90 rounds of 10000 ms.
            while (!request.isStopped() && !transportersThatNeedToWait.isEmpty() && slept < CommonConstants.MAX_TRANSPORTER_DEPLOYMENTS_WAIT) {
                Thread.sleep(10 * 1000l);
                slept += 10 * 1000l;

                // Rechecked after sleeping so a stop during the sleep skips the reload.
                if (request.isStopped()) {
                    break;
                }

                // The set is rebuilt from the transporters returned for its ids, keeping only
                // those still pending and updating; a transporter that finished, or was not
                // returned, drops out.
                List<TransporterHost> transporterHosts = gr.get(TransporterHost.class, transportersThatNeedToWait);
                transportersThatNeedToWait.clear();
                for (TransporterHost th : transporterHosts) {
                    if (isCreatingOrDeployingInProgress(th)) {
                        transportersThatNeedToWait.add(th.getId());
                    }
                }
            }
            return;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * For each job source object, checks the region of an EC2 source and the target region, with
     * each region's transporter list cached and shared across both lookups. A region's transporter
     * is added only when the region has exactly one transporter and it has a pending create or
     * deploy: a non-pending transporter, or any second transporter, sets hasAppropriateTh and
     * stops the scan. Example: [pending A] adds A, [pending A, B] adds nothing, [B] and [] add
     * nothing. The set removes duplicates across source objects.
     */
    private Set<Long> collectTransportersThatNeedToWait(Job job) throws Exception {
        Set<Long> transportersThatNeedToWait = new HashSet<>();
        Map<String, List<TransporterHost>> luVidToTransporters = new HashMap<>(3);

        for (SourceObject sourceObject : jobService.getSourceObjects(job)) {
            Identifiable source = InventoryUtils.get(gr, sourceObject.getSourceVid());
            // Only EC2 instance sources are considered here; AMI sources add nothing to the wait
            // set.
            if (source != null && source instanceof Ec2Instance) {

                Ec2Instance sourceInstance = (Ec2Instance) source;
                Region region = getRegion((Ec2Instance) source);
                String luVid = InventoryTypeService.toVid(region);
                if (!luVidToTransporters.containsKey(luVid)) {
                    luVidToTransporters.put(luVid, awsTransporterHostService.getTransportersByRegion(region));
                }

                List<TransporterHost> transporterHosts = luVidToTransporters.get(luVid);
                TransporterHost candidate = null;
                boolean hasAppropriateTh = false;
                for (TransporterHost th : transporterHosts) {
                    if (isCreatingOrDeployingPending(th) && candidate == null) {
                        if (sourceInstance.hasMarketplaceId() && sourceInstance.isWindowsPlatform() == th.getAwsDeploymentInfo().getIsWindowsPlatform()) {
                            candidate = th;
                        } else {
                            candidate = th;
                        }
                    } else if (sourceInstance.hasMarketplaceId() && sourceInstance.isWindowsPlatform() == th.getAwsDeploymentInfo().getIsWindowsPlatform()) {
                        hasAppropriateTh = true;
                    } else {
                        hasAppropriateTh = true;
                    }
                    if (hasAppropriateTh) break;
                }

                if (!hasAppropriateTh && candidate != null) {
                    transportersThatNeedToWait.add(candidate.getId());
                }
            }

            Identifiable targetLuObject = InventoryUtils.get(gr, sourceObject.getTargetLuVid());
            // Target regions follow the same single-pending-transporter rule, without any platform
            // condition.
            if (targetLuObject != null && targetLuObject instanceof Region) {
                Region region = (Region) targetLuObject;
                String luVid = InventoryTypeService.toVid(region);
                if (!luVidToTransporters.containsKey(luVid)) {
                    luVidToTransporters.put(luVid, awsTransporterHostService.getTransportersByRegion(region));
                }

                List<TransporterHost> transporterHosts = luVidToTransporters.get(luVid);
                TransporterHost candidate = null;
                boolean hasAppropriateTh = false;
                for (TransporterHost th : transporterHosts) {
                    if (isCreatingOrDeployingPending(th) && candidate == null) {
                        candidate = th;
                    } else {
                        hasAppropriateTh = true;
                    }
                    if (hasAppropriateTh) break;
                }

                if (!hasAppropriateTh && candidate != null) {
                    transportersThatNeedToWait.add(candidate.getId());
                }
            }
        }

        return transportersThatNeedToWait;
    }

    /**
     * True when the change status reports a pending create or a pending deploy; used alone to pick
     * transporters for the wait set.
     */
    private boolean isCreatingOrDeployingPending(TransporterHost th) {
        StateInfo.CHANGE_STATUS changeStatus = th.getStateInfo().getChangeStatus();
        return changeStatus.createIsPending() || changeStatus.deployIsPending();
    }

    /**
     * A transporter stays in the wait set only while both hold, so a pending change whose status
     * is not updating ends the wait for it.
     */
    private boolean isCreatingOrDeployingInProgress(TransporterHost th) {
        return isCreatingOrDeployingPending(th) && th.getStateInfo().getStatus().isUpdating();
    }

    /**
     * Checks a manually chosen pair in order: accessibility, marketplace rules for EC2 sources,
     * then either the single-transporter region check or per-end region checks, and finally a
     * two-way path probe. Either end may be null, meaning it was not set manually. Each failure is
     * logged with a reason key and returns false, while auto powered off transporters
     * short-circuit to true at the points shown because they cannot be probed.
     */
    @Override
    protected boolean validateManualTransporters(
            Job job, CommonConstants.HvType hvType, Identifiable sourceObject,
            @N TransporterHost sTransporterHost, @N TransporterHost tTransporterHost,
            @N TransporterHost proxyTransporterHost, @N TransporterHost proxyTargetTransporterHost,
            @N Identifiable sourceRegion, @N Identifiable targetRegion, SourceObject sourceObjectConfig,
            boolean useRemoteHostnameResolution) throws Exception {
        boolean hasSourceTransporter = sTransporterHost != null;
        boolean hasTargetTransporter = tTransporterHost != null;
        // Same requires both ends with equal ids; in that case the target accessibility check
        // below is skipped as it would repeat the source check.
        boolean isSameTransporter = (hasSourceTransporter && hasTargetTransporter && sTransporterHost.getId().equals(tTransporterHost.getId()));

        if (hasSourceTransporter && !sTransporterHost.isAccessible()) {
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.source.not.accessible", new Object[]{sTransporterHost.getName(), sTransporterHost.isOutdated()});
            return false;
        }
        if (!isSameTransporter && hasTargetTransporter && !tTransporterHost.isAccessible()) {
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.target.not.accessible", new Object[]{tTransporterHost.getName(), tTransporterHost.isOutdated()});
            return false;
        }

        // Same transporter with no region on either side needs only a ping.
        if (isSameTransporter && sourceRegion == null && targetRegion == null) {
            return isTransporterAlive(sTransporterHost, null);
        }

        boolean sourceInstanceHasMarketplaceId = false;
        // Only an EC2 instance source with a source transporter gets these checks; AMI sources
        // skip them.
        if (hasSourceTransporter && sourceObject instanceof Ec2Instance) {
            if (!isAwsBasedTransporter(sTransporterHost)) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.vm.not.aws.transporter", new Object[]{sTransporterHost.getName()});
                return false;
            }
            Ec2Instance sourceInstance = (Ec2Instance) sourceObject;
            if (sourceInstance.hasMarketplaceId()) {
                sourceInstanceHasMarketplaceId = true;
                TransporterHost awsTransporterHost = sTransporterHost;
                AwsDeploymentInfo deploymentInfo = awsTransporterHost.getAwsDeploymentInfo();
                if (sourceInstance.isWindowsPlatform() != deploymentInfo.getIsWindowsPlatform()) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.vm.source.not.same.platform", new Object[]{sTransporterHost.getName()});
                    return false;
                }
                if (deploymentInfo.getEc2Instance().getId().equals(ec2InstanceService.getLocalEc2InstanceId())) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.source.on.director", new Object[]{sTransporterHost.getName()});
                    return false;
                }
                if (!deploymentInfo.getOperationMode().isRunningWhileRequired()) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.source.not.running.while.required", new Object[]{sTransporterHost.getName()});
                    return false;
                }
                // A marketplace source may not use one transporter for both ends, matching the
                // candidate filter in selectAndLockTransporters.
                if (hasTargetTransporter && isSameTransporter) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.the.same.for.marketplace", new Object[0]);
                    return false;
                }
            }
        }

        if (isSameTransporter) {
            if (!isAwsBasedTransporter(sTransporterHost)) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.vm.not.aws.transporter", new Object[]{sTransporterHost.getName()});
                return false;
            }
            boolean isSameRegion = sourceRegion != null && targetRegion != null && sourceRegion.getId().equals(targetRegion.getId());
            Long transporterRegionId = getRegionId(sTransporterHost);
            // A known source region wins: the transporter must be in it; otherwise it must be in
            // the target region, which is non-null here since both null returned above. Example:
            // no source region, target region id 7 and transporter region id 7 passes; transporter
            // region id 3 fails.
            if ((!isSameRegion && sourceRegion == null)) {
                if (!transporterRegionId.equals(targetRegion.getId())) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.vm.not.in.same.region", new Object[]{sTransporterHost.getName()});
                    return false;
                }
            } else {
                if (!transporterRegionId.equals(sourceRegion.getId())) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.vm.not.in.same.region", new Object[]{sTransporterHost.getName()});
                    return false;
                }
            }
            // A marketplace source's powered-off single transporter is accepted without probing;
            // any other transporter must answer a ping.
            if (sourceInstanceHasMarketplaceId && isAutoPoweredOff(sTransporterHost)) {
                return true;
            }

            if (!isTransporterAlive(sTransporterHost, null)) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.not.available", new Object[]{sTransporterHost.getName()});
                return false;
            }
            return true;
        }

        // Separate ends: each end with a known region must be an AWS transporter inside that
        // region.
        boolean sourceAutoPoweredOff = false;
        if (hasSourceTransporter && sourceRegion != null) {
            if (!isAwsBasedTransporter(sTransporterHost)) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.vm.not.aws.transporter", new Object[]{sTransporterHost.getName()});
                return false;
            }
            Long sourceTransporterRegionId = getRegionId(sTransporterHost);
            if (!sourceTransporterRegionId.equals(sourceRegion.getId())) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.vm.source.not.in.same.region", new Object[]{sTransporterHost.getName()});
                return false;
            }
            // An auto powered off source cannot be probed, so the two-way path check never runs
            // for this pair.
            if (isAutoPoweredOff(sTransporterHost)) {
                sourceAutoPoweredOff = true;
            }
        }

        if (hasTargetTransporter && targetRegion != null) {
            if (!isAwsBasedTransporter(tTransporterHost)) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.vm.not.aws.transporter", new Object[]{tTransporterHost.getName()});
                return false;
            }
            Long targetTransporterRegionId = getRegionId(tTransporterHost);
            if (!targetTransporterRegionId.equals(targetRegion.getId())) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "aws.services.transporter.selection.vm.target.not.in.same.region", new Object[]{tTransporterHost.getName()});
                return false;
            }
            // A powered-off target returns true at once, once the source checks above have passed,
            // and the path probe is skipped.
            if (isAutoPoweredOff(tTransporterHost)) {
                return true;
            }
        }

        if (sourceAutoPoweredOff) {
            return true;
        }
        // The path probe needs both ends; with only one end set, passing the region checks is
        // enough.
        if (hasSourceTransporter && hasTargetTransporter) {
            // This inherited switch skips the probe entirely and accepts the pair.
            if (shouldSkipManualTransporterDataPathValidation()) {
                return true;
            }
            // Probes source toward target, then target toward source; each direction must report
            // its probing transporter available.
            ManualTransporterValidationResponse sourceTransporterResponse = validateManualTransporter(
                    sTransporterHost, tTransporterHost, null, null, false);

            if (!sourceTransporterResponse.isFromTransporterAvailable()) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.path.invalid", new Object[]{sTransporterHost.getName(), sourceTransporterResponse.toString()});
                return false;
            }
            ManualTransporterValidationResponse targetTransporterResponse = validateManualTransporter(
                    tTransporterHost, sTransporterHost, null, null, false);

            if (!targetTransporterResponse.isFromTransporterAvailable()) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.path.invalid", new Object[]{tTransporterHost.getName(), targetTransporterResponse.toString()});
                return false;
            }
            //if we have info regarding "toTransporterAccess" then we do have access to repository transporter from source
            if (!sourceTransporterResponse.isToTransporterAccessAvailable() && !targetTransporterResponse.isToTransporterAccessAvailable()) {
                // Rejects only when neither direction reports access to the other transporter; one
                // direction suffices.
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.peer.invalid", new Object[]{sTransporterHost.getName(), tTransporterHost.getName()});
                return false;
            }
        }
        return true;
    }

    /**
     * For a marketplace EC2 source the source transporter is powered off on the first attempt and
     * powered on on retry; for any other source it is powered on. A distinct target transporter is
     * refreshed and powered on in every case.
     */
    @Override
    protected void handleTransporterPowerState(TransporterHost sTransporterHost, TransporterHost tTransporterHost, Identifiable sourceObject, boolean isRetry) throws TransporterServiceException {
        sourceObject = gr.reattach(sourceObject);
        boolean isSourceInstanceHasMarketplaceId = sourceObject instanceof Ec2Instance && ((Ec2Instance) sourceObject).hasMarketplaceId();

        transporterService.refreshTransporterInfo(sTransporterHost);
        if (isSourceInstanceHasMarketplaceId && !isRetry) {
            transporterService.powerOffTransporter(sTransporterHost);
        } else {
            transporterService.powerOnTransporter(sTransporterHost);
        }

        // Equal ids mean one transporter serves both ends, so its power state is set only once
        // above.
        if (!sTransporterHost.getId().equals(tTransporterHost.getId())) {
            transporterService.refreshTransporterInfo(tTransporterHost);
            transporterService.powerOnTransporter(tTransporterHost);
        }
    }

    /**
     * Resolves an instance's region inside a readAndReturn closure; used for source regions in
     * selection, detection and the wait collection.
     */
    private Region getRegion(final Ec2Instance ec2Instance) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.reattach(gr.reattach(ec2Instance).getRegion());
            }
        });
    }

    /**
     * AMI counterpart of the method above, used wherever an AMI source needs its region.
     */
    private Region getRegion(final Ami ami) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.reattach(gr.reattach(ami).getRegion());
            }
        });
    }

    /**
     * Requires both the AWS type and EC2 support in the runtime info; an AWS-type transporter
     * without that support is rejected by the region lists and by manual validation.
     */
    private static boolean isAwsBasedTransporter(TransporterHost th) {
        return TransporterHost.TYPE.AWS.equals(th.getType()) && th.getRuntimeInfo().isAwsEc2Support();
    }

    /**
     * Reads the region id through the deployment info and its EC2 instance; every caller here runs
     * isAwsBasedTransporter on the same transporter first.
     */
    private long getRegionId(final TransporterHost th) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.reattach(th).getAwsDeploymentInfo().getEc2Instance().getRegion().getId();
            }
        });
    }

    /**
     * For a backup of a marketplace EC2 source where the replacement equals the other end, raises
     * EventError230 with the source region, the same event selection raises when a marketplace
     * source's only candidate is the target; every other case goes to the base handler.
     */
    @Override
    protected void notifyReplacementTransporterError(Job job, SiteRecoveryAction siteRecoveryAction, Job.TYPE jobType, CommonConstants.HvType hvType, TransporterHost transporterHost, TransporterHost otherTransporterHost, Identifiable sourceLu, Identifiable sourceObject, EventConstants.ACTIVITY activity) {
        if (jobType == Job.TYPE.BACKUP && ((Ec2Instance) sourceObject).hasMarketplaceId() && transporterHost.getId().equals(otherTransporterHost.getId())) {
            alarm(new EventError230(job, sourceObject, (Region) sourceLu));
        } else {
            super.notifyReplacementTransporterError(job, siteRecoveryAction, jobType, hvType, transporterHost, otherTransporterHost, sourceLu, sourceObject, activity);
        }
    }
}
