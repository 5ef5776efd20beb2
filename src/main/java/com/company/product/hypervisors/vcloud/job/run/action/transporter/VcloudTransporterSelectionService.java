/*
 * Chooses and locks transporters for vCloud jobs and supplies the vCloud-specific hooks that the
 * inherited transporter selection logic calls: source and target hosts, their parent virtual
 * datacenters, and the objects to match transporters against. Hot-add support is judged by
 * matching the transporter's BIOS UUID to a VMware virtual machine. That machine's cluster, ESX
 * host or datastore access is then compared with the ESX host behind the vCloud host and the
 * disks' storages. When the job options force hot-add and the job type allows it on that side, a
 * transporter's fitness value is replaced by a fixed constant.
 */
package com.company.product.hypervisors.vcloud.job.run.action.transporter;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.HostService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.events.NoVmwareTransportersAvailableAlarm;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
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
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VcloudTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private HostService hostService;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private VirtualDatacenterService virtualDatacenterService;

    /**
     * Fixed fitness given to a transporter when hot-add applies. It replaces the incoming value in
     * refineHostTransporterFitnessValueForSourceObject and is returned as the second element by
     * canUseHotAddForAtLeastOneSourceObject.
     */
    private static final float TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE = -999f;

    /**
     * Locks one transporter for a vApp run instead of ranking candidates. detectFixedTransporters
     * is called with null as its second argument and with the given target storage vid. Whichever
     * transporter it reports is then locked together with the proxy transporter from the job
     * options. A failed detection, or any throwable (which is also logged), yields a failed
     * response. On success the response carries an empty map.
     */
    public SelectAndLockTransportersResponse selectAndLockTransportersForVapp(RunJobObjectActionRequest request, String targetStorageVid) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();

            final Job job = jobRunContext.getJob();
            final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            final Job.TYPE jobType = job.getType();
            final JobOptions options = gr.reattach(job.getJobOptions());
            final EventConstants.ACTIVITY activity = request.getParentContext().getCurrentAction().getActivityType();
            final CommonConstants.HvType hvType = job.getHvType();
            final TransporterHost proxyTransporterHost = jobService.getProxyTransporter(options);

            DetectFixedTransportersResponse detectResponse = detectFixedTransporters(job, null, jobType, hvType, activity, sourceObject, targetStorageVid);
            if (detectResponse.isFailed()) {
                return SelectAndLockTransportersResponse.fail(false);
            }

            // The target transporter is preferred, and the source transporter is taken only when
            // detection reports no target one. The chosen host is then passed for both the source
            // and the target roles below.
            TransporterHost tTransporterHost = detectResponse.gettTransporterHost();

            if (tTransporterHost == null)
                tTransporterHost = detectResponse.getsTransporterHost();

            List<LockContainer> lockContainers = lockTransporters(tTransporterHost, tTransporterHost, proxyTransporterHost, job);
            return SelectAndLockTransportersResponse.success(tTransporterHost, tTransporterHost, new HashMap<>(), lockContainers);
        } catch (Throwable t) {
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(false);
        }
    }

    @Override
    protected void createNoTransporterAvailableAlarm(Job job, SiteRecoveryAction siteRecoveryAction, TransporterDetectionResponse response) {
        final AbstractJobEvent alarm;

        // An empty verdict list raises the VMware-specific alarm with no details; otherwise the
        // alarm carries the verdicts from the response.
        if (response.getTransporterVerdicts().isEmpty()) {
            alarm = new NoVmwareTransportersAvailableAlarm(job, siteRecoveryAction);
        } else {
            alarm = new NoTransportersAvailableAlarm(job, siteRecoveryAction, response.getTransporterVerdicts());
        }
        alarm(alarm);
    }

    /**
     * For a vCloud Host, the parents are all virtual datacenters registered under the same virtual
     * center. A host with none, or any other host type, yields an empty array, and lookup errors
     * are wrapped.
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        try {
            if (host instanceof Host) {
                List<VirtualDatacenter> vdcs = virtualDatacenterService.getByVirtualCenter(((Host) host).getVirtualCenter());
                if (vdcs != null && vdcs.size() > 0)
                    return vdcs.toArray(new Identifiable[0]);
                return new Identifiable[0];
            } else
                return new Identifiable[0];
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Always returns null, so no proxy transporter is ever resolved from a vCloud host through
     * this hook.
     */
    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    /**
     * Only a virtual machine has a source host here; any other source object gives null.
     */
    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
    }

    /**
     * A Host target is used directly. A virtual datacenter maps to the first host found under its
     * virtual center, so with several hosts the pick follows the order the service returns. With
     * no hosts, or for any other type, the result is null.
     */
    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            VirtualHost host = null;

            if (targetLuObject instanceof Host)
                host = (Host) targetLuObject;
            else if (targetLuObject instanceof VirtualDatacenter) {
                List<Host> hosts = hostService.getByVirtualCenter(((VirtualDatacenter) targetLuObject).getVirtualCenter());
                if (hosts != null && hosts.size() > 0)
                    host = hosts.get(0);
            }
            return host;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * A virtual machine is matched against its single host, which must be a vCloud Host; otherwise
     * the cast fails and the error is wrapped. Any other object gives an empty array.
     */
    @Override
    protected Identifiable[] getSourceLuObjects(final Identifiable sourceObject) throws TransporterSelectionException {
        try {
            if (sourceObject instanceof VirtualMachine) {
                Host esxHost = (Host) getHost((VirtualMachine) sourceObject);
                return new Identifiable[]{esxHost};
            }
            return new Identifiable[0];
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * A null target, or one whose class maps to no vCloud type, gives an empty array. A host or
     * virtual datacenter becomes the only element. Any other known type raises
     * FeatureNotSupportedException, which is wrapped in TransporterSelectionException.
     */
    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            if (targetLuObject == null) {
                return new Identifiable[0];
            }
            Identifiable targetHost = resolveTargets(targetLuObject);
            if (targetHost == null) {
                return new Identifiable[0];
            }
            return new Identifiable[]{targetHost};
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Source side of the shared refinement: only backup and replication jobs qualify for the
     * hot-add value.
     */
    @Override
    protected Float refineSourceHostTransporterFitnessValueForSourceObject(Float originalFitnessValue, Job.TYPE jobType, JobOptions options, boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return refineHostTransporterFitnessValueForSourceObject(originalFitnessValue, jobType, options, true, isHotAddOnlySupported);
    }

    /**
     * Target side of the shared refinement: only replication and recovery jobs qualify for the
     * hot-add value.
     */
    @Override
    protected Float refineTargetHostTransporterFitnessValueForSourceObject(Float originalFitnessValue, Job.TYPE jobType, JobOptions options, boolean isHotAddOnlySupported) throws TransporterSelectionException {
        return refineHostTransporterFitnessValueForSourceObject(originalFitnessValue, jobType, options, false, isHotAddOnlySupported);
    }

    /**
     * Returns the constant only when hot-add is supported, the options select HOT_ADD mode and the
     * job type qualifies for this side; otherwise the original value passes through. Example: a
     * RECOVERY_VMS job in HOT_ADD mode gets -999 on the target side but keeps, say, 5.0 on the
     * source side. In AUTO mode both sides keep 5.0.
     */
    private Float refineHostTransporterFitnessValueForSourceObject(Float originalFitnessValue, Job.TYPE jobType, JobOptions options, boolean isSource, boolean isHotAddOnlySupported) {
        if (isHotAddOnlySupported && forceHotAdd(options)) {
            final boolean isReplicationJob = jobType == Job.TYPE.REPLICATION;
            final boolean isBackupJob = jobType == Job.TYPE.BACKUP;
            final boolean isRecoveryJob = jobType == Job.TYPE.RECOVERY_VMS;

            boolean isHotAddSupportedJob = isSource ? (isBackupJob || isReplicationJob) : (isReplicationJob || isRecoveryJob);

            if (isHotAddSupportedJob) {
                return TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE;
            }
        }
        return originalFitnessValue;
    }

    /**
     * Decides hot-add for one side by finding the VMware VM behind the transporter and comparing
     * where it runs with the ESX host whose MOR id equals the vCloud host's. The tests run in
     * order: same cluster, then same ESX host, then whether the transporter's ESX host sees every
     * storage used on this side. Each failing path logs an info message naming the transporter.
     * Any throwable, including a failed cast of the vCloud host to Host, is rethrown wrapped.
     */
    @Override
    protected Boolean isHotAddOnlySupported(TransporterHost transporterHost, VirtualHost vCloudHost, SourceObject sourceObject, boolean isSource) throws TransporterSelectionException {
        boolean supported = false;
        try {
            transporterHost = gr.reattach(transporterHost);
            vCloudHost = gr.reattach(vCloudHost);
            sourceObject = gr.reattach(sourceObject);

            final String biosUuid = VcloudUtils.getPrettyBiosUuid(transporterHost.getRuntimeInfo().getBiosRawUuid());
            if (biosUuid != null) {
                final VcloudDiscoveryItem di = ((Host) vCloudHost).getDiscoveryItem();
                final com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm =
                        virtualMachineService.getVmwareVmByBiosUuid(biosUuid, transporterHost.getIpAddresses());

                if (vm != null) {
                    final List<EsxHost> esxHosts = esxHostService.getByDatacenter(vm.getDatacenter());

                    EsxHost candidateEsx = null;
                    if (esxHosts != null && esxHosts.size() > 0) {
                        // The loop does not stop at the first match, so the last ESX host with the
                        // same MOR id wins. With no match, candidateEsx stays null and the cluster
                        // and host tests below cannot pass.
                        for (EsxHost host : esxHosts) {
                            if (host.getMorId().equals(((Host) vCloudHost).getMorId())) {
                                candidateEsx = host;
                            }
                        }
                    }

                    EsxHost transporterEsx = vm.getHost();
                    Cluster transporterCluster = vm.getCluster();
                    Cluster candidateCluster = (candidateEsx != null) ? candidateEsx.getCluster() : null;

                    // Clusters and hosts are compared by id. A missing cluster or host on either
                    // side skips that test rather than failing the whole check.
                    if (transporterCluster != null && candidateCluster != null && transporterCluster.getId().equals(candidateCluster.getId())) {
                        supported = true;
                    } else if (transporterEsx != null && candidateEsx != null && transporterEsx.getId().equals(candidateEsx.getId())) {
                        supported = true;
                    } else {
                        // The source side checks the datastores holding the disks; the target side
                        // checks the storages the disks are mapped to.
                        Collection<Storage> storages = isSource ? collectSourceStorages(sourceObject) : collectTargetStorages(sourceObject);

                        if (canAccessAllStorages(transporterEsx, storages)) {
                            supported = true;
                        } else {
                            // The log message names the source item looked up by the source
                            // object's vid, alongside the transporter name.
                            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                            alerter.l7info(isSource ? "vcloud.services.transporter.selection.no.hotadd3.source" :
                                            "vcloud.services.transporter.selection.no.hotadd3.target",
                                    transporterHost.getName(), sourceItem.getName());
                        }
                    }
                } else {
                    alerter.l7info("vcloud.services.transporter.selection.no.hotadd2", transporterHost.getName(), di.getName());
                }
            } else {
                alerter.l7info("vcloud.services.transporter.selection.no.hotadd1", transporterHost.getName());
            }
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
        return supported;
    }

    /**
     * No ESX host, or an empty storage list, counts as no access. Each vCloud Datastore must match
     * one of the host's datastores by MOR id. A VdcStorageProfile ends the scan with false. Any
     * other type, or a null entry, throws FeatureNotSupportedException.
     */
    private boolean canAccessAllStorages(EsxHost host, Collection<Storage> storages) {
        if (host == null || storages.isEmpty())
            return false;

        final List<Datastore> hostDatastores = host.getDatastores();

        boolean canAccessAllStorages = true;

        for (Storage storage : storages) {
            if (!(storage instanceof com.company.product.hypervisors.vcloud.discovery.core.model.Datastore)) {
                if (!(storage instanceof VdcStorageProfile)) {
                    throw new FeatureNotSupportedException("Unsupported storage: " + (storage == null ? "" : storage.getClass().getSimpleName()));
                }
                canAccessAllStorages = false;
                break;
            }
            if (!checkVmwareHostContainsDatastore(hostDatastores, (com.company.product.hypervisors.vcloud.discovery.core.model.Datastore) storage)) {
                canAccessAllStorages = false;
                break;
            }
        }
        return canAccessAllStorages;
    }

    /**
     * Gathers the distinct datastores of non-skipped virtual disk components, keyed by datastore
     * id so that two disks on one datastore count once. Disks without a datastore are left out,
     * and the returned values view has no defined order.
     */
    private Collection<Storage> collectSourceStorages(SourceObject sourceObject) {
        Map<Long, Storage> sourceStoragesMap = new HashMap<>();

        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                VirtualDisk virtualDisk = (VirtualDisk) InventoryUtils.getExisting(gr, cm.getSourceVid());
                final com.company.product.hypervisors.vcloud.discovery.core.model.Datastore datastore = virtualDisk.getDatastore();
                if (datastore != null && !sourceStoragesMap.containsKey(datastore.getId())) {
                    sourceStoragesMap.put(datastore.getId(), datastore);
                }
            }
        }

        return sourceStoragesMap.values();
    }

    /**
     * Applies the same component filter as the source side. Each component's target vid is looked
     * up, and results are deduplicated by the found storage's own vid. Target vids that resolve to
     * nothing are dropped.
     */
    private Collection<Storage> collectTargetStorages(SourceObject sourceObject) {
        Map<String, Storage> targetStoragesMap = new HashMap<>();

        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                Storage targetStorage = InventoryUtils.get(gr, cm.getTargetVid());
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
     * Returns null when the object's class has no vCloud type. A host or virtual datacenter passes
     * through unchanged, and any other type throws FeatureNotSupportedException.
     */
    private Identifiable resolveTargets(Identifiable targetLuObject) {
        final VcloudConstants.TYPE type = VcloudConstants.TYPE.getByClass(targetLuObject);

        if (type == null) {
            return null;
        }

        Identifiable targetHost = null;
        if (VcloudConstants.TYPE.VCLOUD_HOST.equals(type) || VcloudConstants.TYPE.VCLOUD_VDC.equals(type)) {
            targetHost = targetLuObject;
        } else {
            throw new FeatureNotSupportedException("unknown target type");
        }
        return targetHost;
    }

    /**
     * Stops at the first source object for which hot-add works on either side and returns true
     * with the hot-add fitness value. An empty list, no match, or an exception (which is logged)
     * gives false with 0.
     */
    @Override
    protected Pair<Boolean, Float> canUseHotAddForAtLeastOneSourceObject(final TransporterHost th, final VirtualHost host, List<? extends SourceObject> sourceObjects) {
        try {
            for (final SourceObject sourceObject : sourceObjects) {
                // hot add counts as available if it works on either the source or the target side
                boolean isHotAddOnlySupported = (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        Boolean isHotAddOnlySupported = VcloudTransporterSelectionService.this.isHotAddOnlySupported(th, host, sourceObject, true);
                        if (!isHotAddOnlySupported) {
                            isHotAddOnlySupported = VcloudTransporterSelectionService.this.isHotAddOnlySupported(th, host, sourceObject, false);
                        }
                        return (T) isHotAddOnlySupported;
                    }
                });
                // A single supporting source object is enough; the remaining objects are not
                // checked.
                if (isHotAddOnlySupported) {
                    return new ImmutablePair<>(true, TRANSPORTER_SUPPORTS_HOT_ADD_FITNESS_VALUE);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        return new ImmutablePair<>(false, 0f);
    }

    /**
     * True only in HOT_ADD mode. AUTO mode is reported by allowHotAdd instead, so the two can
     * never both be true for the same options.
     */
    @Override
    protected boolean forceHotAdd(JobOptions options) {
        return options.getTransporterMode() == JobOptions.TRANSPORTER_MODE.HOT_ADD;
    }

    @Override
    protected boolean allowHotAdd(JobOptions options) {
        return options.getTransporterMode() == JobOptions.TRANSPORTER_MODE.AUTO;
    }

    /**
     * Linear search by MOR id; an empty host datastore list gives false.
     */
    private boolean checkVmwareHostContainsDatastore(List<Datastore> hostDatastores, com.company.product.hypervisors.vcloud.discovery.core.model.Datastore datastore) {
        for (Datastore ds : hostDatastores) {
            if (ds.getMorId().equals(datastore.getMorId()))
                return true;
        }
        return false;
    }

}
