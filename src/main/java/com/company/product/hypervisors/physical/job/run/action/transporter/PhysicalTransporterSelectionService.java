/*
 * Selects and validates transporters for jobs whose source is a physical machine and whose target
 * is a VMware cluster, ESX host or resource pool, by filling in the hooks of
 * AbstractTransporterSelectionService. A target logical object is resolved into a
 * cluster/host/resource-pool triplet, and that triplet is flattened into the array of objects a
 * transporter must be available for. Source-side hooks return no host and no objects. Fixed
 * transporters come from the physical machine itself, or from an ESX host through the base class.
 * validateManualTransporters checks a hand-picked set of transporters in a fixed order: liveness,
 * hypervisor support, then data paths, falling back on a hot-add check that finds the
 * transporter's own VM by BIOS UUID and compares its cluster, host or datastore reach with the
 * target storages.
 */
package com.company.product.hypervisors.physical.job.run.action.transporter;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Pair;
import com.company.product.dto.Triplet;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ManualTransporterValidationResponse;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service so the base selection flow can call these overrides; apart from
 * the injected services and one constant it keeps no state of its own.
 */
@Service
public class PhysicalTransporterSelectionService extends AbstractTransporterSelectionService {
    /**
     * Looks up the transporter and the proxy transporter that belong to a physical machine, for
     * the fixed-transporter hooks.
     */
    @Autowired
    protected PhysicalTransporterHostService physicalTransporterHostService;

    /**
     * Used to pick the first available ESX host, ordered by hostname, when a target is a cluster
     * or a resource pool under a cluster.
     */
    @Autowired
    private ClusterService clusterService;
    /**
     * Used by the hot-add check to find the VMware VM that runs a transporter, matched by BIOS
     * UUID and IP addresses.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;
    /**
     * Expands a datastore cluster into its member datastores when checking whether an ESX host
     * reaches every target storage.
     */
    @Autowired
    private DatastoreService datastoreService;

    /**
     * Paired with true by canUseHotAddForAtLeastOneSourceObject when hot-add is possible; the
     * negative result pairs false with 0f instead.
     */
    private static final float TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE = -999f;

    /**
     * Only an ESX host reports a parent here, namely its cluster as read by getCluster. A host
     * outside any cluster, or a host of another type such as a physical machine, gets an empty
     * array and never null.
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        if (host instanceof EsxHost) {
            Cluster cluster = getCluster((EsxHost) host);
            final Identifiable[] result;
            if (cluster != null) {
                result = new Identifiable[]{cluster};
            } else {
                result = new Identifiable[0];
            }
            return result;
        }
        return new Identifiable[0];
    }

    /**
     * Any exception from the lookup, including a failed cast to EsxHost, is rethrown wrapped in
     * TransporterSelectionException, so callers handle only one checked type.
     */
    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        try {
            return VmwareUtils.getProxyTransporter(gr, (EsxHost) host);
        } catch (Exception e) {
            throw new TransporterSelectionException(e);
        }
    }

    /**
     * Returns null for every source object, so no source host is resolved for this job type and
     * source-host checks further on receive null.
     */
    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return null;// no source host
    }

    /**
     * Maps a target logical object to one ESX host. A cluster yields its first available host by
     * hostname, and an ESX host yields itself. A resource pool is walked up to its first parent
     * that is not a pool, and that parent is then treated as a cluster or a host. Any other type
     * returns null.
     */
    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            VirtualHost host = null;
            if (targetLuObject instanceof Cluster) {
                host = clusterService.getFirstAvailableEsxHostOrderedByHostname((Cluster) targetLuObject);
            } else if (targetLuObject instanceof EsxHost) {
                host = (EsxHost) targetLuObject;
            } else if (targetLuObject instanceof ResourcePool) {
                Hierarchical parent = getFirstNonResourcePoolParent((ResourcePool) targetLuObject);
                if (parent instanceof Cluster) {
                    host = clusterService.getFirstAvailableEsxHostOrderedByHostname((Cluster) parent);
                } else {
                    // A parent that is not a cluster is cast to EsxHost; a parent of any other
                    // type fails the cast, and the failure surfaces as
                    // TransporterSelectionException.
                    host = (EsxHost) parent;
                }
                host = gr.reattach(host);
            }
            return host;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        return new Identifiable[0];// not part of transporter availability condition
    }

    /**
     * Resolves targets in automatic mode, so for a cluster, or a pool under a cluster, the host is
     * the first available one chosen by clusterService. A null target gives an empty array.
     */
    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            if (targetLuObject == null) {
                return new Identifiable[0];
            }
            // Example: a resource pool P whose first non-pool parent is cluster C resolves to (C,
            // first available host H of C, P), and the flattening step returns [H, C, P].
            Triplet<Cluster, EsxHost, ResourcePool> targets = resolveTargets(targetLuObject, null, false);
            return getTargetLuObjects(targetLuObject, targets);
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Used for transporter mapping. It passes targetObject and true, so for cluster targets the
     * host is taken from the target VM's own host instead of clusterService. If targetObject is
     * not a VMware VM, the host stays null and only the cluster and any pool are returned.
     */
    @Override
    protected Identifiable[] getTargetLuObjectsForTransporterMapping(@N Identifiable targetLuObject, @N Identifiable targetObject) throws TransporterSelectionException {
        try {
            if (targetLuObject == null) {
                return new Identifiable[0];
            }
            Triplet<Cluster, EsxHost, ResourcePool> targets = resolveTargets(targetLuObject, targetObject, true);
            return getTargetLuObjects(targetLuObject, targets);
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Flattens the triplet in a fixed order (host, cluster, resource pool), skipping nulls. These
     * are the objects the requesting transporter must be available for.
     */
    private Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject, Triplet<Cluster, EsxHost, ResourcePool> targets) throws TransporterSelectionException {
        try {
            /*
             * The request transporter must be available for the target host's (and cluster's if any) transporter to be able
             * to connect to it.
             */
            Cluster targetCluster = targets.getOne();
            EsxHost targetHost = targets.getTwo();
            ResourcePool targetResourcePool = targets.getThree();

            // An all-null triplet, as resolveTargets gives when the target type is not a known
            // VMware type, falls back to the target object alone: a physical-machine target yields
            // just [targetLuObject].
            if (targetHost == null && targetCluster == null && targetResourcePool == null) {
                return new Identifiable[]{targetLuObject};
            }
            List<Identifiable> identifiables = new ArrayList<>();
            if (targetHost != null) {
                identifiables.add(targetHost);
            }
            if (targetCluster != null) {
                identifiables.add(targetCluster);
            }
            if (targetResourcePool != null) {
                identifiables.add(targetResourcePool);
            }
            // The array has exactly as many entries as non-null members, so one to three, in the
            // order they were added.
            Identifiable[] result = new Identifiable[identifiables.size()];
            int i = 0;
            for (Identifiable identifiable : identifiables) {
                result[i++] = identifiable;
            }
            return result;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }

    }

    @Override
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        if (virtualHost instanceof EsxHost) {// because the host may be physical machine, this method will return a
            // transporter (transporter host) belonging to a physical machine. so we need to make sure the host is vm.
            return super.getFixedTransporterOnHost(virtualHost);
        }
        return null;
    }

    /**
     * Only a physical machine has a fixed transporter, fetched from
     * physicalTransporterHostService; every other VM type gets null, and the caller falls back to
     * its normal selection.
     */
    @Override
    protected TransporterHost getFixedTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        if (virtualMachine instanceof PhysicalMachine) {
            return physicalTransporterHostService.getTransporterOnPhysicalMachine((PhysicalMachine) virtualMachine);
        }
        return null;
    }

    /**
     * True for a physical machine. For a TransporterHost the answer is its isFromDeployment flag
     * instead. Any other item gives false.
     */
    @Override
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        boolean result = sourceItem instanceof PhysicalMachine;
        if (sourceItem instanceof TransporterHost) {
            result = ((TransporterHost)sourceItem).isFromDeployment();
        }
        return result;
    }

    /**
     * Mirrors getFixedTransporterOnVm but asks for the physical machine's proxy transporter;
     * non-physical VMs give null.
     */
    @Override
    protected TransporterHost getFixedProxyTransporterOnVm(VirtualMachine virtualPhysicalTransporter) throws Exception {
        if (virtualPhysicalTransporter instanceof PhysicalMachine) {
            return physicalTransporterHostService.getProxyTransporterOnPhysicalMachine((PhysicalMachine) virtualPhysicalTransporter);
        }
        return null;
    }

    /**
     * Returns true when a hand-picked set of transporters can run the job. Each failure posts
     * exactly one info alert naming the cause and returns false. Checks run in this order: source
     * alive, target alive, source hypervisor support, target hypervisor support, then early
     * accepts, then data-path probes. Any of the four transporters and both hosts may be null.
     */
    @Override
    protected boolean validateManualTransporters(Job job,
                                                 CommonConstants.HvType hvType,
                                                 Identifiable sourceObject,
                                                 @N TransporterHost sTransporterHost,
                                                 @N TransporterHost tTransporterHost,
                                                 @N TransporterHost proxyTransporterHost,
                                                 @N TransporterHost proxyTargetTransporterHost,
                                                 @N Identifiable sourceHost, @N Identifiable targetHost,
                                                 SourceObject sourceObjectConfig,
                                                 boolean useRemoteHostnameResolution) throws Exception {
        
        // These flags are computed once because the null and identity tests below are reused
        // across several checks.
        boolean hasSourceTransporter = (sTransporterHost != null);
        boolean hasTargetTransporter = (tTransporterHost != null);
        boolean hasProxyTransporter = (proxyTransporterHost != null);
        boolean hasTargetProxyTransporter = (proxyTargetTransporterHost != null);

        // Identity is decided by id equality. When source and target are the same transporter,
        // every target-side check is skipped because the source-side check already covered it.
        boolean isSameTransporter = hasSourceTransporter
                && hasTargetTransporter
                && sTransporterHost.getId().equals(tTransporterHost.getId());
        // When a transporter equals its own proxy, null is passed to isTransporterAlive instead of
        // the proxy, so the transporter is not checked through itself.
        boolean isSourceSameWithProxy = hasSourceTransporter
                && hasProxyTransporter
                && sTransporterHost.getId().equals(proxyTransporterHost.getId());
        boolean isTargetSameWithProxy = hasTargetTransporter
                && hasTargetProxyTransporter
                && tTransporterHost.getId().equals(proxyTargetTransporterHost.getId());

        // validate that target and source transporters are alive
        if (hasSourceTransporter && (!(sTransporterHost.isAccessible())
                || !isTransporterAlive(sTransporterHost,
                        isSourceSameWithProxy ? null : proxyTransporterHost))) {
            // The outdated flag travels with the name, so the alert can show whether the
            // inaccessible transporter is also outdated.
            alerter.l7info(Options.prefixedBy(job, sourceObject),
                    "services.transporter.selection.vm.ahdoc.source.not.accessible",
                    sTransporterHost.getName(),
                    sTransporterHost.isOutdated());
            return false;
        }
        // The target transporter is checked only when it differs from the source; the same
        // proxy-identity rule applies, using the target-side proxy.
        if (!isSameTransporter
                && hasTargetTransporter
                && (!(tTransporterHost.isAccessible())
                || !isTransporterAlive(tTransporterHost,
                        isTargetSameWithProxy ? null : proxyTargetTransporterHost))) {
            alerter.l7info(Options.prefixedBy(job, sourceObject),
                    "services.transporter.selection.vm.ahdoc.target.not.accessible",
                    tTransporterHost.getName(),
                    tTransporterHost.isOutdated());
            return false;
        }

        // Hypervisor support is checked only when a source host is given; with getSourceHost
        // returning null in this class, the source side is normally skipped.
        if (hasSourceTransporter
                && sourceHost != null
                && !isTransporterSupportsHvType(sTransporterHost, hvType)) {
            alerter.l7info(Options.prefixedBy(job, sourceObject),
                    "services.transporter.selection.vm.ahdoc.source.not.support",
                    sTransporterHost.getName(),
                    hvType);
            return false;
        }
        if (!isSameTransporter
                && hasTargetTransporter
                && targetHost != null
                && !isTransporterSupportsHvType(tTransporterHost, hvType)) {
            alerter.l7info(Options.prefixedBy(job, sourceObject),
                    "services.transporter.selection.vm.ahdoc.target.not.support",
                    tTransporterHost.getName(),
                    hvType);
            return false;
        }
        // The same transporter with neither host set has nothing to reach, so it is accepted
        // without probing.
        if (isSameTransporter && sourceHost == null && targetHost == null) {
            return true;
        }
        // The base class can turn off data-path validation, in which case liveness and hypervisor
        // support are enough.
        if (shouldSkipManualTransporterDataPathValidation()) {
            return true;
        }
        // Same-transporter branch: one transporter must reach the hosts directly. An
        // auto-powered-off transporter is accepted without a network probe.
        if (isSameTransporter) {
            if (isAutoPoweredOff(sTransporterHost)) {
                return true;
            }
            // Builds one HostInfo per address of each host, each carrying the host name, its
            // connection port, the remote-resolution flag and that host's proxy transporter.
            // Example: a source host with two addresses and a target host with one give three
            // entries.
            String[] sourceHostAddresses = (sourceHost != null) ? getHostAddresses((VirtualHost) sourceHost) : null;
            String[] targetHostAddresses = (targetHost != null) ? getHostAddresses((VirtualHost) targetHost) : null;
            List<HostInfo> hostsToCheck = new ArrayList<>(3);
            if (sourceHostAddresses != null) {
                Integer port = getConnectionPort((VirtualHost) sourceHost);
                for (String address : sourceHostAddresses) {
                    hostsToCheck.add(new HostInfo(sourceHost.getName(), address, port, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) sourceHost))));
                }
            }
            if (targetHostAddresses != null) {
                Integer port = getConnectionPort((VirtualHost) targetHost);
                for (String address : targetHostAddresses) {
                    hostsToCheck.add(new HostInfo(targetHost.getName(), address, port, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) targetHost))));
                }
            }
            // Neither host yielded any address, so there is nothing to probe and the selection
            // fails.
            if (hostsToCheck.isEmpty()) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.no.host.address");
                return false;
            }
            // The probe is sent through the source transporter together with its proxy, if one is
            // set.
            TransporterAvailableForJobsRequest checkRequest = new TransporterAvailableForJobsRequest(sTransporterHost, proxyTransporterHost, hostsToCheck);
            TransporterAvailableForResponse transporterAvailableForResponse = transporterService.isTransporterAvailableFor(checkRequest);
            // An overall negative answer fails at once. Otherwise one reachable host is enough:
            // availability info {A: false, B: true} returns true at B.
            if (!transporterAvailableForResponse.isTransporterAvailable()) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.not.available", sTransporterHost.getName());
                return false;
            }
            for (AvailabilityInfo availabilityInfo : transporterAvailableForResponse.getAvailabilityInfo().values()) {
                if (availabilityInfo.isAvailable()) {
                    return true;
                }
            }
            // Reached only when the transporter answered but none of the listed hosts was
            // reachable.
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.no.host.available", sTransporterHost.getName());
            return false;
        } else {// source and target transporters are different
            // Different-transporters branch: if either one is auto-powered-off, the path is
            // accepted without probing.
            if (isAutoPoweredOff(sTransporterHost) || isAutoPoweredOff(tTransporterHost)) {
                return true;
            }
            // Path probes need both transporters; if either is missing, the method falls through
            // to accept at the end.
            if (hasSourceTransporter && hasTargetTransporter) {
                // Source leg: the probe starts from the source proxy if set, otherwise from the
                // source transporter, and is directed at the target transporter and the source
                // host. The non-self proxy rule matches the liveness check.
                ManualTransporterValidationResponse sourceTransporterResponse = validateManualTransporter(Objects.isNull(proxyTransporterHost) ? sTransporterHost : proxyTransporterHost,
                        tTransporterHost,
                        isSourceSameWithProxy ? null : proxyTransporterHost,
                        (VirtualHost) sourceHost,
                        useRemoteHostnameResolution);
                boolean sourceTransporterAccessAvailable = sourceTransporterResponse.isFromTransporterAvailable();
                boolean sourceHostAccessAvailable = sourceTransporterResponse.isHostAccessAvailable();
                // If the transporter is reachable but the host is not, hot-add can stand in for
                // host access; only the boolean of the pair is used here, and the fitness value is
                // ignored.
                if (sourceTransporterAccessAvailable && !sourceHostAccessAvailable) {
                    Pair<Boolean, Float> checkResult =
                            canUseHotAddForAtLeastOneSourceObject(sTransporterHost, (VirtualHost) sourceHost, CollectionUtils.arl(sourceObjectConfig));
                    sourceHostAccessAvailable = checkResult.getOne();
                }
                // The alert includes the response text so the failing part of the path is visible.
                if (!sourceTransporterAccessAvailable || !sourceHostAccessAvailable) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.path.invalid",
                            sTransporterHost.getName(),
                            sourceTransporterResponse.toString());
                    return false;
                }
                // Target leg mirrors the source leg: it starts from the target proxy or target
                // transporter, is aimed at the source proxy or source transporter, and checks the
                // target host. Hot-add is tried against the target transporter.
                ManualTransporterValidationResponse targetTransporterResponse = validateManualTransporter(Objects.isNull(proxyTargetTransporterHost) ? tTransporterHost : proxyTargetTransporterHost,
                        Objects.isNull(proxyTransporterHost) ? sTransporterHost : proxyTransporterHost,
                        isTargetSameWithProxy ? null : proxyTargetTransporterHost,
                        (VirtualHost) targetHost, useRemoteHostnameResolution);
                boolean targetTransporterAccessAvailable = targetTransporterResponse.isFromTransporterAvailable();
                boolean targetHostAccessAvailable = targetTransporterResponse.isHostAccessAvailable();
                if (targetTransporterAccessAvailable &&
                        !targetHostAccessAvailable) {
                    Pair<Boolean, Float> checkResult =
                            canUseHotAddForAtLeastOneSourceObject(tTransporterHost, (VirtualHost) targetHost, CollectionUtils.arl(sourceObjectConfig));
                    targetHostAccessAvailable = checkResult.getOne();
                }
                if (!targetTransporterAccessAvailable ||
                        !targetHostAccessAvailable) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject),
                            "services.transporter.selection.vm.ahdoc.path.invalid",
                            tTransporterHost.getName(),
                            targetTransporterResponse.toString());
                    return false;
                }
                // Peer access fails only when neither side can reach the other transporter; a
                // connection in one direction is enough.
                if (!sourceTransporterResponse.isToTransporterAccessAvailable() &&
                        !targetTransporterResponse.isToTransporterAccessAvailable()) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject),
                            "services.transporter.selection.vm.ahdoc.peer.invalid",
                            sTransporterHost.getName(),
                            tTransporterHost.getName());
                    return false;
                }
            }
            // Also reached when only one of the two transporters was given, because no path probe
            // is possible then.
            return true;
        }
    }

    /**
     * Splits a target by its VmwareConstants.TYPE into cluster, host and pool. A null type gives
     * an all-null triplet. An ESX host fills only the host. A resource pool keeps the pool and
     * resolves its first non-pool parent as cluster or host. In manual mode the host of a cluster
     * comes from targetObject, not from clusterService. Any other type throws
     * FeatureNotSupportedException, which both callers wrap as TransporterSelectionException.
     */
    private Triplet<Cluster, EsxHost, ResourcePool> resolveTargets(Identifiable targetLuObject,
                                                                   @N Identifiable targetObject,
                                                                   boolean isUseManuallyConfig) throws ClusterServiceException,
                                                                                                       TransporterSelectionException {
        VmwareConstants.TYPE type = VmwareConstants.TYPE.getByClass(targetLuObject);
        if (type == null) {
            //this is a PM

            //there's no cluster and no resource pool...
            return new ImmutableTriplet<>(null, null, null);
        }
        EsxHost targetHost = null;
        Cluster targetCluster = null;
        ResourcePool targetResourcePool = null;
        if (VmwareConstants.TYPE.VMWARE_CLUSTER.equals(type)) {
            targetCluster = (Cluster) targetLuObject;
            // In manual mode the host stays null unless targetObject is a VMware VM, and a null
            // targetObject also leaves it null.
            if (isUseManuallyConfig) {
                if (targetObject instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) {
                    targetHost = ((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) targetObject).getHost();
                }
            } else {
                //select the first esxhost based on hostname
                targetHost = clusterService.getFirstAvailableEsxHostOrderedByHostname(targetCluster);
            }
        } else if (VmwareConstants.TYPE.VMWARE_ESX.equals(type)) {
            targetHost = (EsxHost) targetLuObject;
        } else if (VmwareConstants.TYPE.VMWARE_RESOURCE_POOL.equals(type)) {
            //get the first parent
            targetResourcePool = (ResourcePool) targetLuObject;
            Hierarchical parent = getFirstNonResourcePoolParent(targetResourcePool);
            if (parent instanceof Cluster) {
                targetCluster = (Cluster) parent;
                if (isUseManuallyConfig) {
                    if (targetObject instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) {
                        targetHost = ((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) targetObject).getHost();
                    }
                } else {
                    //select the first esx host by hostname
                    targetHost = clusterService.getFirstAvailableEsxHostOrderedByHostname(targetCluster);
                }
            } else {
                // A parent that is not a cluster becomes the host, and the cluster stays null.
                targetHost = (EsxHost) parent;
            }
        } else {
            throw new FeatureNotSupportedException("unknown target type");
        }
        // The order is cluster, host, pool, matching getOne, getTwo and getThree in
        // getTargetLuObjects.
        return new ImmutableTriplet<>(targetCluster, targetHost, targetResourcePool);
    }

    /**
     * Runs the parent lookup inside gr.readAndReturn and returns the parent after gr.reattach. Any
     * exception from the closure is wrapped in TransporterSelectionException.
     */
    private Hierarchical getFirstNonResourcePoolParent(ResourcePool resourcePool) throws TransporterSelectionException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Hierarchical parent = gr.reattach(resourcePool).getFirstNonResourcePoolParent();
                    return (T) gr.reattach((Identifiable) parent);
                }
            });
        } catch (Exception e) {
            throw new TransporterSelectionException(e);
        }

    }

    /**
     * Reads the host's cluster inside gr.readAndReturn, passing both host and cluster through
     * gr.reattach. Failures are wrapped in TransporterSelectionException.
     */
    private Cluster getCluster(EsxHost host) throws TransporterSelectionException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) gr.reattach(gr.reattach(host).getCluster());
                }
            });
        } catch (Exception e) {
            throw new TransporterSelectionException(e);
        }
    }

    /**
     * Returns (true, TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE) at the first source object for
     * which hot-add is supported, and (false, 0f) otherwise. An empty list gives (false, 0f).
     * Exceptions are reported through alerter.error and also give (false, 0f), so this never
     * throws. Example: objects [A, B] where only B supports hot-add return true at B.
     */
    @Override
    protected Pair<Boolean, Float> canUseHotAddForAtLeastOneSourceObject(TransporterHost th, VirtualHost host, List<? extends SourceObject> sourceObjects) {
        try {
            for (SourceObject sourceObject : sourceObjects) {
                final TransporterHost transporterHost = th;
                final VirtualHost finalHost = host;
                final SourceObject finalSourceObject = sourceObject;
                boolean isHotAddOnlySupported = (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        // Passes isSource as false, so isHotAddOnlySupported does not take its
                        // early false return for source-side checks.
                        return (T) isHotAddOnlySupported(transporterHost, finalHost, finalSourceObject, false);
                    }
                });
                if (isHotAddOnlySupported) {
                    return new ImmutablePair<Boolean, Float>(true, TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        return new ImmutablePair<Boolean, Float>(false, 0f);
    }

    /**
     * Decides whether the transporter's own VM can hot-add disks for the candidate host. It
     * returns false at once for source-side calls, a null host or a transporter without runtime
     * info. Otherwise it finds the transporter's VM by BIOS UUID in the host's discovery item. It
     * answers true when that VM shares a cluster with the host, runs on the same ESX host, or its
     * ESX host reaches every target storage. Each negative case posts an info alert with its
     * reason.
     */
    @Override
    protected Boolean isHotAddOnlySupported(TransporterHost transporterHost,
                                            VirtualHost host,
                                            SourceObject sourceObject,
                                            boolean isSource) throws TransporterSelectionException {
        try {
            alerter.l7info("vmware.services.transporter.selection.hotadd.check.started");
            // Reattached before the runtime-info test, because that test and the BIOS UUID both
            // read from it.
            transporterHost = gr.reattach(transporterHost);
            if (isSource || host == null || transporterHost.getRuntimeInfo() == null) {
                return false;// means there's no wrong things, so just use fitness value
            }
            host = gr.reattach(host);
            sourceObject = gr.reattach(sourceObject);
            String biosUuid =
                    VmwareUtils.getPrettyBiosUuid(transporterHost.getRuntimeInfo().getBiosRawUuid());
            boolean supported = false;
            // Without a BIOS UUID there is no way to find the transporter's VM, so hot-add is
            // reported as unsupported.
            if (biosUuid == null) {
                alerter.l7info("vmware.services.transporter.selection.no.hotadd1", transporterHost.getName());
            } else {
                VmwareDiscoveryItem di = ((EsxHost) host).getDiscoveryItem();
                com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm =
                        virtualMachineService.getByBiosUuid(di, biosUuid, transporterHost.getIpAddresses());
                if (vm != null) {
                    EsxHost transporterEsx = vm.getHost();
                    EsxHost candidateEsx = (EsxHost) host;

                    Cluster transporterCluster = vm.getCluster();
                    Cluster candidateCluster = ((EsxHost) host).getCluster();

                    // Clusters are compared by id and both must be non-null, so a standalone host
                    // falls through to the host-id comparison.
                    if ((transporterCluster != null && candidateCluster != null && transporterCluster.getId().equals(candidateCluster.getId()))) {
                        supported = true;// if both transporter and target esx are in the same cluster
                    } else if (transporterEsx != null && transporterEsx.getId().equals(candidateEsx.getId())) {
                        supported = true;// if both transporter and target esx are the same
                    } else {
                        // The last resort is storage reach: the transporter's ESX host must access
                        // every storage the source's disks are mapped to.
                        Collection<Storage> storages = collectTargetStorages(sourceObject);
                        if (canAccessAllStorages(transporterEsx, storages)) {
                            supported = true;// if transporter ESX can access all the storages of target, even if it's not on the same cluster
                        } else {
                            // The alert names the source item, looked up by the source object's
                            // vid, rather than the target.
                            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                            alerter.l7info("vmware.services.transporter.selection.no.hotadd3.target", transporterHost.getName(), sourceItem.getName());
                        }
                    }
                } else {
                    // No VM with this BIOS UUID exists in the candidate host's discovery item, so
                    // the transporter cannot be placed for hot-add.
                    alerter.l7info("vmware.services.transporter.selection.no.hotadd2", transporterHost.getName(), di.getName());
                }
            }
            return supported;

        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Collects the distinct target storages of the source's virtual-disk mappings that are not
     * skipped. Non-disk and skipped mappings are ignored, so the result may be empty. Duplicates
     * are removed by inventory vid, keeping the first one found.
     */
    private Collection<Storage> collectTargetStorages(SourceObject sourceObject) {
        Map<String, Storage> targetStoragesMap = new HashMap<>();
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                Storage targetStorage = InventoryUtils.get(gr, cm.getTargetVid());
                // A disk mapping without its own target storage falls back to the source object's
                // target storage. Example: disk 1 to datastore D and disk 2 with none, where the
                // source object's storage is S, give {D, S}, or just {D} if S is D.
                if (targetStorage == null) {
                    // fall back to the source object's target storage
                    targetStorage = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
                }
                if (targetStorage != null) {
                    String vid = InventoryTypeService.toVid((Identifiable) targetStorage);
                    if (!targetStoragesMap.containsKey(vid)) {
                        targetStoragesMap.put(vid, targetStorage);
                    }
                }
            }
        }
        return targetStoragesMap.values();
    }

    /**
     * True only if the host reaches every storage. A plain datastore must appear among the host's
     * datastores. A datastore cluster needs at least one member datastore on the host. The loop
     * stops at the first storage the host cannot reach. Example: storages [DS1, DSC1] where DSC1
     * has members [DS5, DS7] and the host has DS1 and DS7 give true.
     */
    private boolean canAccessAllStorages(EsxHost host, Collection<Storage> storages) throws DatastoreServiceException {
        if (storages.isEmpty()) {
            // An empty storage set counts as not accessible, so hot-add is not granted on storage
            // reach alone.
            return false;// dummy target?
        }
        List<Datastore> hostDatastores = host.getDatastores();
        Map<Long, List<Datastore>> datastoreClusterDatastoresMap = new HashMap<>();
        boolean canAccessAllStorages = true;
        for (Storage storage : storages) {
            if (storage instanceof Datastore) {
                if (!CommonUtils.containsIdentifiable(hostDatastores, (Datastore) storage)) {
                    // host cannot access target
                    canAccessAllStorages = false;
                    break;
                }
            } else if (storage instanceof DatastoreCluster) {
                List<Datastore> datastoreClusterDatastores;
                // Member lists are cached by datastore cluster id, so a datastore cluster listed
                // more than once is fetched from datastoreService only once per call.
                if (datastoreClusterDatastoresMap.containsKey(storage.getId())) {
                    datastoreClusterDatastores = datastoreClusterDatastoresMap.get(storage.getId());
                } else {
                    datastoreClusterDatastores = datastoreService.getByDatastoreCluster((DatastoreCluster) storage);
                    datastoreClusterDatastoresMap.put(storage.getId(), datastoreClusterDatastores);
                }
                if (!CommonUtils.containsAnyIdentifiable(hostDatastores, datastoreClusterDatastores)) {
                    // host cannot access target
                    canAccessAllStorages = false;
                    break;
                }
            } else {
                // Any storage type other than a datastore or datastore cluster, including null,
                // throws FeatureNotSupportedException, which reaches the caller of
                // isHotAddOnlySupported as TransporterSelectionException.
                throw new FeatureNotSupportedException("Unsupported storage: " + (storage == null ? "" : storage.getClass().getSimpleName()));
            }
        }
        return canAccessAllStorages;
    }


}
