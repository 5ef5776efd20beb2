package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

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
    @Qualifier("SettingsService")
    private SettingsService settingsService;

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
            lockContainers = lockTransporters(sTransporterHost, tTransporterHost, proxyTransporterHost, job);
            // The hosts are reattached only after the locks are taken, so the instances used below
            // are the ones obtained while the locks are held.
            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);
            proxyTransporterHost = gr.reattach(proxyTransporterHost);

            Map<Long, LoadDetailsRequestHolder> loadMap = createTransporterLoadMap(lockSourceTransporter, lockTargetTransporter,
                    diskCount, sTransporterHost, tTransporterHost, proxyTransporterHost);

            // The release callback is handed to the transporter service, which may release the
            // load-balancing lock through this service.
            AssignTransporterJobLoadRequest assignTransporterJobLoadRequest = new AssignTransporterJobLoadRequest(transporterLoadResult,
                    loadMap, job.isRecoveryJob(), this::releaseLoadBalancingLock);

            AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(assignTransporterJobLoadRequest);

            final AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
            // Any result other than SATISFIED releases the locks here. On success they are not
            // released: they go back in the response and the caller owns them.
            if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                // A stop or cancel gives a "stopped" response, not a failure. Every other
                // unsatisfied result fails and carries the result's name as text.
                if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED || loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED) {
                    alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.load.stopped");
                    unlock(lockContainers);
                    return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
                }
                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.load.fail");
                unlock(lockContainers);
                return SelectAndLockTransportersResponse.fail(false, String.valueOf(loadResponseResult));
            }
            handleTransporterPowerState(sTransporterHost, tTransporterHost, sourceObject, false);
            // Reattached again because handleTransporterPowerState may have changed the power
            // state of these hosts.
            sTransporterHost = gr.reattach(sTransporterHost);
            tTransporterHost = gr.reattach(tTransporterHost);

            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.detected", sTransporterHost.getName(), tTransporterHost.getName());
            return SelectAndLockTransportersResponse.success(sTransporterHost, tTransporterHost, loadResponse.getAllocatedLoad(), lockContainers);
        } catch (Throwable t2) {
            alerter.error(t2);
            unlock(lockContainers);
            return SelectAndLockTransportersResponse.fail(lockContainers == null);
        }
    }


    /**
     * Returns null when selection may go on. It returns a stopped or failed response only when the
     * deferred detection run here stops or finds no transporters.
     */
    private SelectAndLockTransportersResponse initializeDeferredResponse(Job job,
                                                                         SelectAndLockTransportersRequest request) throws TransporterSelectionException {
        TransporterDetectionResponse jobDetectionResponse = request.getTransporterDetectionResponse();

        // This is checked before the synchronized block because synchronizing on a null reference
        // throws NullPointerException.
        if (request.getTransporterDetectionResponse() == null) {
            alerter.l7warn("notification.joex18.text");
            return SelectAndLockTransportersResponse.fail(false);
        }

        //Only allow one thread to initialize deferred response
        synchronized (request.getTransporterDetectionResponse()) {
            if (jobDetectionResponse.isDeferredResponse()) {
                SourceObjectInfo srcInfo = request.getSrcInfo();
                alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.ahdoc.start");
                DetectTransportersRequest detectionRequest = (DetectTransportersRequest) new DetectTransportersRequest()
                        .setJob(job)
                        .setSiteRecoveryAction(request.getSiteRecoveryAction())
                        .setSourceObjects(request.getSourceObjects())
                        .setHvType(request.getHvType())
                        .setActivity(request.getActivity())
                        .setStopListener(request.getStopListener());
                TransporterDetectionResponse detectionResponse = detectTransporters(detectionRequest);
                // The shared response is filled in before the stop and availability checks, so
                // other threads see the detection result even when this call returns a failure.
                jobDetectionResponse.initializeDeferred(detectionResponse);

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
     * Returns null when no link is recorded in either direction. The source's own list is searched
     * first, so a link stored under the source wins over one stored under the target.
     */
    private TransporterFitnessResult getTransporterLinkFitness(TransporterHost sourceTransporterHost, TransporterHost targetTransporterHost, Map<Long, List<TransporterFitnessResult>> transporterToTransporter) {
        //if source=target, fitness score should be 0
        if (sourceTransporterHost.getId().equals(targetTransporterHost.getId())) {
            // This result is built here and is not looked up in the map, so a transporter always
            // counts as linked to itself.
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
        // With no candidates there is nothing to reach, so the answer is false even if the map has
        // links.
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
            for (TransporterFitnessResult tfr : transporterToTransporter.get(id)) {
                if (candidateTransporters.containsKey(id) && transporterHost.getId().equals(tfr.getTransporterHost().getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches by id only. An empty collection gives false.
     */
    private boolean canAccessHost(TransporterHost transporterHost, Collection<TransporterFitnessResult> transporterToHost) {
        for (TransporterFitnessResult tfr : transporterToHost) {
            if (tfr.getTransporterHost().getId().equals(transporterHost.getId())) {
                return true;
            }
        }
        return false;
    }

    protected boolean isTransporterAlive(TransporterHost transporterHost, TransporterHost proxyTransporter) {
        try {
            // An auto powered-off or powering-off transporter counts as alive without a probe. A
            // failure of the probe is logged and gives false.
            return isAutoPoweredOff(transporterHost) || transporterService.isTransporterAvailable(transporterHost, proxyTransporter);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return false;
    }


    /**
     * ALL uses the single host set on the job options for this side. CUSTOM takes the first
     * candidate, in array order, that has a mapping of the matching kind (source or target). Every
     * other transporter type gives null. For CUSTOM with no candidates the result is also null.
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
                                // This leaves only the mapping loop. The check below stops the
                                // candidate loop, so the first candidate with a match wins.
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
        // Only a host that was not passed in is looked up. A caller-supplied host is never
        // replaced.
        if (sTransporterHost == null) {
            sTransporterHost = getManuallyConfiguredTransporter(options, sourceLuObjects, true);
            if (sTransporterHost != null) {
                alerter.l7info(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.source.manual", sTransporterHost.getName());
            }
        }
        // When the target must equal the source, the source host is used even if a target host was
        // passed in, and even if it is null.
        if (isTargetTransporterSame) {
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
        // The options and the host are reattached inside readAndReturn so the host relation is
        // read within that call.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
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
                // The size is discarded; the call is made so the list is loaded before the closure
                // returns.
                transporterMappings.size();
                return (T) transporterMappings;
            }
        });
    }

    /**
     * Same matching rule as the CUSTOM branch above, but it returns the mapping instead of its
     * host. The first candidate in argument order that matches wins. With no candidates or no
     * match the result is null.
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
     * Hosts are de-duplicated by id, and a later result for the same id replaces the earlier one.
     * The order of the returned list follows the HashMap, not the input. For example, results for
     * hosts 7, 3, 7 give two hosts, 3 and 7, in no fixed order.
     */
    protected List<TransporterHost> extractUniqueTransporterHosts(Collection<TransporterFitnessResult> list) {
        //collect unique hosts
        Map<Long, TransporterHost> transporterList = new HashMap<>(2);
        for (TransporterFitnessResult tfr : list) {
            transporterList.put(tfr.getTransporterHost().getId(), tfr.getTransporterHost());
        }
        return new ArrayList<>(transporterList.values());
    }

    protected void alarm(AbstractJobEvent event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType) {
        return eventRenderingService.describe(activity, hvType);
    }

    protected boolean isTransporterSupportsHvType(TransporterHost th, CommonConstants.HvType hvType) {
        return th.getSupportedHvTypes().contains(hvType);
    }

    /**
     * Returns true if transporter was auto powered off or is powering off
     */
    protected boolean isAutoPoweredOff(@N TransporterHost th) {
        // A null transporter is reported as not powered off, so isTransporterAlive then falls
        // through to the availability check.
        if (th == null) {
            return false;
        }
        return th.getStateInfo().getWasAutoPoweredOff() || transporterService.isPoweringOff(th);
    }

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
            // A read failure is logged and gives an empty array, not an exception, so callers can
            // iterate the result without a null check.
            return new String[0];
        }
    }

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
            // Unlike getHostAddresses, a failure here gives null, so callers must handle a missing
            // port.
            return null;
        }
    }

    /**
     * Never returns null. It is true when any candidate's vid equals the mapping's source vid, and
     * false for no candidates or no match.
     */
    protected Boolean hasMappingFor(final TransporterMapping mapping, final Identifiable... candidates) throws Exception {
        Boolean result = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                TransporterMapping localMapping = gr.reattach(mapping);
                String sourceVid = localMapping.getSourceVid();
                for (Identifiable target : candidates) {
                    // Each candidate is reattached before its vid is computed from it.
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
            // Any read failure is rethrown as TransporterSelectionException.
            throw new TransporterSelectionException(e);
        }
    }


    /**
     * The result holds one source logical-unit vid per object (the first of its source LU objects)
     * plus its target LU vid when that is non-empty. The Set drops duplicates shared across
     * objects.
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
     * These hot-add hooks are protected and non-final. Here they always answer no (false, or false
     * with score 0.0), so hot-add is off unless a subclass overrides them.
     */
    protected boolean forceHotAdd(JobOptions options){
        return false;
    }

    protected boolean allowHotAdd(JobOptions options) {
        return false;
    }

    protected Boolean isHotAddOnlySupported(TransporterHost transporterHost, VirtualHost host, SourceObject sourceObject, boolean isSource) throws TransporterSelectionException {
        return false;
    }

    protected Pair<Boolean, Float> canUseHotAddForAtLeastOneSourceObject(TransporterHost th, VirtualHost host, List<? extends SourceObject> sourceObjects) {
        return new ImmutablePair<Boolean, Float>(false, 0.0f);
    }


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


    protected boolean getUseRemoteHostnameResolutionForHosts() {
        // The setting defaults to false when it is not set. When it is on, the info message is
        // logged on every call.
        boolean value = settingsService.getBooleanValue("system.job.resolve.host.hostname.on.transporter", false);
        if (value) {
            alerter.l7info("services.transporter.selection.remote.resolution.forced.for.host");
        }
        return value;
    }


    protected boolean getUseRemoteHostnameResolutionForTransporters() {
        // Same rule as for hosts: false by default, and logged on every call that reads true.
        boolean value = settingsService.getBooleanValue("system.job.resolve.transporter.hostname.on.transporter", false);
        if (value) {
            alerter.l7info("services.transporter.selection.remote.resolution.forced.for.transporter");
        }
        return value;
    }

}
