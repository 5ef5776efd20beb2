/*
 * Supplies the VMware-specific hooks that the inherited transporter selection workflow calls while
 * it picks and scores transporter hosts for a job. Source and target objects (VMs, resource pools,
 * clusters, ESX hosts) are turned into the ESX host and cluster that candidate transporters are
 * compared against. Resource pools are first resolved to their first non-pool ancestor. Hot-add
 * support is decided by finding the transporter's own VM by BIOS UUID and comparing its cluster,
 * its ESX host or its datastore reach with the candidate host; that verdict then feeds the fitness
 * refinement. Failures inside these hooks are rethrown as TransporterSelectionException, except in
 * the at-least-one check, which logs them and answers false.
 */
package com.company.product.hypervisors.vmware.job.run.action.transporter;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Pair;
import com.company.product.dto.Triplet;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.events.NoVmwareTransportersAvailableAlarm;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmwareTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    private ClusterService          clusterService;

    @Autowired
    private VirtualMachineService   virtualMachineService;

    /**
     * Used only to expand a datastore cluster into its member datastores when checking whether a
     * host can reach a storage.
     */
    @Autowired
    private DatastoreService        datastoreService;

    /**
     * Sentinel fitness returned both by the forced hot-add refinement and by the
     * at-least-one-source-object check, so both paths give a hot-add capable transporter the same
     * score.
     */
    private static final float      TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE = -999f;

    @Override
    protected void createNoTransporterAvailableAlarm(final Job job, final SiteRecoveryAction siteRecoveryAction, final TransporterDetectionResponse response) {
        final AbstractJobEvent alarm;

        // With no verdicts there is nothing per transporter to report, so the VMware-specific
        // alarm without details is raised; otherwise the generic alarm carries every verdict.
        if (response.getTransporterVerdicts().isEmpty()) {
            alarm = new NoVmwareTransportersAvailableAlarm(job, siteRecoveryAction);
        } else {
            alarm = new NoTransportersAvailableAlarm(job, siteRecoveryAction, response.getTransporterVerdicts());
        }

        alarm(alarm);
    }

    @Override
    protected Identifiable[] getHostParents(final VirtualHost host) throws TransporterSelectionException {

        if (host instanceof EsxHost) {

            final Cluster cluster = getCluster((EsxHost) host);
            final Identifiable[] result;
            if (cluster != null) {
                result = new Identifiable[] { cluster };
            } else {
                result = new Identifiable[0];
            }
            return result;
        }

        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(final VirtualHost host) throws TransporterSelectionException {
        try {
            return VmwareUtils.getProxyTransporter(gr, (EsxHost) host);
        } catch (final Exception e) {
            throw new TransporterSelectionException(e);
        }
    }

    @Override
    protected VirtualHost getSourceHost(final Identifiable sourceObject) throws TransporterSelectionException {

        return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
    }

    @Override
    protected VirtualHost getTargetHost(final Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            VirtualHost host = null;
            if (targetLuObject instanceof Cluster) {
                host = clusterService.getFirstAvailableEsxHostOrderedByHostname((Cluster) targetLuObject);
            } else if (targetLuObject instanceof EsxHost) {
                host = (EsxHost) targetLuObject;
            } else if (targetLuObject instanceof ResourcePool) {
                final Hierarchical parent = getFirstNonResourcePoolParent((ResourcePool) targetLuObject);
                if (parent instanceof Cluster) {
                    host = clusterService.getFirstAvailableEsxHostOrderedByHostname((Cluster) parent);
                } else {
                    // A first non-pool parent that is not a cluster is taken to be an ESX host;
                    // any other type fails this cast and is rethrown as
                    // TransporterSelectionException.
                    host = (EsxHost) parent;
                }
                host = gr.reattach(host);
            }

            return host;
        } catch (final Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    public Identifiable[] getSourceLuObjects(final Identifiable sourceObject) throws TransporterSelectionException {
        try {
            if (sourceObject instanceof VirtualMachine) {

                final EsxHost esxHost = (EsxHost) getHost((VirtualMachine) sourceObject);
                final Cluster cluster = getCluster(esxHost);

                return cluster == null ? new Identifiable[] { esxHost } : new Identifiable[] { esxHost, cluster };
            }
            return new Identifiable[0];
        } catch (final Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    public Identifiable[] getTargetLuObjects(@N final Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            if (targetLuObject == null) {
                return new Identifiable[0];
            }

            final Triplet<Cluster, EsxHost, ResourcePool> targets = resolveTargets(targetLuObject, null, false);

            return getTargetLuObjects(targets);
        } catch (final Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected Identifiable[] getTargetLuObjectsForTransporterMapping(@N final Identifiable targetLuObject, @N final Identifiable targetObject)
            throws TransporterSelectionException {
        try {
            if (targetLuObject == null) {
                return new Identifiable[0];
            }

            final Triplet<Cluster, EsxHost, ResourcePool> targets = resolveTargets(targetLuObject, targetObject, true);

            return getTargetLuObjects(targets);
        } catch (final Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Flattens the triplet in the fixed order host, cluster, resource pool, skipping nulls; e.g. a
     * pool under a cluster with a chosen host gives [host, cluster, pool], and an all-null triplet
     * gives an empty array.
     */
    private Identifiable[] getTargetLuObjects(final Triplet<Cluster, EsxHost, ResourcePool> targets) throws TransporterSelectionException {
        try {
            final Cluster targetCluster = targets.getOne();
            final EsxHost targetHost = targets.getTwo();
            final ResourcePool targetResourcePool = targets.getThree();

            final List<Identifiable> identifiables = new ArrayList<Identifiable>();
            if (targetHost != null) {
                identifiables.add(targetHost);
            }

            if (targetCluster != null) {
                identifiables.add(targetCluster);
            }

            if (targetResourcePool != null) {
                identifiables.add(targetResourcePool);
            }

            final Identifiable[] result = new Identifiable[identifiables.size()];
            int i = 0;
            for (final Identifiable identifiable : identifiables) {
                result[i++] = identifiable;
            }

            return result;
        } catch (final Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected Float refineSourceHostTransporterFitnessValueForSourceObject(final Float originalFitnessValue, final Job.TYPE jobType, final JobOptions options,
            final boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return refineHostTransporterFitnessValueForSourceObject(originalFitnessValue, jobType, options, true, isHotAddOnlySupported);
    }

    @Override
    protected Float refineTargetHostTransporterFitnessValueForSourceObject(final Float originalFitnessValue, final Job.TYPE jobType,
            final JobOptions options, final boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return refineHostTransporterFitnessValueForSourceObject(originalFitnessValue, jobType, options, false, isHotAddOnlySupported);
    }

    /**
     * The original value is replaced by the sentinel only when hot-add is supported for this
     * transporter, the options force hot-add and the job type fits the side. E.g. a replication
     * job in HOT_ADD mode gets the sentinel on both sides, a backup job only on the source side, a
     * recovery job only on the target side, and in AUTO mode every value passes through unchanged.
     */
    private Float refineHostTransporterFitnessValueForSourceObject(final Float originalFitnessValue, final Job.TYPE jobType, final JobOptions options,
            final boolean isSource, final boolean isHotAddOnlySupported) throws TransporterSelectionException {
        if (isHotAddOnlySupported && forceHotAdd(options)) {
            final boolean isReplicationJob = jobType == Job.TYPE.REPLICATION;
            final boolean isBackupJob = jobType == Job.TYPE.BACKUP;
            final boolean isRecoveryJob = jobType == Job.TYPE.RECOVERY_VMS;

            final boolean isHotAddSupportedJob = isSource ? isBackupJob || isReplicationJob : isReplicationJob || isRecoveryJob;

            if (isHotAddSupportedJob) {
                return TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE;
            }
        }

        return originalFitnessValue;
    }

    /**
     * True only when the given ESX host sees every target storage of the source object's unskipped
     * disks; a source object that resolves to no target storage gives false, because an empty
     * storage set is never accepted.
     */
    public Boolean canUseHotAddForTarget(final EsxHost transporterEsx, final SourceObject sourceObject) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final Collection<Storage> storages = collectTargetStorages(sourceObject);

                // The primitive result is boxed and cast to the closure's generic return type.
                return (T) ((Boolean) canAccessAllStorages(transporterEsx, storages));
            }
        });
    }

    @Override
    protected Boolean isHotAddOnlySupported(TransporterHost transporterHost, VirtualHost host, SourceObject sourceObject, final boolean isSource)
            throws TransporterSelectionException {
        try {

            transporterHost = gr.reattach(transporterHost);
            host = gr.reattach(host);
            sourceObject = gr.reattach(sourceObject);

            final String biosUuid = VmwareUtils.getPrettyBiosUuid(transporterHost.getRuntimeInfo().getBiosRawUuid());
            boolean supported = false;

            if (biosUuid != null) {
                final VmwareDiscoveryItem di = ((EsxHost) host).getDiscoveryItem();
                // The transporter's VM is searched within the candidate host's discovery item,
                // matched by BIOS UUID together with the transporter's IP addresses.
                final VirtualMachine vm = virtualMachineService.getByBiosUuid(di, biosUuid, transporterHost.getIpAddresses());

                if (vm != null) {
                    final EsxHost transporterEsx = vm.getHost();
                    final EsxHost candidateEsx = (EsxHost) host;

                    final Cluster transporterCluster = vm.getCluster();

                    final Cluster candidateCluster = ((EsxHost) host).getCluster();
                    // Clusters are compared by id and both must be non-null, so two standalone
                    // hosts never match here and fall through to the host comparison.
                    if (transporterCluster != null && candidateCluster != null && transporterCluster.getId().equals(candidateCluster.getId())) {

                        // transporter hosted inside dr-candidate cluster
                        supported = true;
                    } else if (transporterEsx != null && transporterEsx.getId().equals(candidateEsx.getId())) {

                        // transporter hosted on the candidate esx
                        supported = true;
                    } else {
                        // The source side looks at the datastores holding the source disks, the
                        // target side at the storages those disks are mapped to.
                        final Collection<Storage> storages = isSource ? collectSourceStorages(sourceObject) : collectTargetStorages(sourceObject);

                        if (canAccessAllStorages(transporterEsx, storages)) {
                            supported = true;
                        } else {
                            // The source item is fetched only to name it in the info message.
                            final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

                            final String messageCode = isSource ? "vmware.services.transporter.selection.no.hotadd3.source"
                                    : "vmware.services.transporter.selection.no.hotadd3.target";

                            alerter.l7info(messageCode, new Object[] { transporterHost.getName(), sourceItem.getName() });
                        }
                    }
                } else {
                    alerter.l7info("vmware.services.transporter.selection.no.hotadd2", new Object[] { transporterHost.getName(), di.getName() });
                }
            } else {
                alerter.l7info("vmware.services.transporter.selection.no.hotadd1", new Object[] { transporterHost.getName() });
            }

            return supported;
        } catch (final Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * An empty set gives false since there is nothing to prove access to. A datastore must be
     * among the host's datastores, while a datastore cluster passes if the host sees at least one
     * of its members. E.g. storages {DS1, cluster C with DS2, DS3} and a host seeing DS1 and DS3
     * gives true; a host seeing only DS2 and DS3 fails at DS1. The loop stops at the first
     * unreachable storage.
     */
    private boolean canAccessAllStorages(final EsxHost host, final Collection<Storage> storages) throws DatastoreServiceException {
        if (storages.isEmpty()) {
            return false;
        }

        final List<Datastore> hostDatastores = host.getDatastores();

        // Caches member lists by datastore cluster id, so a cluster met more than once is queried
        // only once.
        final Map<Long, List<Datastore>> datastoreClusterDatastoresMap = new HashMap<Long, List<Datastore>>();

        boolean canAccessAllStorages = true;

        for (final Storage storage : storages) {
            if (storage instanceof Datastore) {
                if (!CommonUtils.containsIdentifiable(hostDatastores, (Datastore) storage)) {
                    canAccessAllStorages = false;
                    break;
                }
            } else if (storage instanceof DatastoreCluster) {
                final List<Datastore> datastoreClusterDatastores;
                if (datastoreClusterDatastoresMap.containsKey(storage.getId())) {
                    datastoreClusterDatastores = datastoreClusterDatastoresMap.get(storage.getId());
                } else {
                    datastoreClusterDatastores = datastoreService.getByDatastoreCluster((DatastoreCluster) storage);
                    datastoreClusterDatastoresMap.put(storage.getId(), datastoreClusterDatastores);
                }

                if (!CommonUtils.containsAnyIdentifiable(hostDatastores, datastoreClusterDatastores)) {
                    canAccessAllStorages = false;
                    break;
                }
            } else {
                // Any other storage type, or a null entry, is rejected outright rather than
                // treated as unreachable.
                throw new FeatureNotSupportedException("Unsupported storage: " + (storage == null ? "" : storage.getClass().getSimpleName()));
            }
        }

        return canAccessAllStorages;
    }

    /**
     * Gathers the datastores of the unskipped mappings whose source resolves to a virtual disk,
     * deduplicated by datastore id; e.g. three disks on two datastores give two entries, and disks
     * without a datastore or non-disk mappings add nothing.
     */
    private Collection<Storage> collectSourceStorages(final SourceObject sourceObject) {
        final Map<Long, Storage> sourceStoragesMap = new HashMap<Long, Storage>();

        for (final ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (cm.isSkipped()) {
                continue;
            }

            final Identifiable sourceMapping = InventoryUtils.get(gr, cm.getSourceVid());
            if (sourceMapping instanceof VirtualDisk) {
                final Datastore datastore = ((VirtualDisk) sourceMapping).getDatastore();
                if (datastore != null) {
                    if (!sourceStoragesMap.containsKey(datastore.getId())) {
                        sourceStoragesMap.put(datastore.getId(), datastore);
                    }
                }
            }
        }

        return sourceStoragesMap.values();
    }

    /**
     * Only unskipped virtual-disk mappings count. Storages are deduplicated by vid, so several
     * disks mapped to the same datastore or datastore cluster add a single entry.
     */
    private Collection<Storage> collectTargetStorages(final SourceObject sourceObject) {
        final Map<String, Storage> targetStoragesMap = new HashMap<String, Storage>();

        for (final ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                if (!cm.isSkipped()) {
                    Storage targetStorage = InventoryUtils.get(gr, cm.getTargetVid());
                    // fall back to the source object's target storage when the disk has no own mapping
                    if (targetStorage == null) {
                        targetStorage = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
                    }

                    if (targetStorage != null) {
                        final String vid = InventoryTypeService.toVid((Identifiable) targetStorage);
                        if (!targetStoragesMap.containsKey(vid)) {
                            targetStoragesMap.put(vid, targetStorage);
                        }
                    }
                }
            }
        }

        return targetStoragesMap.values();
    }

    /**
     * Builds the (cluster, host, pool) triplet for a target: an unknown class gives all nulls; a
     * cluster gives the cluster plus a host chosen automatically or from targetObject by the flag;
     * an ESX host gives only the host; a pool gives the pool plus its parent cluster and host, or
     * its parent host; a VM gives its host, that host's cluster and its own pool.
     */
    private Triplet<Cluster, EsxHost, ResourcePool> resolveTargets(final Identifiable targetLuObject, final Identifiable targetObject, final boolean isUseManuallyConfig)
            throws ClusterServiceException, TransporterSelectionException {

        final VmwareConstants.TYPE type = VmwareConstants.TYPE.getByClass(targetLuObject);
        if (type == null) {
            return new ImmutableTriplet<Cluster, EsxHost, ResourcePool>(null, null, null);
        }

        EsxHost targetHost = null;
        Cluster targetCluster = null;
        ResourcePool targetResourcePool = null;

        if (VmwareConstants.TYPE.VMWARE_CLUSTER.equals(type)) {
            targetCluster = (Cluster) targetLuObject;
            if (isUseManuallyConfig) {
                if (targetObject instanceof VirtualMachine) {
                    targetHost = ((VirtualMachine) targetObject).getHost();
                }
            } else {
                targetHost = clusterService.getFirstAvailableEsxHostOrderedByHostname(targetCluster);
            }
        } else if (VmwareConstants.TYPE.VMWARE_ESX.equals(type)) {
            targetHost = (EsxHost) targetLuObject;
        } else if (VmwareConstants.TYPE.VMWARE_RESOURCE_POOL.equals(type)) {
            targetResourcePool = (ResourcePool) targetLuObject;
            final Hierarchical parent = getFirstNonResourcePoolParent(targetResourcePool);
            if (parent instanceof Cluster) {
                targetCluster = (Cluster) parent;
                if (isUseManuallyConfig) {
                    if (targetObject instanceof VirtualMachine) {
                        targetHost = ((VirtualMachine) targetObject).getHost();
                    }
                } else {
                    targetHost = clusterService.getFirstAvailableEsxHostOrderedByHostname(targetCluster);
                }
            } else {
                targetHost = (EsxHost) parent;
            }
        } else if (VmwareConstants.TYPE.VM.equals(type)) {
            if (targetLuObject instanceof VirtualMachine) {
                targetHost = ((VirtualMachine) targetLuObject).getHost();
                targetCluster = gr.reattach(targetHost.getCluster());
                targetResourcePool = gr.reattach(((VirtualMachine) targetLuObject).getResourcePool());
            }
        } else {
            // Reached for a type that VmwareConstants recognises but that none of the branches
            // above handles.
            throw new FeatureNotSupportedException("unknown target type");
        }

        return new ImmutableTriplet<Cluster, EsxHost, ResourcePool>(targetCluster, targetHost, targetResourcePool);
    }

    /**
     * Returns null for a standalone host, which callers read as "no cluster".
     */
    private Cluster getCluster(final EsxHost host) throws TransporterSelectionException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) gr.reattach(gr.reattach(host).getCluster());
                }
            });
        } catch (final Exception e) {
            throw new TransporterSelectionException(e);
        }
    }

    /**
     * Skips any chain of nested pools, e.g. pool B inside pool A inside cluster C resolves to C.
     */
    private Hierarchical getFirstNonResourcePoolParent(final ResourcePool resourcePool) throws TransporterSelectionException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final Hierarchical parent = gr.reattach(resourcePool).getFirstNonResourcePoolParent();
                    return (T) gr.reattach((Identifiable) parent);
                }
            });
        } catch (final Exception e) {
            throw new TransporterSelectionException(e);
        }
    }

    /**
     * Each source object is tried on the source side and then on the target side, and the first
     * success returns (true, sentinel). Any exception is logged and ends the whole loop with
     * (false, 0.0f), even if later source objects could have qualified.
     */
    @Override
    protected Pair<Boolean, Float> canUseHotAddForAtLeastOneSourceObject(final TransporterHost th, final VirtualHost host, final List<? extends SourceObject> sourceObjects) {
        try {
            for (final SourceObject sourceObject : sourceObjects) {
                final boolean isHotAddOnlySupported = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        Boolean isHotAddOnlySupported = isHotAddOnlySupported(th, host, sourceObject, true);
                        if (!isHotAddOnlySupported) {
                            isHotAddOnlySupported = isHotAddOnlySupported(th, host, sourceObject, false);
                        }

                        return (T) isHotAddOnlySupported;
                    }
                });

                if (isHotAddOnlySupported) {
                    return new ImmutablePair<Boolean, Float>(true, TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE);
                }
            }
        } catch (final Exception e1) {
            alerter.error(e1);
        }

        return new ImmutablePair<Boolean, Float>(false, 0.0f);
    }

    /**
     * Only HOT_ADD mode forces hot-add, so the fitness refinement above applies only in that mode.
     */
    @Override
    protected boolean forceHotAdd(final JobOptions options) {
        return options.getTransporterMode() == JobOptions.TRANSPORTER_MODE.HOT_ADD;
    }

    /**
     * Only AUTO mode allows hot-add here; HOT_ADD mode answers false from this method and true
     * from forceHotAdd.
     */
    @Override
    protected boolean allowHotAdd(final JobOptions options) {
        return options.getTransporterMode() == JobOptions.TRANSPORTER_MODE.AUTO;
    }

    /**
     * True only for a TransporterHost whose isFromDeployment flag is set; every other item gives
     * false.
     */
    @Override
    protected boolean isFixedProxyTransporter(final Identifiable sourceItem) {
        boolean result = false;

        if (sourceItem instanceof TransporterHost) {
            result = ((TransporterHost) sourceItem).isFromDeployment();
        }

        return result;
    }
}
