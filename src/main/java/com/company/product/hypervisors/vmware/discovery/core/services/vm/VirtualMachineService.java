/*
 * Discovers VMware virtual machines into stored inventory records and runs lifecycle actions
 * (power, destroy, register, snapshot) against the live hosts. discover() reads one live vSphere
 * VM, builds its identity, and takes an exclusive lock. It then resolves folder, resource pool,
 * host and datastore, either from maps prepared in the DiscoveryContext or, in merge mode, from
 * stored records. Disk and NIC work goes to the device services, support flags are computed, the
 * record is saved, and snapshots are handed to SnapshotService. Action methods open a
 * ServiceInstance per call and log it out in finally, and free ESX hosts go through the plugin's
 * EsxManagementService instead of vSphere tasks. Query methods pass flat name/value criteria
 * arrays to the GenericResolver and wrap failures in service exceptions.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmResponse;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectServiceIntegration;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.identification.VmwareIdentificationService;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.call.RegisterVmRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.call.RevertFromSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.call.UpdateVmDevicesResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.call.UpdateVmDisksResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualDiskServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceCommunicationException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualNicServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.call.DiscoverSnapshotRequest;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.RemoveVirtualMachineInMasterRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.nakivo.nbr.controller.vmware.execution.VmwareActionException;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskUnit;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.VirtualMachineGuestSummary;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineStorageInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.VirtualNVDIMM;
import com.vmware.vim25.VirtualNVDIMMController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.net.InetAddress;
import java.rmi.RemoteException;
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
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean registered under an explicit name. It holds no per-VM state in fields; the only
 * shared mutable state it touches is the log prefix on the injected alerter, which discover()
 * sets, replaces and resets around each call.
 */
@Service("VmwareVirtualMachineService")
public class VirtualMachineService {

    /**
     * Main logger for discovery and actions. discover() installs a per-discovery-item prefix on it
     * and clears the prefix in its finally block, so messages logged from helpers during
     * discover() carry that prefix.
     */
    @Autowired @Qualifier("AlerterDiscovery") private Alerter alerter;
    /**
     * Used only by getEsxManagementService(), where it is paired with the main alerter to build
     * the plugin's log service.
     */
    @Autowired @Qualifier("AlerterDump") private Alerter alerterDump;
    @Autowired private DatastoreService datastoreService;
    @Autowired private SnapshotService snapshotService;
    @Autowired private VirtualDiskService virtualDiskService;
    @Autowired private VirtualNicService virtualNicService;
    @Autowired private LockService lockService;
    @Autowired private PluginService pluginService;
    /**
     * GenericResolver handles every persistence step here: it reattaches detached entities, saves,
     * removes, counts, and runs attribute queries built from alternating name/value arguments.
     */
    @Autowired private GenericResolver gr;
    @Autowired VirtualCenterService virtualCenterService;
    @Autowired private VmwareIdentificationService identificationService;
    @Autowired private ResourcePoolService resourcePoolService;
    @Autowired private FolderService folderService;
    @Autowired private EsxHostService esxHostService;
    @Autowired private DatacenterService datacenterService;
    @Autowired private ClusterService clusterService;
    @Autowired private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired private VolatileObjectService volatileObjectService;
    @Autowired private TagService tagService;
    @Autowired private TenantInventoryDiscoverService tenantInventoryDiscoverService;
    @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;
    /**
     * DAO used only by the two delegating methods at the end of the class, countVmTypes() and
     * getVmMastertenantVids().
     */
    @Autowired private VirtualMachineDao virtualMachineDao;

    @Autowired protected TaskExecutorService taskExecutorService;
    @Autowired @Qualifier("SettingsService") private SettingsService settingsService;

    /**
     * Owner recorded on every lock this class requests, both the entity lock and the string-keyed
     * lock in discover() and the lock in discoverSavepoints().
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("VMware VirtualMachine service");
    /**
     * Guest id value that discover() treats as uninformative. When the live guest reports it, the
     * guest id stored in the VM configuration is used instead.
     */
    private static final String OTHER_GUEST = "otherGuest";
    /**
     * Substring searched for in extraConfig option keys by isVClsVm(); a matching key whose value
     * parses as true marks the VM as such.
     */
    private static final String HDCS_AGENT = "HDCS.agent";

    /**
     * Any Throwable rolls the transaction back. The result is null when the VM cannot be
     * identified or a brand-new VM lacks required data. An existing record is returned, marked
     * inaccessible, when config, host or config location is missing. When the lock is refused, the
     * record is returned untouched, which is null for a VM not yet stored.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine discover(DiscoveryRequest request)
            throws VirtualMachineServiceException, VirtualMachineServiceCommunicationException {

        // Stays null on the early returns that happen before a lock is requested; the finally
        // block still passes it to unlockService.unlock.
        LockResult lock = null;

        try {

            DiscoveryContext context = request.getContext();
            com.vmware.vim25.mo.VirtualMachine vmwareVirtualMachine = request.getTarget();

            // When the live summary or its config is absent, gatherIdentityInfo yields an identity
            // holding only name and MOR value, so the null checks below stop discovery for such
            // VMs.
            VmIdentityInfo identity = gatherIdentityInfo(vmwareVirtualMachine);
            String name = identity.getName();
            DateTime discoveryTimestamp = context.getTimestamp();
            // Localized placeholder substituted into log arguments wherever an optional value such
            // as guest info, pool, cluster or host MOR is null.
            String NA = Lang.get("common.na");

            // The prefix starts with the discovery item only. It is replaced once the VM record is
            // known and cleared in finally, so later log lines name the VM.
            alerter.setLogPrefix(Options.prefixedBy(context.getDi()));

            VirtualMachineRuntimeInfo runtime = vmwareVirtualMachine.getRuntime();
            // Runtime and its host reference can each be null. hostMorId then stays null, and host
            // resolution below is skipped.
            ManagedObjectReference hostMor = runtime == null ? null : runtime.getHost();
            String hostMorId = hostMor == null ? null : hostMor.getVal();
            // Merge mode looks up related folders, pools, hosts and datastores in stored data. A
            // full discovery run reads them from maps the context has already filled, keyed by MOR
            // value.
            boolean isMerging = context instanceof MergeVmDiscoveryContext;

            // Without a name the VM cannot be matched. The partial-identity helper tries to flag
            // an earlier record with the same MOR value as inaccessible, and nothing new is
            // created.
            if (name == null) {
                alerter.l7warn("vmware.services.discovery.vm.no.name", new Object[] {identity.getMorId()});
                markInaccessibleWithPartialIdentity(identity.getMorId(), context.getDi(), discoveryTimestamp);
                return null;
            }

            alerter.l7info("vmware.services.discovery.found.vm", new Object[] {name, identity.toString()});

            VirtualMachineSummary summary = vmwareVirtualMachine.getSummary();
            if (summary == null) {
                alerter.l7warn("vmware.services.discovery.vm.no.summary", new Object[] {name});
                markInaccessibleWithPartialIdentity(identity.getMorId(), context.getDi(), discoveryTimestamp);
                return null;
            }

            VirtualMachineGuestSummary guestInfo = summary.getGuest();
            alerter.l7info("vmware.services.discovery.vm.guest.info",
                    guestInfo == null ? NA : ReflectionToStringBuilder.toString(guestInfo, ToStringRecursiveStyle.getInstance()));

            VirtualMachineConfigSummary configSummary = summary.getConfig();
            if (configSummary == null) {
                alerter.l7warn("vmware.services.discovery.vm.no.summary.config", new Object[] {name});
                markInaccessibleWithPartialIdentity(identity.getMorId(), context.getDi(), discoveryTimestamp);
                return null;
            }

            // Both the hardware UUID and the instance UUID feed identification. Missing either
            // ends discovery, and at most one earlier record with the same MOR value is flagged
            // inaccessible.
            if (identity.getHwUuid() == null) {
                alerter.l7warn("vmware.services.discovery.vm.no.uuid", new Object[] {name, identity.getInstanceUuid()});
                markInaccessibleWithPartialIdentity(identity.getMorId(), context.getDi(), discoveryTimestamp);
                return null;
            }

            if (identity.getInstanceUuid() == null) {
                alerter.l7warn("vmware.services.discovery.vm.no.instanceuuid", new Object[] {name, identity.getHwUuid()});
                markInaccessibleWithPartialIdentity(identity.getMorId(), context.getDi(), discoveryTimestamp);
                return null;
            }

            // VMs that the hypervisor discovery service reports as temporary, matched by name and
            // MOR value, are skipped entirely. No record is created, updated or flagged.
            if (hypervisorDiscoveryService.isUsedAsTemporaryVm(CommonConstants.HvType.VMWARE, vmwareVirtualMachine.getName(),
                    vmwareVirtualMachine.getMOR().getVal())) {
                alerter.l7info("vmware.services.discovery.skip.storage.snapshot.vm", new Object[]{vmwareVirtualMachine.getName()});
                return null;
            }

            // Looks up the stored record for this identity within the discovery item; null means
            // the VM is seen for the first time.
            VirtualMachine vm = identificationService.findLocalVm(identity, context.getDi());
            boolean isTemplate = configSummary.isTemplate();
            boolean isTemplatePrevious = false;

            // A known VM is locked by its entity. A new VM has no id yet, so it is locked by a
            // string built from its identity and discovery item, which makes two concurrent
            // discoveries of the same new VM contend for the same key.
            if (vm != null) {                                  // vm exists, ALREADY DISCOVERED
                lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true,
                                        LockingConstants.LOCK_REASON.DISCOVER));
            } else {                                            // new vm, we don't have the id
                String lockTarget = getLockIdentifier(identity, context.getDi());
                LockRequest lockRequest = LockRequest.exclusive(lockTarget, DEFAULT_LOCK_OWNER,
                                                                LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
            }

            // A refused lock means another activity holds the VM. Its blocking activity is logged
            // and the record is returned unchanged, without any update.
            if (lock.notGranted()) {
                alerter.l7warn("vmware.services.discovery.vm.cannot.lock",
                               new Object[] {name, LockUtils.getBlockingActivity(lock, gr)});
                return vm;
            }

            // A new record starts as not a replica and without snapshots. Its previous-template
            // flag equals the current one, so no template/VM transition is recorded on first
            // discovery. For an existing record the previous flag keeps the stored value; for
            // example stored false and live true records a VM-to-template change.
            if (vm == null) {
                vm = new VirtualMachine();
                vm.setIsReplica(false);
                vm.setHasSnapshot(false);
                isTemplatePrevious = isTemplate;
            } else {
                isTemplatePrevious = vm.isVmTemplate();
            }

            // getHwVersion throws when the version string cannot be parsed. That aborts discovery
            // through the outer catch and rolls back the transaction.
            vm.setName(name)
              .setUuid(configSummary.getUuid())
              .setMorId(identity.getMorId())
              .setCoreCount(configSummary.getNumCpu())
              .setMemorySize((long) configSummary.getMemorySizeMB())
              .setAnnotation(configSummary.getAnnotation())
              .setHwVersion(getHwVersion(identity))
              .setVmTemplatePrevious(isTemplatePrevious)
              .setVmTemplate(isTemplate);

            // From here on log lines carry both the discovery item and this VM.
            alerter.replaceLogPrefix(Options.prefixedBy(context.getDi(), vm));

            // Without full config, an existing record is flagged inaccessible and returned. A new
            // VM is not persisted, because the record built above is never saved on this path.
            VirtualMachineConfigInfo config = vmwareVirtualMachine.getConfig();
            if (config == null) {
                alerter.l7warn("vmware.services.discovery.vm.no.config", new Object[] {name});
                if (vm.getId() != null) {
                    markInaccessible(vm, discoveryTimestamp);
                    return vm;
                } else {
                    return null;
                }
            }

            // folder
            Folder folder = null;
            // Only a parent that is a vSphere Folder with a MOR counts. Any other parent leaves
            // folder null, which clears a previously stored folder on the record.
            ManagedEntity parent = vmwareVirtualMachine.getParent();
            if (parent instanceof com.vmware.vim25.mo.Folder && parent.getMOR() != null) {
                String folderMorId = parent.getMOR().getVal();
                folder = isMerging ? folderService.getByUuidAndVirtualCenter(folderMorId, context.getVirtualCenter())
                                   : gr.reattach(context.getFolders().get(folderMorId));
            }
            vm.setFolder(folder);

            // resource pool
            ResourcePool resourcePool = null;
            // Resolved from the pool's MOR value. In merge mode the lookup is scoped to the
            // context's datacenter; otherwise the entry comes from the context map and is
            // reattached to the current session.
            com.vmware.vim25.mo.ResourcePool rpool = vmwareVirtualMachine.getResourcePool();
            if (rpool != null && rpool.getMOR() != null) {
                String poolMorId = rpool.getMOR().getVal();
                resourcePool = isMerging ? resourcePoolService.getByUuidAndDatacenter(poolMorId, context.getDatacenter())
                                         : gr.reattach(context.getResourcePools().get(poolMorId));
            }
            vm.setResourcePool(resourcePool);
            alerter.l7info("vmware.services.discovery.vm.pool", resourcePool == null ? NA : resourcePool.getName());

            // host and cluster
            EsxHost esxHost = null;
            // Filled only in merge mode, and only for the log message emitted when no host
            // matches. It lists every stored host scanned, including hosts of other discovery
            // items.
            List<String> checkedHostMorIds = new ArrayList<>();
            if (hostMor != null) {
                if (isMerging) {
                    // Merge mode scans all stored hosts. A candidate matches when it belongs to
                    // this discovery item and has the same MOR value, and the first match ends the
                    // scan.
                    Collection<EsxHost> allHostList = gr.getAll(EsxHost.class);
                    for (EsxHost candidate : allHostList) {
                        checkedHostMorIds.add(candidate.getMorId());
                        if (!candidate.isSameDiscoveryItem(context.getDi())) {
                            continue;
                        }
                        // hostMorId is non-null here because hostMor was non-null when it was
                        // derived.
                        if (hostMorId.equals(candidate.getMorId())) {
                            esxHost = candidate;
                            break;
                        }
                    }
                } else {
                    esxHost = gr.reattach(context.getEsxHosts().get(hostMorId));
                }
            }

            // A host is mandatory because cluster, datacenter and device discovery all derive from
            // it. If none is found, an existing record is flagged inaccessible and a new one is
            // dropped.
            if (esxHost == null) {
                alerter.l7info("vmware.services.discovery.vm.host.mor",
                               hostMorId == null ? NA : hostMorId,
                               context.getDi() == null ? NA : context.getDi().getId(),
                               context.getDatacenter() == null ? NA : context.getDatacenter().getId(),
                               String.join(",", checkedHostMorIds));
                if (vm.getId() != null) {
                    alerter.l7warn("vmware.services.discovery.vm.no.host1", new Object[] {name});
                    markInaccessible(vm, context.getTimestamp());
                    return vm;
                } else {
                    alerter.l7warn("vmware.services.discovery.vm.no.host2", new Object[] {name});
                    return null;
                }
            }

            // The cluster is taken from the resolved host, not from the live VM, and may be null
            // for a standalone host.
            Cluster cluster = gr.reattach(esxHost.getCluster());
            vm.setHost(esxHost)
              .setCluster(cluster);
            alerter.l7info("vmware.services.discovery.vm.host", esxHost.getName(), cluster == null ? NA : cluster.getName());

            // virtual machine size
            VirtualMachineStorageInfo storageInfo = vmwareVirtualMachine.getStorage();
            // Size starts as the sum of committed bytes over all datastores; for example 10 GiB on
            // one datastore plus 5 GiB on another gives 15 GiB. A missing per-datastore usage
            // array leaves 0 and logs a warning.
            Long size = 0l;
            if (storageInfo != null && storageInfo.getPerDatastoreUsage() != null) {
                for (VirtualMachineUsageOnDatastore usageInfo : storageInfo.getPerDatastoreUsage()) {
                    size += usageInfo.getCommitted();
                }
            } else {
                alerter.l7warn("vmware.services.discovery.vm.no.storage.info");
            }

            // get vm disks capacity allocated by VmWare
            for (VirtualDisk vd : vm.getVirtualDisks()) {
                if (vd.isRaw()) {
                    size += vd.getAllocatedWithSnapshotsInKb() * 1024L;
                }
            }

            // Copies the freshly gathered identity onto the record so later identification matches
            // the current UUIDs, path and MACs.
            vm.updateIdentityInfo(identity);
            // Flags are reset to 0 and the updated timestamp is set to the run's timestamp.
            // markInaccessibleWithPartialIdentity later compares this timestamp to tell records
            // already refreshed in this run.
            vm.setPowerState(VmwareUtils.convertPowerState(runtime == null ? null : runtime.getPowerState()))
              .setSize(size)
              .setVmTemplatePrevious(isTemplatePrevious)
              .setVmTemplate(configSummary.isTemplate())
              .setCbtEnabled(VmwareUtils.isCbtEnabled(vmwareVirtualMachine))
              .setFlags((long) 0)
              .setUpdated(context.getTimestamp());

            // A gray overall status from vSphere marks the record inaccessible; every other status
            // maps to normal.
            vm.setCondition(ManagedEntityStatus.gray.equals(vmwareVirtualMachine.getOverallStatus())
                    ? Hierarchical.CONDITION.INACCESSIBLE
                    : Hierarchical.CONDITION.NORMAL);

            // The instance UUID and added timestamp are written only on first insert, so an
            // existing record keeps its original values.
            if (vm.getId() == null) {
                vm.setInstanceUuid(configSummary.getInstanceUuid());
                vm.setAdded(context.getTimestamp());
            }

            // VIRTUAL DEVICES
            Datacenter dc = esxHost.getDatacenter();
            // Must run after the host is set, because disk discovery reads the host's identity
            // version. Its response drives the support evaluation that follows.
            UpdateVmDevicesResponse discoverDevicesResponse = discoverVirtualDevices(vm, vmwareVirtualMachine, dc, context, isMerging);

            // is supported
            updateSupportedState(esxHost, vm, discoverDevicesResponse);

            // The snapshot flag is true only when the live VM exposes a snapshot tree with a root
            // list.
            if (null != vmwareVirtualMachine.getSnapshot() && null != vmwareVirtualMachine.getSnapshot().getRootSnapshotList()) {
                vm.setHasSnapshot(true);
            } else {
                vm.setHasSnapshot(false);
            }

            // A config location that cannot be resolved to a known datastore is treated like
            // missing config: an existing record is flagged inaccessible and returned, and a new
            // one is discarded unsaved.
            Datastore configLocation = detectConfigFileLocation(config, configSummary, context, dc);
            if (configLocation == null) {
                alerter.l7warn("vmware.services.discovery.vm.no.config.file.location");
                if (vm.getId() != null) {
                    markInaccessible(vm, context.getTimestamp());
                    return vm;
                } else {
                    return null;
                }
            }
            vm.setConfigLocation(configLocation);

            // Only the primary guest IP is taken, so the list holds at most one address. An empty
            // or null IP gives an empty list, which may trigger the DNS lookup task after saving.
            String ipAddress = vmwareVirtualMachine.getGuest().getIpAddress();
            vm.setIpAddresses(StringUtils.isEmpty(ipAddress)
                    ? Collections.emptyList()
                    : Collections.singletonList(ipAddress));
            alerter.l7info("vmware.services.discovery.vm.ip.address", String.valueOf(ipAddress));

            // A null guest id or the generic value falls back to the id in the VM configuration.
            // If both are null, the stored guest id is left as it was.
            String guestId = vmwareVirtualMachine.getGuest().getGuestId();
            if (guestId == null || OTHER_GUEST.equals(guestId)) {
                guestId = config.getGuestId();
            }

            if (guestId != null) {
                vm.setGuestId(guestId);
            }

            // Saved before the IP task is queued and before snapshots and tags are processed, so
            // those steps work with a persisted record that has an id.
            gr.save(vm);

            // The setting defaults to true, so the DNS lookup runs only when it is explicitly
            // disabled and the guest reported no IP. In that case the task emits the update event
            // itself; otherwise the event is emitted here for records with an id.
            boolean isSkip = settingsService.getBooleanValue("system.vmware.discovery.vm.detect.ipaddress.by.dns.skip", true);
            if (StringUtils.isEmpty(ipAddress) && !isSkip) {
                startUpdateIpAddressesTask(vmwareVirtualMachine, vm);
            } else if (vm.getId() != null) {
                alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                                  new VirtualMachineUpdatedEvent(InventoryTypeService.toVid(vm), vm.getName(), vm.getIpAddresses()));
            }

            // Per-VM tag discovery runs only in merge mode here. Its failures are logged inside
            // discoverTags and do not abort discovery.
            if (isMerging) {
                discoverTags(vm, vmwareVirtualMachine, context);
            }

            // Snapshot records are refreshed while the VM lock is still held. The record is then
            // returned reattached to the current session.
            snapshotService.update(vm, vmwareVirtualMachine);
            return gr.reattach(vm);

        } catch (RuntimeFault runtimeFault) {
            throw new VirtualMachineServiceCommunicationException(runtimeFault);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            lockService.unlock(lock);
            alerter.resetLogPrefix();
        }
    }

    private void startUpdateIpAddressesTask(final com.vmware.vim25.mo.VirtualMachine vmwareVirtualMachine, VirtualMachine vm) {
        String vmwareName = vmwareVirtualMachine.getName();

        taskExecutorService.queue(Lang.get("vmware.services.discovery.vm.ip.address.parallel.task", vmwareName), BasicAccountInfo.create(),
                context -> {

            // The task runs later in its own context, so the entity captured from discover() is
            // reattached before it is read or changed.
            VirtualMachine finalVm = gr.reattach(vm);

            try {
                InetAddress[] inetAddresses = InetAddress.getAllByName(finalVm.getName());
                List<String> ips = new ArrayList<>();

                for (InetAddress inetAddress : inetAddresses) {
                    if (!inetAddress.isLoopbackAddress()) {
                        ips.add(inetAddress.getHostAddress());
                    }
                }

                if (!ips.isEmpty()) {
                    finalVm.setIpAddresses(ips);
                }

            } catch (Throwable t) {
                alerter.error(t);
                finalVm.setIpAddresses(Collections.emptyList());
            } finally {
                alerter.l7info("vmware.services.discovery.vm.ip.address", String.valueOf(finalVm.getIpAddresses()));
                gr.save(finalVm);

                if (finalVm.getId() != null) {
                    alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                                      new VirtualMachineUpdatedEvent(InventoryTypeService.toVid(finalVm), finalVm.getName(),
                                                                     finalVm.getIpAddresses()));
                }
            }
        });
    }

    /**
     * A null VM is a no-op. Otherwise snapshot discovery runs under the same exclusive DISCOVER
     * lock used by discover(). A refused lock only logs the blocking activity, and all failures
     * are wrapped.
     */
    public void discoverSavepoints(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine vmwareVm)
            throws VirtualMachineServiceException {

        LockResult lock = null;

        try {

            if (vm == null) {
                return;
            }

            lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            if (lock.notGranted()) {
                alerter.l7warn("vmware.services.discovery.vm.savepoint.cannot.lock",
                        new Object[]{vm.getName(), LockUtils.getBlockingActivity(lock, gr)});
                return;
            }

            snapshotService.discoverSnapshots(vm, vmwareVm);

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Parses the hardware version string from the identity. An unparsable value is logged and
     * thrown, which stops discovery of the VM, because the version is required on the record.
     */
    private Long getHwVersion(VmIdentityInfo identity) throws VirtualMachineServiceException {
        String hwVersion = identity.getVersion();
        Long version = VmwareUtils.extractHwVersion(hwVersion);
        if (version != null) {
            alerter.l7info("vmware.services.discovery.vm.hwVersion", version);
            return version;
        } else {
            alerter.l7error("vmware.services.discovery.vm.hw.version.fail", hwVersion);
            throw new VirtualMachineServiceException(Lang.get("vmware.services.discovery.vm.hw.version.fail", hwVersion));
        }
    }

    /**
     * Used when the live VM is too incomplete to identify. It finds records with the MOR value in
     * the same discovery item that were not already refreshed at this run's timestamp. Exactly one
     * candidate is flagged inaccessible; zero or several only log a message. Errors are logged and
     * give false, and discover() ignores the result.
     */
    private boolean markInaccessibleWithPartialIdentity(String morId, VmwareDiscoveryItem di, DateTime timestamp) {
        try {
            if (morId == null || morId.isEmpty()) {
                return false;
            }

            List<VirtualMachine> list = gr.getMultipleByAttribute(VirtualMachine.class, null, "morId", morId);
            // Dropping candidates whose updated timestamp equals this run's timestamp skips
            // records already refreshed in this pass, so a MOR value reused within one run does
            // not flag the wrong VM.
            list.removeIf(candidate -> !candidate.isSameDiscoveryItem(di) || timestamp.equals(candidate.getUpdated()));

            boolean marked = false;

            if (list.size() != 1) {
                alerter.l7info("vmware.services.discovery.cannot.find.vm.by.morid", morId);
            } else {
                VirtualMachine vm = list.get(0);
                markInaccessible(vm, timestamp);
                marked = true;
            }

            return marked;

        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Sets the inaccessible condition and stamps the given time, then saves. The other fields of
     * the record are left as they were.
     */
    private void markInaccessible(VirtualMachine vm, DateTime currentDatetime) {
        alerter.l7info("vmware.services.discovery.marking.inaccessible", vm.getName());
        vm.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        vm.setUpdated(currentDatetime);
        gr.save(vm);
    }

    /**
     * Takes the datastore name from the config file path, falling back to the summary path when
     * the first gives no name; with no name from either, it returns null. Merge mode looks the
     * name up within the host's datacenter and logs lookup errors. Full discovery returns the
     * first context datastore with an exactly equal name, without checking the datacenter. Null
     * means the location is unknown.
     */
    private Datastore detectConfigFileLocation(VirtualMachineConfigInfo config, VirtualMachineConfigSummary configSummary,
                                               DiscoveryContext context, Datacenter dc) {

        String vmPathName = config.getFiles().getVmPathName();
        String datastoreName = Datastore.extractName(vmPathName);
        if (datastoreName == null) {
            vmPathName = configSummary.getVmPathName();
            datastoreName = Datastore.extractName(vmPathName);
            if (datastoreName == null) {
                alerter.l7info("vmware.services.discovery.vm.no.config.file.datastore1", vmPathName);
                return null;
            }
        }

        boolean isMerging = context instanceof MergeVmDiscoveryContext;
        if (isMerging) {
            Datastore ds = null;
            try {
                ds = datastoreService.getByNameAndDatacenter(datastoreName, dc);
            } catch (DatastoreServiceException e) {
                alerter.error(e);
            }
            if (ds != null) {
                return ds;
            }
        } else {
            for (Datastore ds : context.getDatastores().values()) {
                if (ds.getName().equals(datastoreName)) {
                    return gr.reattach(ds);
                }
            }
        }

        alerter.l7info("vmware.services.discovery.vm.no.config.file.datastore2", datastoreName);
        return null;
    }

    /**
     * Removes every VM stored for the host. The removal at index 0, 50, 100 and so on is flushed,
     * so 120 VMs flush at the first, 51st and 101st. Any failure is wrapped.
     */
    public void removeAllByEsxHost(EsxHost host) throws VirtualMachineServiceException {
        try {

            List<VirtualMachine> vmList = gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host);

            int flushCounter = 0;
            for (VirtualMachine vm : vmList) {
                if (flushCounter % 50 == 0) {
                    gr.removeAndFlush(vm);
                } else {
                    gr.remove(vm);
                }
                flushCounter++;
            }

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Sorts the live devices into NICs, disks and controllers, keyed by device key, collects
     * NVDIMM controller keys, and notes NVDIMM modules. Disks and NICs are then synchronised
     * through their services. Returns the disk verdict together with the NVDIMM and isVClsVm
     * flags.
     */
    private UpdateVmDevicesResponse discoverVirtualDevices(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine rawVm,
            Datacenter dc, DiscoveryContext context, boolean merging)
            throws VirtualDiskServiceException, VirtualNicServiceException {

        VirtualMachineConfigInfo configInfo = rawVm.getConfig();
        VirtualDevice[] devices = configInfo.getHardware().getDevice();
        List<com.vmware.vim25.VirtualDisk> disks = new ArrayList<>(5);
        List<VirtualEthernetCard> nics = new ArrayList<>(5);
        Map<Integer, VirtualController> controllers = new HashMap<>();
        Map<Integer, VirtualSCSIController> scsiControllers = new HashMap<>();

        Set<Integer> nvdimmControllerKeys = new HashSet<>();
        boolean hasNvdimmModule = false;
        boolean isVClsVm = isVClsVm(configInfo);

        // The else-if chain classifies each device once. A device attached to an NVDIMM controller
        // counts as a module only if that controller appeared earlier in the array or the device
        // is itself a VirtualNVDIMM.
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualEthernetCard) {
                nics.add((VirtualEthernetCard) device);

            } else if (device instanceof com.vmware.vim25.VirtualDisk) {
                disks.add((com.vmware.vim25.VirtualDisk) device);

            } else if (device instanceof VirtualController) {
                controllers.put(device.getKey(), (VirtualController) device);
                if (device instanceof VirtualSCSIController) {
                    scsiControllers.put(device.getKey(), (VirtualSCSIController) device);
                }
                if (isNvDimmController(device)) {
                    nvdimmControllerKeys.add(device.getKey());
                }
            } else if (isNvDimm(nvdimmControllerKeys, device)) {
                hasNvdimmModule = true;
            }
        }

        // Requires vm.getHost() to be set, because the host's identity version is passed to the
        // disk service together with the controller maps.
        UpdateVmDisksResponse disksUpdateResponse = virtualDiskService.update(dc, vm, rawVm.getLayoutEx(), disks,
                vm.getHost().getIdentityInfo().getVersion(), controllers, scsiControllers);

        virtualNicService.update(dc, vm, nics, controllers);

        return new UpdateVmDevicesResponse(disksUpdateResponse, !nvdimmControllerKeys.isEmpty(), hasNvdimmModule, isVClsVm);
    }

    /**
     * Per-VM tag discovery honours the context's skip flag. Any failure is logged with its root
     * cause and swallowed so discover() continues.
     */
    private void discoverTags(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine rawVm, DiscoveryContext context) {
        try {
            if (context.isSkipTagDiscovery()) {
                alerter.l7info("vmware.services.vm.discover.tag.vm.skip");
            } else {
                tagService.discoverVmTags(vm, rawVm, context);
            }
        } catch (Throwable t) {
            alerter.l7error("vmware.services.vm.discover.tag.failed", vm.getName(), Utils.getRootCause(t));
        }
    }

    /**
     * Batch form for many VMs at once, with the same skip flag and the same policy of logging and
     * swallowing failures.
     */
    public void discoverTags(Map<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> vmMap, DiscoveryContext context) {
        try {
            if (context.isSkipTagDiscovery()) {
                alerter.l7info("vmware.services.vm.discover.tag.vms.skip");
            } else {
                tagService.discoverVmTags(vmMap, context);
            }
        } catch (Throwable t) {
            alerter.l7error("vmware.services.vm.discover.tag.vms.failed", Utils.getRootCause(t));
        }
    }

    /**
     * VMs on the host, optionally only those outside any resource pool, filtered by template type
     * through the shared criteria builder and ordered by Restriction.NAME_ASC_CI.
     */
    public Collection<VirtualMachine> getByEsxHost(EsxHost esxHost, boolean skipResourcePoolMembers, VirtualMachine.VM_TYPE_FILTER type)
            throws VirtualMachineServiceException {

        try {
            List<Object> criteria = constructParentHostCriteria(esxHost, skipResourcePoolMembers, type);

            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, criteria.toArray());
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Returns (VM count, template count) for the host by running two count queries whose criteria
     * differ only in the template filter.
     */
    public Pair<Integer, Integer> countByEsxHost(EsxHost esxHost, boolean skipResourcePoolMembers)
            throws VirtualMachineServiceException {

        try {
            List<Object> criteriaVM = constructParentHostCriteria(esxHost, skipResourcePoolMembers, VirtualMachine.VM_TYPE_FILTER.VM);
            int vmCount = gr.getInstanceCount(VirtualMachine.class, null,criteriaVM.toArray());

            List<Object> criteriaVmTemplate = constructParentHostCriteria(esxHost, skipResourcePoolMembers, VirtualMachine.VM_TYPE_FILTER.VM_TEMPLATE);
            int vmTemplateCount = gr.getInstanceCount(VirtualMachine.class, null, criteriaVmTemplate.toArray());

            return new ImmutablePair<>(vmCount, vmTemplateCount);

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Builds flat name/value criteria. For example, host H with skip=true and type VM gives [host,
     * H, resourcePool, null, isTemplate, false]. Filter types other than VM and VM_TEMPLATE add no
     * template condition.
     */
    private List<Object> constructParentHostCriteria(EsxHost esxHost, boolean skipResourcePoolMembers, VirtualMachine.VM_TYPE_FILTER vmType) {
        List<Object> criteria = new ArrayList<>();
        criteria.add("host");
        criteria.add(esxHost);

        if (skipResourcePoolMembers) {
            criteria.add("resourcePool");
            criteria.add(null);
        }

        switch (vmType) {
            case VM_TEMPLATE:
                criteria.add("isTemplate");
                criteria.add(true);
                break;

            case VM:
                criteria.add("isTemplate");
                criteria.add(false);
                break;
        }
        return criteria;
    }

    /**
     * Name match uses Restriction.ignoreCaseEq(); several VMs can share a name, so a list is
     * returned.
     */
    public List<VirtualMachine> getByName(String name) throws VirtualMachineServiceException {

        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.ignoreCaseEq(), "name", name);

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Same criteria shape as constructParentHostCriteria but keyed on cluster, and ordered with
     * Restriction.asc("name").
     */
    public Collection<VirtualMachine> getByCluster(Cluster cluster, boolean skipResourcePoolMembers, VirtualMachine.VM_TYPE_FILTER type) throws VirtualMachineServiceException {
        try {

            List<Object> criteria = new ArrayList<>();
            criteria.add("cluster");
            criteria.add(cluster);

            if (skipResourcePoolMembers) {
                criteria.add("resourcePool");
                criteria.add(null);
            }

            switch (type) {
                case VM_TEMPLATE:
                    criteria.add("isTemplate");
                    criteria.add(true);
                    break;

                case VM:
                    criteria.add("isTemplate");
                    criteria.add(false);
                    break;
            }

            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.asc("name"), criteria.toArray());

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    public Collection<VirtualMachine> getByResourcePool(ResourcePool resourcePool)
            throws VirtualMachineServiceException {

        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "resourcePool", resourcePool);

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    public Collection<VirtualMachine> getByFolder(Folder folder) throws VirtualMachineServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "folder", folder);

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Returns all VMs of the datacenter except those placed in a folder, leaving only VMs without
     * a folder.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getByDatacenter(Datacenter datacenter) throws VirtualMachineServiceException {
        try {
            Collection<VirtualMachine> virtualMachines = getAllVmByDatacenter(datacenter);
            virtualMachines.removeIf(vm -> vm.getFolder() != null);

            return virtualMachines;

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * MOR values are unique only within a discovery item, so the query by MOR is narrowed to
     * records of the reattached item.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getByDiscoveryItem(VmwareDiscoveryItem di, String morId) throws VirtualMachineServiceException {
        try {

            di = gr.reattach(di);
            List<VirtualMachine> list = gr.getMultipleByAttribute(VirtualMachine.class, null, "morId", morId);

            for (Iterator<VirtualMachine> iterator = list.iterator(); iterator.hasNext(); ) {
                VirtualMachine vm = iterator.next();
                if (!vm.isSameDiscoveryItem(di)) {
                    iterator.remove();
                }
            }

            return list;

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Resolves MOR and host connection info from the stored record and passes its template flag,
     * so templates get converted before deletion.
     */
    public void destroyVm(VirtualMachine vm) throws VirtualMachineServiceException {
        try {

            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);

            doDestroyVm(vmInfo.getMorId(), vmInfo.getHostInfo(), vm.isVmTemplate());

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * For callers that only know the MOR; the VM is treated as not a template, so no conversion is
     * attempted.
     */
    public void destroyVm(String morId, VmwareHostInfo hostInfo) throws VirtualMachineServiceException {
        doDestroyVm(morId, hostInfo, false);
    }

    /**
     * Deletes the live VM. A VM already gone counts as done. A free ESX host is powered off and
     * destroyed through the plugin. Other hosts use vSphere tasks that are awaited, and a template
     * that is not powered on is first converted to a VM on its host's compute-resource pool. A
     * ManagedObjectNotFound root cause, by type or message, is logged as finished; other errors
     * are wrapped. The session is logged out in finally.
     */
    private void doDestroyVm(String morId, VmwareHostInfo hostInfo, boolean isVmTemplate) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {

            alerter.l7info("vmware.services.vm.destroy.start", morId);

            si = VmwareUtils.createServiceInstance(hostInfo);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(morId, si);
            if (VmwareUtils.resolveCondition(vmwareVm) == Hierarchical.CONDITION.NOT_FOUND) {
                alerter.l7info("vmware.services.vm.destroy.finish2", morId);
                return;
            }

            if (hostInfo.isFreeEsx()) {
                VmwareHypervisorHostInfo host = vmwarePluginDtoHelperService.toPluginType(hostInfo);
                EsxManagementService freeEsxMgmtService = getEsxManagementService();

                if (vmwareVm.getRuntime() != null) {
                    VirtualMachinePowerState state = vmwareVm.getRuntime().getPowerState();
                    if (VirtualMachinePowerState.poweredOn.equals(state)) {
                        PowerOffVmRequest request = new PowerOffVmRequest().setMorId(morId).setHost(host);
                        PowerOffVmResponse response = freeEsxMgmtService.powerOffVm(request);
                        if (!response.isSuccess()) {
                            throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.destroy.failed2",
                                    Utils.getDescription(response.getException())));
                        }
                    }
                }

                DestroyVmRequest request = new DestroyVmRequest().setMorId(morId).setHost(host);
                DestroyVmResponse response = freeEsxMgmtService.destroyVm(request);

                if (!response.isSuccess()) {
                    throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.destroy.failed",
                            Utils.getDescription(response.getException())));
                }
            } else {
                // simpleESX or vCenter
                if (vmwareVm.getRuntime() != null) {
                    VirtualMachinePowerState state = vmwareVm.getRuntime().getPowerState();
                    if (VirtualMachinePowerState.poweredOn.equals(state)) {
                        Task powerOffTask = vmwareVm.powerOffVM_Task();
                        String result = powerOffTask.waitForTask();
                        if (!"success".equalsIgnoreCase(result)) {
                            throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.destroy.failed2",
                                    VmwareUtils.getTaskFailureReason(powerOffTask)));
                        }
                    } else if(isVmTemplate) {
                        // Conversion needs the host and its parent compute resource's pool. A
                        // RemoteException becomes a VmwareActionException, which the outer catch
                        // then wraps.
                        try {
                            HostSystem container = VmwareUtils.createHostSystem(vmwareVm.getRuntime().getHost().getVal(), si);
                            com.vmware.vim25.mo.ResourcePool rp = ((ComputeResource) container.getParent()).getResourcePool();

                            vmwareVm.markAsVirtualMachine(rp, container);
                        } catch (RemoteException e) {
                            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.CONVERT_TEMPLATE_TO_VM_FAILURE);
                        }
                    }
                }

                Task task = vmwareVm.destroy_Task();
                String result = task.waitForTask();

                if (!"success".equalsIgnoreCase(result)) {
                    throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.destroy.failed",
                            VmwareUtils.getTaskFailureReason(task)));
                }
            }

            alerter.l7info("vmware.services.vm.destroy.finish", morId);

        } catch (Throwable t) {
            Throwable cause = Utils.getRootCause(t);
            // Not-found can surface either as the typed fault or only as text in the message, so
            // both are checked and treated as the VM being gone.
            if (cause instanceof ManagedObjectNotFound || (cause.getMessage() != null && cause.getMessage().contains("ManagedObjectNotFound"))) {
                alerter.error(t);
                alerter.l7info("vmware.services.vm.destroy.finish3", morId);
            } else {
                throw new VirtualMachineServiceException(t);
            }
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * Works in three phases: a read transaction builds the snapshot request from the reattached
     * VM, snapshot discovery runs outside any transaction, and a write transaction attaches what
     * was found. Partial results are saved with warnings. For example, with UUIDs [a, b] where
     * only a is found, a is attached and b is logged. When none is found, an exception is thrown.
     */
    public void addSavepoint(VirtualMachine vm, final String[] savepointUuids, @N DateTime savepointAddDate)
            throws VirtualMachineServiceException {

        try {

            alerter.l7info("vmware.services.vm.add.sp.start", Arrays.toString(savepointUuids), vm.getName());

            DiscoverSnapshotRequest discoveryRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                        final VirtualMachine localVm = gr.reattach(vm);
                        return (T) new DiscoverSnapshotRequest(localVm.getMorId(), localVm.getDatacenter(),
                                savepointUuids, savepointAddDate);
                }
            });

            final Map<String, Savepoint> savepoints = snapshotService.discover(discoveryRequest);

            gr.write(() -> {
                VirtualMachine localVm = gr.reattach(vm);
                boolean atLeastOneFound = false;
                for (String savepointUuid : savepointUuids) {
                    Savepoint sp = savepoints.get(savepointUuid);
                    if (sp != null) {
                        localVm.getSavepoints().add(sp);
                        atLeastOneFound = true;
                    } else {
                        alerter.l7warn("vmware.services.vm.add.sp.cannot.find.savepoint", savepointUuid, vm.getName());
                    }
                }
                if (atLeastOneFound) {
                    gr.save(localVm);
                } else {
                    throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.add.sp.cannot.find.all.savepoints",
                            Arrays.toString(savepointUuids), localVm.getName()));
                }
            });

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Remove exiting (still) disk descriptors, extents, vmdk flat files etc, that are not used by VM, not used by
     * snapshots and found in the VM folder.
     */

    @Deprecated
    @Transactional(readOnly = false)
    public void removeStrayDisks(VirtualMachine vm) throws VirtualMachineServiceException {

        // The session is logged out in finally only if it was created.
        ServiceInstance si = null;

        try {

            vm = gr.reattach(vm);

            alerter.l7info("vmware.services.vm.stray.disk.start", vm.getName());
            si = VmwareUtils.createServiceInstance(gr, vm.getDiscoveryItem());

            com.vmware.vim25.mo.VirtualMachine rawVm = VmwareUtils.createVm(vm.getMorId(), si);
            // Starts from the disk file keys referenced by snapshots; keys of the current disks'
            // chains are added below. Any descriptor or extent file outside this set is a removal
            // candidate.
            Set<Integer> usedFileKeys = snapshotService.getReferencedDiskFileKeys(rawVm);
            VirtualMachineFileLayoutEx layoutExt = rawVm.getLayoutEx();

            if (layoutExt == null) {
                throw new VirtualMachineServiceException(Lang.get("vmware.services.discovery.vm.disk.no.layout", vm.getName()));
            }

            VirtualDevice[] devices = rawVm.getConfig().getHardware().getDevice();
            Set<Integer> vmCurrentDiskKeys = new HashSet<>(5);
            for (VirtualDevice device : devices) {
                if (device instanceof com.vmware.vim25.VirtualDisk) {
                    vmCurrentDiskKeys.add(device.getKey());
                }
            }

            // Only disk layouts whose key matches a current disk device contribute, and every file
            // key in every unit of their chain is kept.
            for (VirtualMachineFileLayoutExDiskLayout diskLayout : layoutExt.getDisk()) {
                if (vmCurrentDiskKeys.contains(diskLayout.getKey())) {
                    for (VirtualMachineFileLayoutExDiskUnit diskUnit : diskLayout.getChain()) {
                        int[] diskFileKeys = diskUnit.getFileKey();
                        for (int fk : diskFileKeys) {        // disks used as current
                            usedFileKeys.add(fk);
                        }
                    }
                }
            }

            alerter.l7info("vmware.services.vm.stray.disk.used", usedFileKeys);

            List<String> nonUsedFileNames = new ArrayList<>(5);
            for (VirtualMachineFileLayoutExFileInfo fileInfo : layoutExt.getFile()) {
                // Only descriptor and extent file types are considered, so logs, config and other
                // VM files are never candidates.
                if (("diskDescriptor".equalsIgnoreCase(fileInfo.getType())
                        || "diskExtent".equalsIgnoreCase(fileInfo.getType()))
                        && !usedFileKeys.contains(fileInfo.getKey())) {
                    nonUsedFileNames.add(fileInfo.getName());
                }
            }

            alerter.l7info("vmware.services.vm.stray.disk.to.remove", nonUsedFileNames);

            if (nonUsedFileNames.isEmpty()) {
                return;
            }

            // Deletion is issued per file against the VM's datacenter. The tasks are started
            // without waiting for their results, so the done message means the requests were sent.
            com.vmware.vim25.mo.Datacenter dc = VmwareUtils.createDc(vm.getDatacenter().getMorId(), si);
            FileManager fileMgr = si.getFileManager();
            if (fileMgr != null) {
                for (String fileName : nonUsedFileNames) {
                    fileMgr.deleteDatastoreFile_Task(fileName, dc);
                }
                alerter.l7info("vmware.services.vm.stray.disk.done", vm.getName());
            } else {
                alerter.l7info("vmware.services.vm.stray.disk.no.fm", vm.getName());
            }

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * A null timestamp means the current time. The condition is saved on the reattached record
     * inside a transaction that rolls back on any Throwable.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setVmCondition(VirtualMachine vm, Hierarchical.CONDITION condition, @N DateTime currentDatetime)
            throws VirtualMachineServiceException {
        try {

            vm = gr.reattach(vm);

            vm.setCondition(condition);
            vm.setUpdated(currentDatetime == null ? DatetimeUtils.getCurrentDatetime()  : currentDatetime);
            gr.save(vm);

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * A VM is a replica when it has at least one savepoint or its realtime-replication flag is
     * Boolean true. A null flag counts as false, and the saved entity is returned.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine updateIsReplicaFlag(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            vm = gr.reattach(vm);
            if (vm.getSavepoints() != null && !vm.getSavepoints().isEmpty()) {
                vm.setIsReplica(true);
            } else if (vm.isRealtimeReplicationReplica() != null && vm.isRealtimeReplicationReplica()) {
                vm.setIsReplica(true);
            } else {
                vm.setIsReplica(false);
            }
            return gr.save(vm);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Connects to the VM's host and reports whether the MOR still resolves to anything other than
     * NOT_FOUND. The proxy transporter info is logged first, and the session is always logged out.
     */
    public boolean exists(VirtualMachine vm) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            alerter.l7info(Options.prefixedBy(vm), "vmware.service.virtual.machine.exists.proxy.transporter.info",
                           vmInfo.getHostInfo().getProxyHostInfo());
            si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
            com.vmware.vim25.mo.VirtualMachine rawVm = VmwareUtils.createVm(vm.getMorId(), si);
            return VmwareUtils.resolveCondition(rawVm) != Hierarchical.CONDITION.NOT_FOUND;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * Empty collections add no criterion, and the remaining ones are joined as a disjunction, so a
     * VM matches when it is in any of the given hosts, clusters or pools. Results are ordered by
     * name.
     */
    public List<VirtualMachine> getByAnyOf(Collection<EsxHost> esxHosts, Collection<Cluster> clusters,
                                           Collection<ResourcePool> resourcePools)
            throws VirtualMachineServiceException {
        try {
            List<Object> criteria = new ArrayList<>(2);

            if (!esxHosts.isEmpty()) {
                criteria.add("host");
                criteria.add(esxHosts);
            }

            if (!clusters.isEmpty()) {
                criteria.add("cluster");
                criteria.add(clusters);
            }

            if (!resourcePools.isEmpty()) {
                criteria.add("resourcePool");
                criteria.add(resourcePools);
            }

            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.asc("name").disjunction(),
                                             criteria.toArray());
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * An empty folder collection returns an empty list without querying; otherwise it returns VMs
     * in any of the folders, ordered by name.
     */
    public List<VirtualMachine> getByFolders(Collection<Folder> folders) throws VirtualMachineServiceException {
        try {
            List<Object> criteria = new ArrayList<>(2);

            if (!folders.isEmpty()) {
                criteria.add("folder");
                criteria.add(folders);

                return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.asc("name").disjunction(), criteria.toArray());
            } else {
                return Collections.emptyList();
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Returns every VM with the BIOS UUID across all discovery items; duplicates are possible,
     * hence a list.
     */
    public List<VirtualMachine> getByBiosUuid(String biosUuid) throws VirtualMachineServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", biosUuid);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Narrows by discovery item. A single candidate wins outright. Otherwise the first candidate,
     * in query order, whose stored IPs include any of the given addresses is returned. No
     * candidates or no overlap gives null, and errors while matching addresses are logged and also
     * give null.
     */
    @Transactional(readOnly = true)
    public VirtualMachine getByBiosUuid(@N VmwareDiscoveryItem di, String biosUuid, List<InetAddress> addressList)
            throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> vmList = gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", biosUuid);
            vmList.removeIf(candidate -> !candidate.isSameDiscoveryItem(di));

            VirtualMachine vm = null;

            if (vmList.size() == 1) {
                vm = vmList.get(0);
            } else {
                try {
                    Set<String> filterAddresses = new HashSet<>(addressList.size());
                    filterAddresses.addAll(addressList.stream().map(InetAddress::getHostAddress).collect(Collectors.toList()));

                    for (VirtualMachine virtualMachine : vmList) {
                        for (String address : virtualMachine.getIpAddresses()) {
                            if (filterAddresses.contains(address)) {
                                vm = virtualMachine;
                                break;
                            }
                        }

                        if (vm != null) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    alerter.error(e);
                }
            }

            return vm;

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The master-tenant vid is read before removal, because the entity may no longer be usable
     * afterwards. On a non-master tenant, the master copy is then removed as master system. With
     * now=true the removal is flushed at once.
     */
    public void remove(VirtualMachine vm, boolean now) throws VirtualMachineServiceException {
        try {
            String masterVid = vm.getMasterTenantVid();
            if (now) {
                gr.removeAndFlush(vm);
            } else {
                gr.remove(vm);
            }

            if (masterVid != null && !MultitenancyInfoService.isMasterTenant()) {
                final String tenantUuid = MultitenancyInfoService.getTenantIdentifier();

                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {

                        tenantInventoryDiscoverService.removeVirtualMachineInMaster(
                                new RemoveVirtualMachineInMasterRequest(masterVid, tenantUuid, CommonConstants.HvType.VMWARE));
                        return null;
                    }
                }.runAsMasterSystem();
            }

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Lock key for a VM not yet stored. For example, MOR vm-42, instance UUID abc, name web and
     * item id 7 give "vm-42abcweb_7", which is stable for the same VM within one item.
     */
    private String getLockIdentifier(VmIdentityInfo identity, VmwareDiscoveryItem di) {
        return identity.getMorId() + identity.getInstanceUuid() + identity.getName() + "_" + di.getId();
    }

    /**
     * Creates a fresh VMware plugin instance on every call, with logs routed to both alerters, and
     * returns its ESX management service.
     */
    private EsxManagementService getEsxManagementService() throws PluginServiceException {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE,
                pluginLogService);
        return plugin.getEsxManagementService();
    }

    /**
     * True only when the live runtime exists and reports poweredOn. A missing runtime or any other
     * state, such as suspended, gives false.
     */
    public boolean isRunning(VirtualMachine vm) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);

            alerter.l7info(Options.prefixedBy(vm), "vmware.service.virtual.machine.is.running.proxy.transporter.info",
                           vmInfo.getHostInfo().getProxyHostInfo());

            si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
            com.vmware.vim25.mo.VirtualMachine rawVm = VmwareUtils.createVm(vm.getMorId(), si);
            VirtualMachineRuntimeInfo runtime = rawVm.getRuntime();
            return runtime != null && runtime.getPowerState().equals(VirtualMachinePowerState.poweredOn);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * True only for an explicit poweredOff state. A suspended VM or a missing runtime gives false,
     * so isRunning and isPoweredOff can both be false.
     */
    public boolean isPoweredOff(VirtualMachine vm) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);

            alerter.l7info(Options.prefixedBy(vm), "vmware.service.virtual.machine.is.powered.off.proxy.transporter.info",
                           vmInfo.getHostInfo().getProxyHostInfo());

            si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
            com.vmware.vim25.mo.VirtualMachine rawVm = VmwareUtils.createVm(vm.getMorId(), si);
            VirtualMachineRuntimeInfo runtime = rawVm.getRuntime();

            return runtime != null && runtime.getPowerState().equals(VirtualMachinePowerState.poweredOff);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * Builds the identity used for matching. The name is unescaped, and the MOR value, UUIDs, path
     * and guest id come from the summary. Location id, version and NIC MACs come from the full
     * config when it is present, and FT is enabled when FT info exists. The custom UUID comes from
     * one specific extraConfig key, and the last matching entry wins. Without a summary config
     * only name and MOR are filled.
     */
    private static VmIdentityInfo gatherIdentityInfo(com.vmware.vim25.mo.VirtualMachine vmwareVm) {
        if (vmwareVm.getSummary() == null || vmwareVm.getSummary().getConfig() == null) {
            return VmIdentityInfo.empty(vmwareVm.getName(), vmwareVm.getMOR().getVal());
        }

        String locationId = null;
        String version = null;
        List<String> macs = new ArrayList<>(2);

        VirtualMachineSummary summary = vmwareVm.getSummary();
        VirtualMachineConfigSummary configSummary = summary.getConfig();

        VirtualMachineConfigInfo vmConfig = vmwareVm.getConfig();

        boolean ftEnabled = false;
        if (vmConfig != null) {
            locationId = vmConfig.getLocationId();
            version = vmConfig.getVersion();

            VirtualDevice[] devices = vmConfig.getHardware().getDevice();
            for (VirtualDevice device : devices) {
                if (device instanceof VirtualEthernetCard) {
                    macs.add(((VirtualEthernetCard) device).getMacAddress());
                }
            }

            ftEnabled = vmConfig.getFtInfo() != null;
        }

        String customUuid = null;
        if (vmConfig != null && vmConfig.getExtraConfig() != null) {
            OptionValue[] extraOptions = vmConfig.getExtraConfig();

            for (OptionValue ov : extraOptions) {
                if ("nakivo.uuid".equals(ov.getKey()) && ov.getValue() != null) {
                    customUuid = ov.getValue().toString();
                }
            }
        }

        return new VmIdentityInfo(StringUtils.unescapeVmwareUrlChars(vmwareVm.getName()),
                                  vmwareVm.getMOR().getVal(), configSummary.getUuid(), configSummary.getInstanceUuid(),
                                  locationId, configSummary.getVmPathName(), configSummary.getGuestId(),
                                  version, macs, customUuid, ftEnabled);
    }

    /**
     * Counts VMs in the pool. Failures are wrapped as ClusterServiceException, not the VM service
     * exception used elsewhere.
     */
    public int countDescendantsByResourcePool(ResourcePool resourcePool) throws ClusterServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("resourcePool"), "resourcePool", resourcePool);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Counts VMs in the cluster, using an alias restriction on the cluster association.
     */
    public int countDescendantsByCluster(Cluster cluster) throws ClusterServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("cluster"), "cluster", cluster);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Counts VMs on the host. Failures are wrapped as ClusterServiceException, like the other
     * count helpers.
     */
    public int countDescendantsByEsxHost(EsxHost esxHost) throws ClusterServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("host"), "host", esxHost);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Counts VMs directly in the folder; failures are wrapped as FolderServiceException.
     */
    public int countDescendantsByFolder(Folder folder) throws FolderServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("folder"), "folder", folder);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * A VM that is already on only logs a message. Free ESX powers on through the plugin and
     * ignores initiateOnly. Otherwise a vSphere task is started, and with initiateOnly=false it is
     * awaited, with any result other than success thrown. The session is logged out in finally.
     */
    public void powerOnVm(VirtualMachine vm, boolean initiateOnly) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            VmwareHostInfo hostInfo = vmInfo.getHostInfo();
            String morId = vmInfo.getMorId();
            String vmName = vm.getName();

            alerter.l7info("vmware.services.vm.power.on.start", vmName);

            si = VmwareUtils.createServiceInstance(hostInfo);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(morId, si);
            if (vmwareVm.getRuntime() != null
                    && VirtualMachinePowerState.poweredOn.equals(vmwareVm.getRuntime().getPowerState())) {
                alerter.l7info("vmware.services.vm.power.on.finish2", vmName);
            } else {

                if (hostInfo.isFreeEsx()) {
                    VmwareHypervisorHostInfo host = vmwarePluginDtoHelperService.toPluginType(hostInfo);
                    EsxManagementService freeEsxMgmtService = getEsxManagementService();
                    PowerOnVmRequest request = new PowerOnVmRequest().setMorId(morId).setHost(host);
                    PowerOnVmResponse response = freeEsxMgmtService.powerOnVm(request);

                    if (!response.isSuccess()) {
                        throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.power.on.failed",
                                Utils.getDescription(response.getException())));
                    }
                } else {
                    Task powerOnTask = vmwareVm.powerOnVM_Task(null);
                    if (initiateOnly) {
                        alerter.l7info("vmware.services.vm.power.on.finish3", vmName);
                    } else {
                        String result = powerOnTask.waitForTask();
                        if (!"success".equalsIgnoreCase(result))
                            throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.power.on.failed",
                                    VmwareUtils.getTaskFailureReason(powerOnTask)));
                        alerter.l7info("vmware.services.vm.power.on.finish", vmName);
                    }
                }
            }

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * Returns quietly when the VM is gone or already off. Free ESX powers off through the plugin
     * and returns. For other hosts, a powered-on VM either has power-off only initiated, or goes
     * through powerOffProperly, whose non-empty result is an error message. A VM in any other
     * state falls through to the finish log without any action.
     */
    public void powerOffVm(VirtualMachine vm, boolean initiateOnly) throws VirtualMachineServiceException {
        ServiceInstance si = null;
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            VmwareHostInfo hostInfo = vmInfo.getHostInfo();
            String morId = vmInfo.getMorId();
            String vmName = vm.getName();

            alerter.l7info("vmware.services.vm.power.off.start", vmName);

            si = VmwareUtils.createServiceInstance(hostInfo);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(morId, si);

            if (VmwareUtils.resolveCondition(vmwareVm) == Hierarchical.CONDITION.NOT_FOUND) {
                alerter.l7info("vmware.services.vm.power.off.finish2", morId);
                return;
            }

            if (vmwareVm.getRuntime() != null
                    && VirtualMachinePowerState.poweredOff.equals(vmwareVm.getRuntime().getPowerState())) {
                alerter.l7info("vmware.services.vm.power.off.finish3", vmName);
                return;
            }

            if (hostInfo.isFreeEsx()) {

                VmwareHypervisorHostInfo host = vmwarePluginDtoHelperService.toPluginType(hostInfo);
                EsxManagementService freeEsxMgmtService = getEsxManagementService();

                PowerOffVmRequest request = new PowerOffVmRequest().setMorId(morId).setHost(host);
                PowerOffVmResponse response = freeEsxMgmtService.powerOffVm(request);

                if (!response.isSuccess()) {
                    throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.power.off.failed",
                            Utils.getDescription(response.getException())));
                } else {
                    return;
                }
            }

            if (vmwareVm.getRuntime() != null) {
                VirtualMachinePowerState state = vmwareVm.getRuntime().getPowerState();

                if (VirtualMachinePowerState.poweredOn.equals(state)) {
                    if (initiateOnly) {
                        VmwareUtils.initiatePowerOff(vmwareVm);
                        alerter.l7info("vmware.services.vm.power.off.finish4", vmName);
                        return;
                    } else {
                        String result = VmwareUtils.powerOffProperly(vmwareVm);
                        if (!org.apache.commons.lang3.StringUtils.isEmpty(result)) {
                            throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.power.off.failed", result));
                        }
                    }
                }
            }

            alerter.l7info("vmware.services.vm.power.off.finish", vmName);

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * Collects vids of every ancestor chain of the VM's pool, cluster, host and folder. The set
     * removes ancestors shared by several chains, such as a common datacenter.
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            Set<String> parents = new HashSet<>();
            vm = gr.reattach(vm);

            collectParentsTo(vm.getResourcePool(), parents);
            collectParentsTo(vm.getCluster(), parents);
            collectParentsTo(vm.getHost(), parents);
            collectParentsTo(vm.getFolder(), parents);

            return parents;

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The starting item is included, and the chain is followed through getParent() until null.
     */
    private void collectParentsTo(Hierarchical item, Set<String> parents) {
        if (item == null) return;

        do {
            parents.add(InventoryTypeService.toVid((Identifiable) item));
        } while ((item = item.getParent()) != null);
    }

    /**
     * A VM is supported only when it has disks, the disk verdict is SUPPORTED, the host is not too
     * old, it has no NVDIMM module, and it is not an isVClsVm VM. The reason comes from the disk
     * verdict first, then NVDIMM, then isVClsVm; a too-old host alone leaves the reason null. The
     * warning reason comes separately from the disk warning.
     */
    private void updateSupportedState(EsxHost esxHost, VirtualMachine vm, UpdateVmDevicesResponse discoverDevicesResponse)
            throws Exception {
        UpdateVmDisksResponse disksUpdateResponse = discoverDevicesResponse.getDisksUpdateResponse();
        String esxVersion = esxHost.getIdentityInfo().getVersion();
        String esxApiVersion = esxHost.getIdentityInfo().getApiVersion();

        boolean tooOldHost = false;

        if (esxHost.getIdentityInfo() != null) {
            // Plain string comparison against "4.1"; for example "4.0" is below it and counts as
            // too old, while "5.5" is not.
            tooOldHost = esxVersion != null && !esxVersion.isEmpty()
                    && org.apache.commons.lang3.StringUtils.compare(esxVersion, "4.1") < 0;
            if (tooOldHost) {
                alerter.l7info("vmware.services.discovery.vm.esx.not.supported",
                        esxVersion, esxApiVersion, "9.0.0.0");
            }
        }

        boolean supported = !vm.getVirtualDisks().isEmpty()
                && disksUpdateResponse.getVmSupported().equals(UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED.SUPPORTED)
                && !tooOldHost && !discoverDevicesResponse.isHasNvdimmModule() && !discoverDevicesResponse.isVClsVm();

        VirtualMachine.NOT_SUPPORTED_REASON notSupportedReason = null;
        VirtualMachine.WARNING_REASON warningReason = null;

        // No disks gives the NO_DISKS reason, and in that case the disk-verdict switches and the
        // warning are skipped.
        if (vm.getVirtualDisks().size() <= 0) {
            notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.NO_DISKS;
        } else {
            switch (disksUpdateResponse.getVmSupported()) {
                case ALL_INDEPENDENT_OR_RDM_PHYSICAL:
                    notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.ALL_DISKS_INDEPENDENT_OR_RDM_PHYSICAL;
                    break;
                case ONE_DISK_AT_PMEM_DATASTORE:
                    notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.ONE_DISK_AT_PMEM_DATASTORE;
                    break;
                case ALL_TOO_LARGE_AND_LOW_HOST_VERSION:
                    notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.ALL_DISKS_LARGE_AND_LOW_HOST_VERSION;
                    break;
                default: {
                    if (discoverDevicesResponse.isHasNvdimmModule()) {
                        notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.NVDIMM_MODULE_PRESENT;
                    } else if (discoverDevicesResponse.isVClsVm()) {
                        notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.VCLS_VM;
                    }
                    break;
                }
            }
            switch (disksUpdateResponse.getVmWarning()) {
                case INDEPENDENT_OR_RDM_PHYSICAL:
                    warningReason = VirtualMachine.WARNING_REASON.DISK_INDEPENDENT_OR_RDM_PHYSICAL;
                    break;
                case TOO_LARGE_AND_LOW_HOST_VERSION:
                    warningReason = VirtualMachine.WARNING_REASON.DISK_LARGE_AND_LOW_HOST_VERSION;
                    break;
                default:
                    // do nothing.
            }
        }

        vm.setSupported(supported);
        vm.setNotSupportedReason(notSupportedReason);
        vm.setWarningReason(warningReason);

        updateRtrSupportedState(vm);

        alerter.l7info("vmware.services.discovery.vm.supported", vm.getSupported(), notSupportedReason, warningReason);
    }

    /**
     * RTR is supported for non-template VMs with at least one RTR-supported disk. Otherwise the
     * reason is VM_TEMPLATE for templates, ALL_DISKS_ARE_IDE when some disk has an IO filter, or
     * NO_IO_FILTER. A proxy transporter on the VM overrides both to unsupported with
     * DIRECT_CONNECT, and lookup errors are logged and keep the earlier result.
     */
    private void updateRtrSupportedState(VirtualMachine vm) {
        boolean rtrSupported = !vm.isVmTemplate() && vm.getVirtualDisks().stream().anyMatch(VirtualDisk::isRtrSupported);
        VirtualMachine.RTR_NOT_SUPPORTED_REASON reason = null;
        if (!rtrSupported) {
            boolean hasIoFilterDisk = vm.getVirtualDisks().stream().anyMatch(VirtualDisk::hasIoFilter);
            reason = vm.isVmTemplate() ? VirtualMachine.RTR_NOT_SUPPORTED_REASON.VM_TEMPLATE :
                    hasIoFilterDisk ? VirtualMachine.RTR_NOT_SUPPORTED_REASON.ALL_DISKS_ARE_IDE : VirtualMachine.RTR_NOT_SUPPORTED_REASON.NO_IO_FILTER;
        }

        try {
            TransporterHost transporterHost = vm.getProxyTransporterFromVm(gr);
            if (transporterHost != null) {
                rtrSupported = false;
                reason = VirtualMachine.RTR_NOT_SUPPORTED_REASON.DIRECT_CONNECT;
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        vm.setRealtimeReplicationSupported(rtrSupported);
        vm.setRtrNotSupportedReason(reason);
    }

    /**
     * Resolves the host connection and MOR from the stored record, then returns whatever
     * SnapshotService.create reports for the named snapshot.
     */
    public boolean createSnapshot(VirtualMachine vm, String snapshotName, String snapshotDescription)
            throws VirtualMachineServiceException {
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            VmwareHostInfo hostInfo = vmInfo.getHostInfo();
            String vmMorId = vmInfo.getMorId();
            CreateSnapshotRequest request = new CreateSnapshotRequest().setHostInfo(hostInfo).setSnapshotName(snapshotName)
                    .setSnapshotDescription(snapshotDescription).setVmMorId(vmMorId);
            return snapshotService.create(request);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Removes the named snapshot through the snapshot service; the third argument is always passed
     * as null here.
     */
    public void removeSnapshot(VirtualMachine vm, String snapshotName) throws VirtualMachineServiceException {
        try {
            snapshotService.remove(vm, snapshotName, null);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Reverts to the named snapshot using connection info and MOR resolved from the stored record;
     * failures are wrapped.
     */
    public void revertVmToSnapshot(VirtualMachine vm, String snapshotName) throws VirtualMachineServiceException {
        try {
            VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
            VmwareHostInfo hostInfo = vmInfo.getHostInfo();
            String vmMorId = vmInfo.getMorId();
            RevertFromSnapshotRequest request = new RevertFromSnapshotRequest().setHostInfo(hostInfo)
                    .setSnapshotName(snapshotName).setVmMorId(vmMorId);
            snapshotService.revert(request);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * A null vCenter gives an empty list. Otherwise it gathers VMs from every folder of the
     * vCenter, each searched recursively, plus VMs of each top-level datacenter.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getAllVmByVirtualCenter(final @N VirtualCenter virtualCenter)
            throws VirtualMachineServiceException {
        if (virtualCenter == null) {
            return Collections.emptyList();
        }

        try {
            List<VirtualMachine> vms = new ArrayList<>();

            List<Folder> folders = folderService.getByVc(virtualCenter);

            if (CollectionUtils.isNotEmpty(folders)) {
                for (Folder folder : folders) {
                    Collection<VirtualMachine> vmFolder = getAllVmByFolder(folder);
                    if (CollectionUtils.isNotEmpty(vmFolder)) {
                        vms.addAll(vmFolder);
                    }
                }
            }

            Collection<Datacenter> datacenters = datacenterService.getTopLevel(virtualCenter);
            for (Datacenter datacenter : datacenters) {
                Collection<VirtualMachine> datacenterVm = getAllVmByDatacenter(datacenter);
                if (CollectionUtils.isNotEmpty(datacenterVm)) {
                    vms.addAll(datacenterVm);
                }
            }

            return vms;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Combines the VMs of the item's vCenter, if one exists, with the VMs of every datacenter
     * linked to the item.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getAllVmByDi(VmwareDiscoveryItem di)
            throws VirtualMachineServiceException {

        List<VirtualMachine> vms = new ArrayList<>();

        try {

            VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
            if (vc != null) {
                Collection<VirtualMachine> virtualCenterVms = getAllVmByVirtualCenter(vc);
                if (CollectionUtils.isNotEmpty(virtualCenterVms)) {
                    vms.addAll(virtualCenterVms);
                }
            }

            List<Datacenter> datacenters = datacenterService.getWithDiscoveryItem(di);
            for (Datacenter datacenter : datacenters) {
                Collection<VirtualMachine> dataCenterVms = getAllVmByDatacenter(datacenter);
                vms.addAll(dataCenterVms);
            }

            return vms;

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Recursive gather for a folder: subfolders first, then VMs on hosts or clusters placed in the
     * folder, then VMs of datacenters in the folder, and finally VMs whose folder is this one. The
     * host and cluster criteria are joined as a disjunction, and the query is skipped when both
     * are empty.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getAllVmByFolder(Folder folder) throws VirtualMachineServiceException {
        List<VirtualMachine> virtualMachines = new ArrayList<>();
        try {
            Collection<Folder> folders = folderService.getFolderContents(folder);

            if (CollectionUtils.isNotEmpty(folders)) {
                List<VirtualMachine> vmFolders = new ArrayList<>();
                for (Folder f : folders) {
                    Collection<VirtualMachine> vmFolder = getAllVmByFolder(f);
                    if (CollectionUtils.isNotEmpty(vmFolder)) {
                        vmFolders.addAll(vmFolder);
                    }
                }

                virtualMachines.addAll(vmFolders);
            }

            Collection<EsxHost> esxHosts = esxHostService.getFolderContents(folder);
            Collection<Cluster> clusters = clusterService.getFolderContents(folder);

            List<Object> criteria = new ArrayList<>(4);

            if (!esxHosts.isEmpty()) {
                criteria.add("host");
                criteria.add(esxHosts);
            }

            if (!clusters.isEmpty()) {
                criteria.add("cluster");
                criteria.add(clusters);
            }

            if (CollectionUtils.isNotEmpty(criteria)) {
                Collection<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, Restriction.asc("name").disjunction(),
                        criteria.toArray());
                virtualMachines.addAll(vms);
            }

            List<Datacenter> dcs = datacenterService.getFolderContents(folder);
            for(Datacenter dc : dcs) {
                virtualMachines.addAll(getAllVmByDatacenter(dc));
            }

            Collection<VirtualMachine> vms = getByFolder(folder);
            virtualMachines.addAll(vms);

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }

        return virtualMachines;
    }

    /**
     * VMs on any host, cluster or pool of the datacenter, as one disjunctive query ordered by
     * name. An empty list is returned without a query when the datacenter has none of the three.
     */
    @Transactional(readOnly = true)
    public Collection<VirtualMachine> getAllVmByDatacenter(Datacenter datacenter) throws VirtualMachineServiceException {

        try {
            Collection<EsxHost> esxHosts = esxHostService.getByDatacenter(datacenter);
            Collection<Cluster> clusters = clusterService.getForDatacenter(datacenter);
            Collection<ResourcePool> resourcePools = resourcePoolService.getByDatacenter(datacenter);

            List<Object> criteria = new ArrayList<>(4);
            if (!esxHosts.isEmpty()) {
                criteria.add("host");
                criteria.add(esxHosts);
            }

            if (!clusters.isEmpty()) {
                criteria.add("cluster");
                criteria.add(clusters);
            }

            if (!resourcePools.isEmpty()) {
                criteria.add("resourcePool");
                criteria.add(resourcePools);
            }

            if (criteria.isEmpty()) {
                return Collections.emptyList();
            }

            List<VirtualMachine> virtualMachines = gr.getMultipleByAttribute(VirtualMachine.class, Restriction.asc("name").disjunction(), criteria.toArray());

            return virtualMachines;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * A controller is treated as NVDIMM by its type or by a device label containing "NVDIMM" in
     * any letter case.
     */
    private boolean isNvDimmController(VirtualDevice device) { // NVDIMM Controller
        return ((device instanceof VirtualNVDIMMController)
                || (device.getDeviceInfo() != null && device.getDeviceInfo().getLabel().toUpperCase().contains("NVDIMM")));
    }

    /**
     * A module is a VirtualNVDIMM, or any device whose controller key is among the NVDIMM
     * controller keys collected so far.
     */
    private boolean isNvDimm(Set<Integer> nvdimmControllerKeys, VirtualDevice device) {
        return (device instanceof VirtualNVDIMM) // NVDIMM
                || (device.getControllerKey() != null && nvdimmControllerKeys.contains(device.getControllerKey()));
    }

    /**
     * True when any extraConfig key contains HDCS_AGENT and its value parses as true, ignoring
     * case; a null extraConfig gives false.
     */
    private boolean isVClsVm(VirtualMachineConfigInfo configInfo) {
        return configInfo.getExtraConfig() != null
                && Arrays.stream(configInfo.getExtraConfig())
                    .anyMatch(s -> s.getKey().contains(HDCS_AGENT) && Boolean.parseBoolean((String)s.getValue()));
    }

    /**
     * Registers the snapshot as a volatile object whose parent is the VM's MOR value, with its id
     * used as both identifier and name, and not obsolete immediately. Service errors are logged,
     * not thrown.
     */
    public void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setIntegrationObjectType(AwsVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(VmwareConstants.TYPE.VM)
                    .setParentIdentifier(vm.getMorId())
                    .setObjectType(VmwareConstants.TYPE.VMWARE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setObjectName(snapshotId)
                    .setObsoleteImmediately(false);
            volatileObjectService.create(createRequest);

        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Reports the removal of a snapshot registered by createSnapshotVolatileObject, using the same
     * parent and object identifiers. Errors are logged only.
     */
    public void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setIntegrationObjectType(AwsVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(VmwareConstants.TYPE.VM)
                    .setParentIdentifier(vm.getMorId())
                    .setObjectType(VmwareConstants.TYPE.VMWARE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId);
            volatileObjectService.reportRemoval(removeRequest);

        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Reattaches the VM so the entity's primary address can be read within this read-only
     * transaction.
     */
    @Transactional(readOnly = true)
    public String getPrimaryIpAddress(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            vm = gr.reattach(vm);
            return vm.getPrimaryIpAddress();
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Builds backup metadata from the stored VM: placement MORs (cluster, pool, host, folder,
     * config datastore), job and retention fields from the request, and per-disk and per-NIC maps.
     * The maps are LinkedHashMaps filled after being handed to the builder, so entries keep disk
     * and NIC order. A repeated disk name or MAC keeps the last entry, and a NIC without a network
     * maps to null.
     */
    @Transactional(readOnly = true)
    public VmMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest)
            throws VirtualMachineServiceException {

        try {
            VirtualMachine vm = gr.reattach((VirtualMachine)vmMetadataRequest.getSourceObject());
            VmwareDiscoveryItem di = vm.getDiscoveryItem();

            EsxHost host = vm.getHost();

            VirtualCenter vcenter = virtualCenterService.getWithDiscoveryItem(di);

            Map<String, VmMetadata.DatastoreInfo> diskMap = new LinkedHashMap<>();
            Map<String, VmMetadata.NetworkInfo> nicMap = new LinkedHashMap<>();

            VmMetadata metadata = new VmMetadata()
                    .setVcenterInstanceUuid(vcenter == null ? null : vcenter.getInstanceUuid())
                    .setClusterMorId(vm.getCluster() == null ? null : vm.getCluster().getMorId())
                    .setResourcePoolMorId(vm.getResourcePool() == null ? null : vm.getResourcePool().getMorId())
                    .setHostUuid(host == null ? null : host.getUuid())
                    .setHostMorId(host == null ? null : host.getMorId())
                    .setVmFolderMorId(vm.getFolder() == null ? null : vm.getFolder().getMorId())
                    .setConfigurationDatastore(createDatastoreInfo(vm.getConfigLocation()))
                    .setDiskDatastoreMap(diskMap)
                    .setNicNetworkMap(nicMap)
                    .setJobUuid(vmMetadataRequest.getJobUuid())
                    .setJobName(vmMetadataRequest.getJobName())
                    .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
                    .setExpired(vmMetadataRequest.getExpired())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy()))
                    .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
                    .setVmTemplate(vm.isVmTemplate())
                    .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo());

            for (VirtualDisk disk : vm.getVirtualDisks()) {
                diskMap.put(disk.getName(), createDatastoreInfo(disk.getDatastore()));
            }

            for (VirtualNic nic : vm.getVirtualNics()) {
                VmMetadata.NetworkInfo networkInfo = nic.getNetwork() == null ? null : new VmMetadata.NetworkInfo(nic.getNetwork().getMorId());
                nicMap.put(nic.getMac(), networkInfo);
            }

            return metadata;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    private VmMetadata.DatastoreInfo createDatastoreInfo(@N Datastore datastore) {
        return datastore == null ? null : new VmMetadata.DatastoreInfo(datastore.getMorId(), datastore.getUrl());
    }

    /**
     * Returns VMs of the discovery item with any of the instance UUIDs, dropping templates and
     * records of other items.
     */
    @Transactional(readOnly = true)
    public List<VirtualMachine> getByInstanceUuids(VmwareDiscoveryItem di, String[] instanceUuids) throws VirtualMachineServiceException {
        try {
            di = gr.reattach(di);
            List<VirtualMachine> virtualMachines = gr.getMultipleByAttribute(VirtualMachine.class, null, "instanceUuid", (Object[])instanceUuids);

            for (Iterator<VirtualMachine> iterator = virtualMachines.iterator(); iterator.hasNext(); ) {
                VirtualMachine vm = iterator.next();
                if (!vm.isSameDiscoveryItem(di) || vm.isVmTemplate()) {
                    iterator.remove();
                }
            }

            return virtualMachines;

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Returns FT VMs in the same order as the requested UUIDs, logging each UUID without a match.
     * Two VMs with the same instance UUID make Collectors.toMap throw, and that is wrapped.
     */
    @Transactional(readOnly = true)
    public List<VirtualMachine> getFaultToleranceVms(VmwareDiscoveryItem di, String[] instanceUuids) throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> ftVms = getByInstanceUuids(di, instanceUuids);
            Map<String, VirtualMachine> mapFtVMs = ftVms.stream().collect(Collectors.toMap(VirtualMachine::getInstanceUuid, Function.identity()));

            List<VirtualMachine> orderedFtVMs = new ArrayList<>();
            for (String instanceUuid : instanceUuids) {
                VirtualMachine vm = mapFtVMs.get(instanceUuid);
                if (vm != null) {
                    orderedFtVMs.add(vm);
                } else {
                    alerter.l7error("vmware.services.discovery.vm.ft.not.found", instanceUuid);
                }
            }

            return orderedFtVMs;

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Walks parents recursively, reattaching each one, and returns true as soon as a VirtualCenter
     * ancestor is found; false when the chain ends.
     */
    @Transactional(readOnly = true)
    public boolean hasVcenterParent(Hierarchical item) {
        Hierarchical parent = getParent(item);
        if (parent == null) {
            return false;
        } else if (parent instanceof VirtualCenter) {
            return true;
        } else {
            return hasVcenterParent(parent);
        }
    }

    private Hierarchical getParent(Hierarchical child) {
        return (Hierarchical) gr.reattach((Identifiable) child.getParent());
    }

    /**
     * Follows the secondary's FT info to the primary instance UUID within the same discovery item.
     * The candidate is returned only when its FT role is PRIMARY. An empty UUID, no match or a
     * non-primary role give null.
     */
    @Transactional(readOnly = true)
    public VirtualMachine getPrimaryVm(VirtualMachine secondaryVm) throws VirtualMachineServiceException {
        try {
            secondaryVm = gr.reattach(secondaryVm);
            FaultToleranceConfigInfo ftInfo = secondaryVm.getFaultToleranceConfigInfo();
            String primaryInstanceUuid = ftInfo.getPrimaryInstanceUuid();

            if (org.apache.commons.lang3.StringUtils.isEmpty(primaryInstanceUuid)) {
                return null;
            }

            List<VirtualMachine> list = getByInstanceUuids(secondaryVm.getDiscoveryItem(), new String[]{primaryInstanceUuid});
            if (list.isEmpty()) {
                return null;
            }

            VirtualMachine primaryVm = list.get(0);
            if (primaryVm.getFaultToleranceConfigInfo().getRole() == FaultToleranceConfigInfo.ROLE.PRIMARY) {
                return primaryVm;
            }

            return null;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Registers the VM file into the datacenter's VM folder on the host's compute-resource pool,
     * as a VM rather than a template, and waits for the task. It then returns the child whose
     * unescaped name and path both match. The caller's ServiceInstance is not logged out here.
     */
    public com.vmware.vim25.mo.VirtualMachine registerVm(RegisterVmRequest request)
            throws VirtualMachineServiceException {
        try {
            ServiceInstance si = request.getSi();
            String vmPath = request.getVmPath();
            String vmName = request.getVmName();

            HostSystem container = VmwareUtils.createHostSystem(request.getHostMorId(), si);
            com.vmware.vim25.mo.Datacenter dc = VmwareUtils.createDc(request.getDatacenterMorId(), si);
            com.vmware.vim25.mo.Folder vmFolder = dc.getVmFolder();

            alerter.l7info("vmware.services.vm.register.start", vmName, vmPath);

            Task task = vmFolder.registerVM_Task(vmPath, vmName, false,
                    ((ComputeResource) container.getParent()).getResourcePool(), container);

            String result = task.waitForTask();
            if (!"success".equalsIgnoreCase(result)) {
                throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.register.failed",
                        VmwareUtils.getTaskFailureReason(task)));
            }

            ManagedEntity[] allVms = vmFolder.getChildEntity();
            for (ManagedEntity managedEntity : allVms) {
                if (managedEntity instanceof com.vmware.vim25.mo.VirtualMachine) {
                    com.vmware.vim25.mo.VirtualMachine vm = (com.vmware.vim25.mo.VirtualMachine) managedEntity;
                    if (vmName.equals(StringUtils.unescapeVmwareUrlChars(vm.getName())) && vmPath.equals(VmwareUtils.getVmPath(vm))) {
                        return vm;
                    }
                }
            }

            throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.register.failed2", vmName));
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The connection is opened with try-with-resources, so it is closed even when unregistering
     * fails; errors are wrapped.
     */
    public void unregisterVm(VmwareDiscoveryItem di, String vmMorId)
            throws VirtualMachineServiceException {
        try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
            com.vmware.vim25.mo.VirtualMachine vm = VmwareUtils.createVm(vmMorId, si);
            vm.unregisterVM();
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Delegates to the DAO in a read-only transaction; no wrapping is applied to failures.
     */
    @Transactional(readOnly = true)
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        return virtualMachineDao.countVmTypes(vidList);
    }

    /**
     * Resolves any inventory vid and casts it. A vid of another type fails the cast, which is
     * wrapped like other errors.
     */
    @Transactional(readOnly = true)
    public VirtualMachine getByVid(String vid) throws VirtualMachineServiceException {
        try {
            return (VirtualMachine) InventoryUtils.get(gr, vid);

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Delegates to the DAO for the master-tenant vids of VMs on the given host ids, in a read-only
     * transaction.
     */
    @Transactional(readOnly = true)
    public List<String> getVmMastertenantVids(List<Long> hostIds) {
        return virtualMachineDao.getVmMastertenantVids(hostIds);
    }
}
