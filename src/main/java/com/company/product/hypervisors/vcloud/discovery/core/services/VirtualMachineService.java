/*
 * Keeps the inventory records for vCloud Director virtual machines and carries out actions on the
 * matching vCenter VMs. Two discovery paths feed the records. store builds or refreshes a VM, with
 * its nics and disks, from a vCloud VmRecord. discover takes an exclusive lock and enriches an
 * existing VM from a live vSphere VirtualMachine. Both give the VM and its children one timestamp
 * and drop children with a different one. Other methods use VcloudUtils to reach vCenter or vCloud
 * for power, snapshot, destroy and metadata work, or walk the vApp, VDC, organization and director
 * lookups through the GenericResolver. Most public methods wrap any Throwable in
 * VirtualMachineServiceException; the two volatile-object reporters log failures instead.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.call.DiscoverVmRequest;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirectorHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.RevertFromSnapshotRequest;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.UpdateVmDevicesResponse;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.UpdateVmDisksResponse;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualDiskServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceCommunicationException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.info.VmIdentityInfo;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.hypervisors.vcloud.volatiles.VcloudVolatileObjectServiceIntegration;
import com.company.product.libs.vcloud.model.GuestCustomizationSection;
import com.company.product.libs.vcloud.model.Metadata;
import com.company.product.libs.vcloud.model.MetadataEntry;
import com.company.product.libs.vcloud.model.NetworkConnectionSection;
import com.company.product.libs.vcloud.model.VmDiskSettings;
import com.company.product.libs.vcloud.model.VmExtraConfig;
import com.company.product.libs.vcloud.model.VmNetworkConnection;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.model.VmVirtualHardware;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineGuestSummary;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineStorageInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.VirtualNVDIMM;
import com.vmware.vim25.VirtualNVDIMMController;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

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
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under an explicit bean name so it can be told apart from other VirtualMachineService
 * beans; all state here is injected collaborators plus two constants, so the bean holds no
 * per-call data.
 */
@Service("VcloudVirtualMachineService")
public class VirtualMachineService {

    /**
     * Discovery alerter used for localized log lines and for the updated-VM event; discover also
     * sets, replaces and resets its log prefix, so that prefix is shared state for the duration of
     * a discover call.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Resolver behind every persistence step here: reattaching detached entities to the session,
     * attribute queries, saves, removals and flushes.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Used only by discover, which takes an exclusive DISCOVER lock on the VM record before
     * changing it and releases it in the finally block.
     */
    @Autowired
    private LockService lockService;

    @Autowired
    private VappService vappService;

    @Autowired
    private VirtualDatacenterService virtualDatacenterService;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private VcloudDirectorService vcloudDirectorService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private DatastoreService datastoreService;

    @Autowired
    private VirtualDiskService virtualDiskService;

    @Autowired
    private VirtualNicService virtualNicService;

    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Single owner identity for every lock this service requests, so all discovery locks taken
     * here share one owner.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("vCloud Director VirtualMachine service");
    /**
     * Substring searched for in extra-config keys by isVClsVm; a key containing it with a value
     * that parses as true marks the VM as a vCLS VM.
     */
    private static final String HDCS_AGENT = "HDCS.agent";


    /**
     * Runs in a writable transaction that rolls back on any Throwable; the catch rethrows
     * everything wrapped, so a failure at any step undoes the VM, nic and disk changes together.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine store(VmRecord recVm, Vapp vApp) throws VirtualMachineServiceException {
        try {
            // reattach vdc and vc to session
            VirtualDatacenter vdc = gr.reattach(vApp.getVdc());
            VirtualCenter vc = gr.reattach(vdc.getVirtualCenter());

            // search the corresponding VirtualMachine of the vdc by instance uuid
            VirtualMachine vm = getVmOfVdcByInstanceUuid(VcloudUtils.toMorId(recVm.getId()), vdc);

            // A new record has no id, which later means no nic or disk queries and no
            // VirtualMachineUpdatedEvent for this pass.
            if (vm == null) {
                vm = new VirtualMachine();
            }

            // the vm, its nics and disks share the same discovery time
            DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();

            // The config datastore is looked up by MoRef within this vCenter and created through
            // datastoreService when missing, so configLocation is not left unset by an unknown
            // datastore.
            Datastore configLocation = gr.getSingleByAttribute(Datastore.class, null, "morId", recVm.getDatastoreMoRef(), "virtualCenter", vc);
            if (configLocation == null) {
                configLocation = datastoreService.store(recVm.getDatastoreMoRef(), vc);
            }

            // The storage profile is looked up by uuid within this VDC only; when none matches,
            // null is stored as the VM's profile.
            String uuid = VcloudUtils.toMorId(recVm.getVmStorageProfile().getId());
            VdcStorageProfile storageProfile = gr.getSingleByAttribute(VdcStorageProfile.class, null, "uuid", uuid, "usedInVdc", vdc);

            // CBT counts as on only when the ctkEnabled extra-config entry exists and its value
            // parses as true (case-insensitive); a missing entry or any other value leaves it
            // false.
            boolean isCbtEnabled = false;
            VmExtraConfig cbtConfig = recVm.getVmExtraConfigByKey("ctkEnabled");
            if (cbtConfig != null && Boolean.parseBoolean(cbtConfig.getValue()))  {
                isCbtEnabled = true;
            }

            // The host is resolved by MoRef within this vCenter and may be null; null is then
            // stored as the VM's host.
            Host host = gr.getSingleByAttribute(Host.class, null, "morId", recVm.getHostMoRef(), "virtualCenter", vc);

            // store VM
            vm
                .setPowerState(VcloudUtils.convertPowerState(recVm.getStatus()))
                .setInstanceUuid(VcloudUtils.toMorId(recVm.getId()))
                .setMorId(recVm.getVmMoRef())
                .setVAppScopedLocalId(recVm.getvAppScopedLocalId())
                .setHost(host)
                .setDescription(recVm.getDescription())
                .setCoreCount(Integer.parseInt(recVm.getVmSpecSection().getNumCpus()))
                .setMemorySize(Long.parseLong(recVm.getVmSpecSection().getMemoryInMb()))
                .setHwVersion(Long.parseLong(recVm.getVmSpecSection().getHardwareVersion().split("-")[1]))
                .setSize(recVm.getVmSpecSection().getVmDisksSizeInByte())
                .setConfigLocation(configLocation)
                .setStorageProfile(storageProfile)
                .setCbtEnabled(isCbtEnabled)
                .setGuestId(recVm.getVmSpecSection().getOsType())
                .setDeployed(recVm.getDeployed())
                .setStatus(recVm.getStatus())
                .setUpdated(currentDatetime)
                .setCondition(Hierarchical.CONDITION.NORMAL);
            // The chain above parses the spec section as numbers: core count with parseInt, memory
            // with parseLong, and hardware version as the part after the first dash, e.g. "vmx-14"
            // gives 14. A value with no dash or a non-number throws, and the catch wraps it. This
            // second chain resets flags to zero and marks the VM supported and non-template; only
            // discover recalculates the supported state.
            vm
                .setFlags(0L)
                .setName(recVm.getName())
                .setVapp(vApp)
                .setTemplate(false)
                .setSupported(true)
                .setIsReplica(false)
                .setAdded(currentDatetime);

            alerter.l7info("vcloud.services.discovery.found.vm", vm.getName());

            // With no network connections in the record, every nic of an existing VM is cleared,
            // not just the stale ones.
            if (recVm.getVmNetworkConnections() != null) {
                // Step through and store nics
                updateVmNicSettings(vm, recVm, vApp, currentDatetime);
            } else {
                if (vm.getVirtualNics() != null)  {
                    vm.getVirtualNics().clear();
                }
            }

            // Same rule for disks: no disk settings in the spec section clears the whole disk
            // collection.
            if (recVm.getVmSpecSection().getVmDiskSettings() != null) {
                updateVmDiskSettings(vm, recVm, vc, vdc, currentDatetime);
            } else {
                if (vm.getVirtualDisks() != null) {
                    vm.getVirtualDisks().clear();
                }
            }

            // Only VMs that were already persisted raise the updated event; a VM created in this
            // pass gets none.
            if (vm.getId() != null) {
                alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                        new VirtualMachineUpdatedEvent(
                                InventoryTypeService.toVid(vm),
                                vm.getName(), vm.getIpAddresses()
                        )
                );
            }

            // updating info in db
            return gr.save(vm);

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * For each network connection, reuses the VM's persisted nic with the same MAC or creates one,
     * links it to the vApp network of the same name, stamps it with the shared time and adds it to
     * the VM. Nics not stamped in this pass are then removed. The IPs of all connections replace
     * the VM's address list only when there is at least one.
     */
    private void updateVmNicSettings(VirtualMachine vm, VmRecord recVm, Vapp vApp,
                                     DateTime currentDatetime) {
        VirtualNic virtualNic;
        List<String> ipList = new ArrayList<>();
        for (VmNetworkConnection networkConnection : recVm.getVmNetworkConnections()) {
            ipList.add(networkConnection.getIpAddress());
            virtualNic = null;
            // A VM without an id cannot own persisted nics yet, so the lookup is skipped and every
            // nic is new.
            if (vm.getId() != null) {
                // pick up everything about this nic if possible
                virtualNic = gr.getSingleByAttribute(
                        VirtualNic.class, null, "mac", networkConnection.getMacAddress(), "installedInVm", vm);
            }

            // create/populate the nic
            if (virtualNic == null) {
                virtualNic = new VirtualNic();
                virtualNic.setMac(networkConnection.getMacAddress())
                    .setInstalledInVm(vm);
            }

            // The vApp network is matched by name inside this vApp only; no match stores null as
            // the nic's network.
            VappNetwork vappNetwork = gr.getSingleByAttribute(VappNetwork.class, null,
                    "name", networkConnection.getNetwork(), "usedInVapp", vApp);

            virtualNic
                    .setName(networkConnection.getNetwork())
                    .setNetwork(vappNetwork)
                    .setUpdated(currentDatetime);

            alerter.l7info("vcloud.services.discovery.found.vm.network", virtualNic.getName(), vm.getName());

            vm.getVirtualNics().add(virtualNic);
        }

        // remove all nics not seen in this discovery
        Iterator<VirtualNic> iterator = vm.getVirtualNics().iterator();
        while (iterator.hasNext()) {
            VirtualNic nic = iterator.next();
            // Keeps nics stamped in this pass and drops the rest; e.g. with connections for two
            // MACs stamped at T and an older nic stamped at T0, only the T0 nic is removed.
            if (!nic.getUpdated().equals(currentDatetime)) {
                alerter.l7info("vcloud.services.discovery.removing.nic", nic.getName(), RenderingUtils.obfuscate(nic.getMac()));
                iterator.remove();
            }
        }
        // An empty list leaves the previously stored addresses in place instead of clearing them.
        if (ipList.size() > 0) {
            vm.setIpAddresses(ipList);
        }
    }

    /**
     * Mirrors the nic updater for disks: reuses or creates each disk by numeric identifier,
     * resolves its datastore and storage profile, sets sizes from the MB value and stamps it. It
     * removes unstamped disks and finally asks vCenter for real allocated sizes. A datastore
     * failure propagates to store; a vCenter failure does not.
     */
    private void updateVmDiskSettings(VirtualMachine vm, VmRecord recVm, VirtualCenter vc, VirtualDatacenter vdc,
                                      DateTime currentDatetime) throws DatastoreServiceException {

        VirtualDisk virtualDisk;
        // Map from disk id to datastore MoRef, read per disk below.
        Map<String, String> vmDiskDatastoresMap = recVm.getVmDiskDatastores();
        for (VmDiskSettings diskSettings : recVm.getVmSpecSection().getVmDiskSettings()) {

            String datastoreMorId = vmDiskDatastoresMap.get(diskSettings.getDiskId());

            // The hardware item for this disk id, looked up with the type code given, is used only
            // for its element name as the disk's name.
            VmVirtualHardware diskInfo = recVm.getVmVirtualHardwareByIdAndType(diskSettings.getDiskId(),
                    "17");

            // The textual disk id becomes the integer identifier that matches persisted disks of
            // this VM; a non-numeric id throws and aborts store.
            Integer diskId =  Integer.parseInt(diskSettings.getDiskId());

            virtualDisk = null;
            if (vm.getId() != null) {
                // pick up everything about this disk if possible
                virtualDisk = gr.getSingleByAttribute(
                        VirtualDisk.class, null, "identifier", diskId, "installedInVm", vm);
            }

            // create/populate/update the disk
            if (virtualDisk == null) {
                // New disks start valid; existing disks keep their stored validity.
                virtualDisk = new VirtualDisk();
                virtualDisk
                        .setIdentifier(diskId)
                        .setInstalledInVm(vm)
                        .setValid(true);
            }

            // As for the config datastore, an unknown datastore MoRef is created through
            // datastoreService instead of leaving the disk without one.
            Datastore datastore = gr.getSingleByAttribute(Datastore.class, null, "morId", datastoreMorId, "virtualCenter", vc);
            if (datastore == null) {
                datastore = datastoreService.store(datastoreMorId, vc);
            }

            // handling storage profile
            String storageProfileUuid = VcloudUtils.toMorId(diskSettings.getStorageProfile().getId());
            VdcStorageProfile storageProfile = gr.getSingleByAttribute(VdcStorageProfile.class, null, "uuid", storageProfileUuid, "usedInVdc", vdc);

            // All three sizes start as the MB size times 1024, e.g. 40960 MB gives 41943040 KB.
            // calculateAllocatedSize below may refine allocated values from vCenter, and if that
            // step fails these figures stay as set here.
            virtualDisk
                    .setName(diskInfo.getElementName())
                    // disk size is given in MB and stored in KB
                    .setCapacityInKb(Long.parseLong(diskSettings.getSizeMb()) * 1024L)
                    .setAllocatedInKb(Long.parseLong(diskSettings.getSizeMb()) * 1024L)
                    .setAllocatedWithSnapshotsInKb(Long.parseLong(diskSettings.getSizeMb()) * 1024L)
                    .setDatastore(datastore)
                    .setStorageProfile(storageProfile)
                    .setType(VirtualDisk.TYPE.FLAT)
                    .setUpdated(currentDatetime);

            alerter.l7info("vcloud.services.discovery.found.vm.disk", virtualDisk.getName(), vm.getName());

            vm.getVirtualDisks().add(virtualDisk);
        }

        // remove all disks not seen in this discovery
        Iterator<VirtualDisk> iterator = vm.getVirtualDisks().iterator();
        while (iterator.hasNext()) {
            VirtualDisk disk = iterator.next();
            // Same stale-child rule as for nics: any disk whose updated value is not this pass's
            // instant is removed.
            if (!disk.getUpdated().equals(currentDatetime)) {
                alerter.l7info("vcloud.services.discovery.removing.disk", disk.getName(), disk.isValid());
                iterator.remove();
            }
        }

        // connect to VC to calculate allocated size of the disks
        CloseableServiceInstance si = null;
        // Allocated sizes come from the vSphere layoutEx of the VM found by MoRef. Any failure
        // here, connection included, is only logged and the method returns, so store still saves
        // the VM with the MB-based sizes.
        try {

            si = VcloudUtils.createServiceInstance(vc);
            // create VM
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(vm.getMorId(), si);
            virtualDiskService.calculateAllocatedSize(vm.getVirtualDisks(), vmwareVm.getLayoutEx());
        } catch (Throwable t) {
            alerter.error(t);
            return;
        } finally {
            // The service instance is closed on every path, including the early return from the
            // catch.
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * With now set, the removal is flushed at once so its effect is visible to later queries in
     * the same session; otherwise it waits for the next flush.
     */
    public void remove(VirtualMachine vm, boolean now) throws VirtualMachineServiceException {
        try {
            if (now) {
                gr.removeAndFlush(vm);
            } else {
                gr.remove(vm);
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Deletes the VM in vCloud by instance uuid; connection details come from the discovery item
     * of the VM's vApp. A not-exists error counts as success, so deleting an already deleted VM
     * does not fail.
     */
    public void destroyVm(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            // A one-element array lets the lambda pass the host info out, since locals captured by
            // the lambda must be effectively final.
            VcloudDirectorHostInfo[] hostInfo = new VcloudDirectorHostInfo[1];
            // The vApp and discovery item are read inside gr.read so the lazy associations can
            // load; only the host info leaves that block.
            gr.read(() -> {
                Vapp vapp = gr.reattach(vm).getVapp();
                VcloudDiscoveryItem di = vapp.getDiscoveryItem();
                hostInfo[0] = VcloudUtils.toHostInfo(di);
            });

            try {
                // Try-with-resources closes the vCloud service even when deleteVm throws.
                try (VcloudService vCloudService = VcloudUtils.createVcloudService(hostInfo[0])) {
                    vCloudService.deleteVm(vm.getInstanceUuid());
                }
            } catch (Throwable t) {
                // Only entity-does-not-exist errors are swallowed; any other error goes to the
                // outer catch and is wrapped.
                if (!VcloudUtils.isEntityDoesNotExistException(t)) {
                    // rethrow the exception
                    throw t;
                }
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Destroys a VM directly in vCenter with explicit credentials. The steps are: connect, check
     * the VM's condition, power it off if it is on, then destroy it, waiting on each task. A VM
     * that is already gone counts as done, whether the condition check or a not-found error says
     * so.
     */
    public void destroyVmOnVcenterSide(String morId, VirtualCenterHostInfo hostInfo) throws VirtualMachineServiceException {
        CloseableServiceInstance si = null;
        try {
            alerter.l7info("vcloud.services.vm.destroy.start", morId);

            // connect to VC
            si = VcloudUtils.createServiceInstance(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(),
                    hostInfo.getPassword());

            // create VM
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(morId, si);

            Hierarchical.CONDITION condition = VcloudUtils.resolveCondition(vmwareVm);

            // Checking the condition before any task lets a missing VM end quietly without
            // starting power-off or destroy.
            if (condition == Hierarchical.CONDITION.NOT_FOUND) {
                alerter.l7info("vcloud.services.vm.destroy.finish2", morId);
                return;
            }

            if (vmwareVm.getRuntime() != null) {
                VirtualMachinePowerState state = vmwareVm.getRuntime().getPowerState();

                // Only a powered-on VM is powered off first; a suspended or powered-off VM goes
                // straight to destroy.
                if (VirtualMachinePowerState.poweredOn.equals(state)) {
                    // power off
                    Task powerOffTask = vmwareVm.powerOffVM_Task();

                    String result = powerOffTask.waitForTask();
                    // Any task result other than "success" (case-insensitive) aborts with the
                    // task's failure reason; for power-off this means destroy is never attempted.
                    if (!"success".equalsIgnoreCase(result)) {
                        throw new VirtualMachineServiceException(Lang.get("vcloud.services.vm.destroy.failed2",
                                VcloudUtils.getTaskFailureReason(powerOffTask)));
                    }
                }
            }

            Task task = vmwareVm.destroy_Task();
            String result = task.waitForTask();
            if (!"success".equalsIgnoreCase(result)) {
                throw new VirtualMachineServiceException(Lang.get("vcloud.services.vm.destroy.failed", VcloudUtils.getTaskFailureReason(task)));
            }

            alerter.l7info("vcloud.services.vm.destroy.finish", morId);
        } catch (Throwable t) {
            // Every Throwable from the steps above passes here, including the task-failure
            // exceptions thrown in this method. Not-found errors are logged and treated as
            // finished; everything else is wrapped once more.
            if (VcloudUtils.isNotFoundException(t)) {
                alerter.error(t);
                alerter.l7info("vcloud.services.vm.destroy.finish3", morId);
                return;
            }
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Read-only transaction that does not roll back on failure; it only needs the session to reach
     * the VM's vCenter for host info. The boolean from snapshotService is returned unchanged.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public boolean createSnapshot(VirtualMachine vm, final String snapshotName, final String snapshotDescription) throws VirtualMachineServiceException {
        try {
            vm = gr.reattach(vm);

            final String vmMorId = vm.getMorId();

            CreateSnapshotRequest request = new CreateSnapshotRequest()
                    .setHostInfo(VcloudUtils.createHostInfo(vm.getVirtualCenter()))
                    .setSnapshotName(snapshotName)
                    .setSnapshotDescription(snapshotDescription)
                    .setVmMorId(vmMorId);

            return snapshotService.create(request);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Delegates with the entity as given, without reattaching, so any session needs are left to
     * snapshotService.
     */
    public void removeSnapshot(VirtualMachine vm, String snapshotToRemoveName) throws VirtualMachineServiceException {
        try {
            snapshotService.remove(vm, snapshotToRemoveName);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Same pattern as createSnapshot: reattach for the vCenter host info, then a request naming
     * the snapshot and the VM MoR id.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void revertVmToSnapshot(VirtualMachine vm, String snapshotName) throws VirtualMachineServiceException {
        try {
            vm = gr.reattach(vm);

            final String vmMorId = vm.getMorId();

            RevertFromSnapshotRequest request = new RevertFromSnapshotRequest()
                    .setHostInfo(VcloudUtils.createHostInfo(vm.getVirtualCenter()))
                    .setSnapshotName(snapshotName)
                    .setVmMorId(vmMorId);

            snapshotService.revert(request);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Registers the snapshot as a volatile object under the VM's MoR id, with the snapshot id as
     * both identifier and name, and not obsolete at once. Failures are only logged, so the calling
     * snapshot flow goes on without the registration.
     */
    public void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.VCLOUD)
                    .setIntegrationObjectType(VcloudVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(VcloudConstants.TYPE.VCLOUD_VM)
                    .setParentIdentifier(vm.getMorId())
                    .setObjectType(VcloudConstants.TYPE.VCLOUD_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setObjectName(snapshotId)
                    .setObsoleteImmediately(false);
            volatileObjectService.create(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Uses the same hypervisor type, integration type, parent and object types and identifiers as
     * createSnapshotVolatileObject, so the removal report matches the record created there;
     * failures are only logged.
     */
    public void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.VCLOUD)
                    .setIntegrationObjectType(VcloudVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(VcloudConstants.TYPE.VCLOUD_VM)
                    .setParentIdentifier(vm.getMorId())
                    .setObjectType(VcloudConstants.TYPE.VCLOUD_SNAPSHOT)
                    .setObjectIdentifier(snapshotId);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * A null timestamp means now; discovery passes its own timestamp so the VM lines up with the
     * pass's stale checks.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setCondition(VirtualMachine vm, Hierarchical.CONDITION condition, @N DateTime currentDatetime) throws VirtualMachineServiceException {
        try {
            vm = gr.reattach(vm);
            vm.setCondition(condition);
            vm.setUpdated((currentDatetime == null) ? DatetimeUtils.getCurrentDatetime() : currentDatetime);
            gr.save(vm);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Reattaches before changing the power state so the save works on the session's instance.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setPowerState(VirtualMachine vm, VmSummaryProvider.POWER_STATE powerState) throws VirtualMachineServiceException {
        try {
            vm = gr.reattach(vm);
            vm.setPowerState(powerState);
            gr.save(vm);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Unlike the single-VM overload, the entities are not reattached; the whole collection goes to
     * one save call.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setPowerState(Collection<VirtualMachine> vmList, VmSummaryProvider.POWER_STATE powerState) throws VirtualMachineServiceException {
        try {
            for (VirtualMachine vm : vmList) {
                vm.setPowerState(powerState);
            }
            gr.save(vmList);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Removes every VM of the vApp, flushing on the first removal and every fiftieth after it.
     * E.g. with 120 VMs, indices 0, 50 and 100 flush, and removals 101 to 119 wait for the
     * surrounding session flush.
     */
    public void removeAllByVapp(Vapp vapp) throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> vmList = gr.getMultipleByAttribute(VirtualMachine.class, null, "vapp", vapp);
            int flushCounter = 0;
            for (VirtualMachine vm : vmList) {
                // for remove operation flush once every 50 items to increase a performance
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
     * Uses the NAME_ASC_CI restriction for the vApp's VMs, unlike the unrestricted query in
     * removeAllByVapp.
     */
    public List<VirtualMachine> getByVapp(Vapp vapp) throws VirtualMachineServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "vapp", vapp);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Concatenates the per-vApp lists in the order vappService returns the vApps; each list keeps
     * getByVapp's ordering. An inner failure arrives already wrapped and is wrapped again here.
     */
    public List<VirtualMachine> getByVirtualDatacenter(VirtualDatacenter vdc) throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> virtualMachines = new ArrayList<>();
            List<Vapp> vapps = vappService.getByVirtualDatacenter(vdc);
            for (Vapp vapp : vapps) {
                List<VirtualMachine> vms = getByVapp(vapp);
                if (vms != null && vms.size() > 0) {
                    virtualMachines.addAll(vms);
                }
            }

            return virtualMachines;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Same aggregation one level up: VMs of every VDC of the organization, in the order the VDCs
     * are returned.
     */
    public List<VirtualMachine> getByOrganization(Organization org) throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> virtualMachines = new ArrayList<>();
            List<VirtualDatacenter> vdcs = virtualDatacenterService.getByOrganization(org);
            for (VirtualDatacenter vdc : vdcs) {
                List<VirtualMachine> vms = getByVirtualDatacenter(vdc);
                if (vms != null && vms.size() > 0) {
                    virtualMachines.addAll(vms);
                }
            }

            return virtualMachines;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Top of the chain: organizations are found through the director's discovery item, and their
     * VMs are gathered through the organization and VDC levels.
     */
    public List<VirtualMachine> getByVcloudDirector(VcloudDirector vcd) throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> virtualMachines = new ArrayList<>();
            List<Organization> orgs = organizationService.getWithDiscoveryItem(vcd.getDiscoveryItem());
            for (Organization org : orgs) {
                List<VirtualMachine> vms = getByOrganization(org);
                if (vms != null && vms.size() > 0) {
                    virtualMachines.addAll(vms);
                }
            }

            return virtualMachines;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }

    }

    /**
     * Resolves the director for the item and returns a new list with its VMs; an empty result
     * gives an empty list, not null.
     */
    public List<VirtualMachine> getByDiscoveryItem(VcloudDiscoveryItem di) throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> virtualMachines = new ArrayList<>();
            VcloudDirector vcd = vcloudDirectorService.getWithDiscoveryItem(di);
            List<VirtualMachine> vms = getByVcloudDirector(vcd);
            if (vms != null && vms.size() > 0) {
                virtualMachines.addAll(vms);
            }

            return virtualMachines;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Returns null when the vApp has no VM with this MoR id; discover relies on that to skip
     * unknown VMs.
     */
    public VirtualMachine getByMorIdAndVapp(String morId, Vapp vapp) throws VirtualMachineServiceException {
        try {
            return gr.getSingleByAttribute(VirtualMachine.class, null, "morId", morId, "vapp", vapp);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The MoR id query is not limited to one discovery item, so the loop drops VMs of other items
     * and keeps only those of di, in query order.
     */
    @Transactional(readOnly = true)
    public List<VirtualMachine> getByDiscoveryItem(VcloudDiscoveryItem di, final String morId) throws VirtualMachineServiceException {
        try {
            di = gr.reattach(di);
            List<VirtualMachine> list = gr.getMultipleByAttribute(VirtualMachine.class, null, "morId", morId);
            Iterator<VirtualMachine> it = list.iterator();
            while (it.hasNext()) {
                VirtualMachine vm = it.next();
                if (!vm.isSameDiscoveryItem(di)) {
                    it.remove();
                }
            }
            return list;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Instance uuids are queried across all vApps and discovery items, so the list may hold more
     * than one record.
     */
    public List<VirtualMachine> getByInstanceUuid(String uuid) throws VirtualMachineServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, null, "instanceUuid", uuid);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Looks up VMs of the VMware discovery model by BIOS uuid and discards those on standalone
     * hosts. One remaining VM is returned directly. With zero or several, the first whose stored
     * IP matches one of the given addresses wins, otherwise null. Errors during matching are
     * logged and give the result found so far.
     */
    @Transactional(readOnly = true)
    public com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine getVmwareVmByBiosUuid(String biosUuid, List<InetAddress> addressList) throws VirtualMachineServiceException {
        try {
            List<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine> vmList = gr.getMultipleByAttribute(
                    com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine.class, null, "uuid", biosUuid);

            Iterator<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine> iterator = vmList.iterator();
            while (iterator.hasNext()) {
                com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm = iterator.next();
                if (vm.getHost().isStandalone()) {
                    iterator.remove();
                }
            }

            com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm = null;

            if (vmList.size() == 1) {
                vm = vmList.get(0);
            } else {
                // try to detect VM by matching IP addresses
                try {
                    // Addresses are compared as text from getHostAddress, so a VM matches only
                    // when its stored IP string is identical to that form.
                    Set<String> filterAddresses = new HashSet<>(addressList.size());
                    filterAddresses.addAll(addressList.stream().map(InetAddress::getHostAddress).collect(Collectors.toList()));

                    for (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine virtualMachine : vmList) {
                        for (String address: virtualMachine.getIpAddresses()) {

                            if (filterAddresses.contains(address)) {
                                vm = virtualMachine;
                                // The break leaves only the address loop; the check just below
                                // returns the match and ends the outer loop.
                                break;
                            }
                        }

                        if (vm != null) {
                            return vm;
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
     * Builds backup metadata from the stored VM, its host and vCenter, and the savepoint request,
     * then adds live data read from vCloud. Any failure, the vCloud calls included, aborts the
     * whole collection with a wrapped exception.
     */
    @Transactional(readOnly = true)
    public VmMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest, String vappUuid)
            throws VirtualMachineServiceException {
        try {
            VirtualMachine vm = gr.reattach(vmMetadataRequest.getSourceObject());

            vm.getDiscoveryItem();

            Host host = vm.getHost();

            VirtualCenter vcenter = vm.getVirtualCenter();

            // Insertion-ordered maps keep disks and nics in the VM's collection order; disks with
            // the same name or nics with the same MAC collapse into one entry, and the later one
            // wins.
            Map<String, VmMetadata.DatastoreInfo> diskMap = new LinkedHashMap<>();
            Map<String, VmMetadata.NetworkInfo> nicMap = new LinkedHashMap<>();

            // Missing host or vCenter give null fields instead of failing, and the config
            // datastore goes through the null-safe createDatastoreInfo.
            VmMetadata metadata = new VmMetadata()
                    .setVcenterInstanceUuid((vcenter == null) ? null : vcenter.getInstanceUuid())
                    .setHostUuid((host == null) ? null : host.getUuid())
                    .setHostMorId((host == null) ? null : host.getMorId())
                    .setVappUuid(vappUuid)
                    .setVmUuid(vm.getInstanceUuid())
                    .setVAppScopedLocalId(vm.getVAppScopedLocalId())
                    .setDescription(vm.getDescription())
                    .setConfigurationDatastore(createDatastoreInfo(vm.getConfigLocation()))
                    .setDiskDatastoreMap(diskMap)
                    .setNicNetworkMap(nicMap)
                    .setJobUuid(vmMetadataRequest.getJobUuid())
                    .setJobName(vmMetadataRequest.getJobName())
                    .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
                    .setExpired(vmMetadataRequest.getExpired())
                    .setProtectedPolicy(
                            DtoHelperService.convertTo(
                                    PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                                    vmMetadataRequest.getProtectedPolicy()
                            )
                    )
                    .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
                    .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo());

            // Each disk name maps to its datastore's MoR id and name, or to null when the disk has
            // no datastore.
            for (VirtualDisk disk : vm.getVirtualDisks()) {
                diskMap.put(disk.getName(), createDatastoreInfo(disk.getDatastore()));
            }

            for (VirtualNic nic : vm.getVirtualNics()) {
                // A nic without a linked vApp network maps its MAC to null instead of being left
                // out.
                VmMetadata.NetworkInfo networkInfo = (nic.getNetwork() == null) ? null : new VmMetadata.NetworkInfo(nic.getNetwork().getName());
                nicMap.put(nic.getMac(), networkInfo);
            }

            // Runs after the stored fields are set, so the metadata list and raw XML sections from
            // vCloud are added to the object that is returned.
            updateFromPhysicalVm(vm, metadata);

            return metadata;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The metadata list is set before any vCloud call, so the result has a list, maybe empty,
     * whenever this method completes. Each metadata entry is copied field by field. The network
     * connection and guest customization sections are stored as raw XML only when vCloud returns
     * them and rendering yields a value.
     */
    private void updateFromPhysicalVm(VirtualMachine vm, VmMetadata metadata) throws Exception {
        try (VcloudService vCloudService = VcloudUtils.createVcloudService(VcloudUtils.toHostInfo(gr, vm))) {

            List<VmMetadata.Metadata> metadataList = new ArrayList<>();
            metadata.setMetadatas(metadataList);

            Metadata rawMetadata = vCloudService.getVmMetadata(vm.getInstanceUuid());
            if (rawMetadata != null && rawMetadata.getEntries() != null && rawMetadata.getEntries().size() > 0) {
                for (MetadataEntry rec : rawMetadata.getEntries()) {
                    VmMetadata.Metadata data = new VmMetadata.Metadata();
                    data.setKey(rec.getKey());
                    data.setType(rec.getType());
                    data.setValue(rec.getValue());
                    data.setDomainVisibility(rec.getDomainVisibility());
                    data.setDomainValue(rec.getDomainValue());
                    metadataList.add(data);
                }
            }

            NetworkConnectionSection networkConnectionSection = vCloudService.getVmNetworkConnectionSection(vm.getInstanceUuid());
            if (networkConnectionSection != null) {
                String rawData = vCloudService.createXmlRawData(networkConnectionSection);
                if (rawData != null) {
                    metadata.setNetworkInfos(rawData);
                }
            }

            GuestCustomizationSection guestCustomizationSection = vCloudService.getVmGuestCustomizationSection(vm.getInstanceUuid());
            if (guestCustomizationSection != null) {
                String rawData = vCloudService.createXmlRawData(guestCustomizationSection);
                if (rawData != null) {
                    metadata.setGuestCustomizationInfos(rawData);
                }
            }
        }
    }

    /**
     * Null in, null out; otherwise only the MoR id and name are copied.
     */
    private VmMetadata.DatastoreInfo createDatastoreInfo(@N Datastore datastore) {
        return (datastore == null) ? null : new VmMetadata.DatastoreInfo(
                datastore.getMorId(),
                datastore.getName()
        );
    }

    /**
     * Gathers the inventory ids of the host chain and the vApp chain into one set, so an ancestor
     * shared by both appears once; a VM without host or vApp just adds nothing for that side.
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(VirtualMachine virtualMachine) throws VirtualMachineServiceException {
        try {
            Set<String> parents = new HashSet<>();

            virtualMachine = gr.reattach(virtualMachine);

            collectParentsTo(virtualMachine.getHost(), parents);
            collectParentsTo(virtualMachine.getVapp(), parents);

            return parents;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Adds the item and then each parent up to the root. Every Hierarchical passed here must also
     * be Identifiable, or the cast throws.
     */
    private void collectParentsTo(Hierarchical item, Set<String> parents) {
        if (item == null) {
            return;
        }

        do {
            //noinspection unchecked
            parents.add(InventoryTypeService.toVid((Identifiable) item));
        } while ((item = item.getParent()) != null);
    }

    /**
     * Refreshes an existing VM from live vSphere data. Only update or merge contexts are handled,
     * and a VM with no record in its vApp is skipped, since this path never creates records.
     * Missing identity data marks a matching record inaccessible and returns null. After an
     * exclusive lock is granted, configuration, host, size, power, supported state, config
     * location, IP and guest id are written and saved, then snapshots are updated. Returns null
     * for skipped VMs, the unchanged VM when locked out, else the reattached VM.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine discover(DiscoverVmRequest request) throws VirtualMachineServiceException, VirtualMachineServiceCommunicationException {

        // Stays null when the method returns before locking; the finally block passes it to unlock
        // on every path.
        LockResult lock = null;

        try {
            DiscoveryContext context = request.getContext();
            com.vmware.vim25.mo.VirtualMachine vmwareVirtualMachine = request.getTarget();

            VmIdentityInfo identity = gatherIdentityInfo(vmwareVirtualMachine);

            String name = identity.getName();
            DateTime discoveryTimestamp = context.getTimestamp();

            // Placeholder text for log fields that have no value.
            String NA = Lang.get("common.na");
            VcloudDiscoveryItem di = gr.reattach(context.getVcloudDiscoveryItem());
            // Every log line until the finally reset carries the discovery item prefix, and later
            // the VM as well.
            alerter.setLogPrefix(Options.prefixedBy(di));

            boolean isUpdating = context instanceof UpdateDiscoveryContext;
            boolean isMerging = context instanceof MergeVmDiscoveryContext;

            if (!(isUpdating || isMerging)) {
                alerter.l7warn("vcloud.services.discovery.not.supported.modes", name, identity.toString());
                return null;
            }

            // try to find a vApp record which is related to this VM
            Vapp vapp = context.getVapps().get(identity.getMorId());
            if (vapp == null) {
                alerter.l7warn("vcloud.services.discovery.not.found.vapp", name, identity.toString());
                return null;
            }

            VirtualCenter vc = gr.reattach(vapp.getVirtualCenter());
            String vcName = vc.getShortHostName();

            // vm initialize
            VirtualMachine vm = getByMorIdAndVapp(identity.getMorId(), vapp);
            if (vm == null) {
                alerter.l7warn("vcloud.services.discovery.not.found.vm", name, identity.toString());
                return null;
            }

            VirtualMachineRuntimeInfo runtime = vmwareVirtualMachine.getRuntime();
            ManagedObjectReference hostMor = (runtime == null) ? null : runtime.getHost();
            String hostMorId = (hostMor == null) ? null : hostMor.getVal();

            // Each guard from here to the instance uuid check treats the VM as unreadable. It
            // marks at most one matching record of this item inaccessible and returns null, before
            // any lock is taken.
            if (name == null) {
                // treat this condition as VM is not accessible
                alerter.l7warn("vcloud.services.discovery.vm.no.name", identity.getMorId());

                // try to mark it as inaccessible
                markInaccessibleWithPartialIdentity(identity.getMorId(), di, discoveryTimestamp);
                return null;
            } else {
                alerter.l7info("vcloud.services.discovery.found.vm", name, identity.toString());
            }

            VirtualMachineSummary summary = vmwareVirtualMachine.getSummary();
            if (summary == null) {
                alerter.l7warn("vcloud.services.discovery.vm.no.summary", name);

                // try to mark it as inaccessible
                markInaccessibleWithPartialIdentity(identity.getMorId(), di, discoveryTimestamp);
                return null;
            }

            VirtualMachineGuestSummary guestInfo = summary.getGuest();
            alerter.l7info("vcloud.services.discovery.vm.guest.info", (guestInfo == null) ? NA :
                    ReflectionToStringBuilder.toString(guestInfo, ToStringRecursiveStyle.getInstance()));

            VirtualMachineConfigSummary configSummary = summary.getConfig();
            if (configSummary == null) {
                alerter.l7warn("vcloud.services.discovery.vm.no.summary.config", name);

                // try to mark it as inaccessible
                markInaccessibleWithPartialIdentity(identity.getMorId(), di, discoveryTimestamp);
                return null;
            }

            if (identity.getHwUuid() == null) {
                alerter.l7warn("vcloud.services.discovery.vm.no.uuid", name, identity.getInstanceUuid());

                // try to mark it as inaccessible
                markInaccessibleWithPartialIdentity(identity.getMorId(), di, discoveryTimestamp);
                return null;
            }

            if (identity.getInstanceUuid() == null) {
                alerter.l7warn("vcloud.services.discovery.vm.no.instanceuuid", name, identity.getHwUuid());

                // try to mark it as inaccessible
                markInaccessibleWithPartialIdentity(identity.getMorId(), di, discoveryTimestamp);
                return null;
            }

            boolean isTemplate = configSummary.isTemplate();

            // The exclusive DISCOVER lock is taken on the record before any field changes; if it
            // is refused, the VM is returned as it was, without changes.
            if (vm != null) {
                lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true,
                        LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                String lockTarget = getLockIdentifier(identity, di);
                LockRequest lockRequest = LockRequest.exclusive(lockTarget, DEFAULT_LOCK_OWNER,
                        LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
            }

            if (lock.notGranted()) {
                alerter.l7warn("vcloud.services.discovery.vm.cannot.lock", name, LockUtils.getBlockingActivity(lock, gr));
                return vm;
            }

            // Fields from the config summary; getHwVersion throws when the version string cannot
            // be parsed, which aborts the discovery through the catch.
            vm
                    .setMorId(identity.getMorId())
                    .setCoreCount(configSummary.getNumCpu())
                    .setMemorySize((long) configSummary.getMemorySizeMB())
                    .setAnnotation(configSummary.getAnnotation())
                    .setHwVersion(getHwVersion(identity))
                    .setTemplate(isTemplate);

            // let's redefine prefix
            alerter.replaceLogPrefix(Options.prefixedBy(di, vm));

            /*
             * The discovery stops when suspicious things are found.
             */

            VirtualMachineConfigInfo config = vmwareVirtualMachine.getConfig();
            // A missing full config stops discovery; an existing record is marked inaccessible and
            // saved, with the fields set above, before it is returned.
            if (config == null) {
                alerter.l7warn("vcloud.services.discovery.vm.no.config", name);
                // if existing - try to mark it as inaccessible, else the discovery will be stopped by return below
                if (vm.getId() != null) {
                    markInaccessible(vm, discoveryTimestamp);
                    return vm;
                }
                return null;
            }

            // getting ESX host
            Host esxHost = null;
            // Collects the MoR id of every Host row checked, from any discovery item, just for the
            // log message when no host matches.
            List<String> checkedHostMorIds = new ArrayList<>();
            // Hosts are searched only in merge contexts. In update contexts esxHost stays null and
            // discovery always ends in the no-host branch below. A match needs the same discovery
            // item, the same MoR id and the same vCenter short host name as the vApp's vCenter.
            if (hostMor != null && isMerging) {
                Collection<Host> allHostList = gr.getAll(Host.class);
                for (Host candidate : allHostList) {
                    checkedHostMorIds.add(candidate.getMorId());
                    if (candidate.isSameDiscoveryItem(di)) {
                        if (hostMorId.equals(candidate.getMorId()) &&
                                vcName.equals(candidate.getVirtualCenter().getShortHostName())
                        ) {
                            esxHost = candidate;
                            break;
                        }
                    }
                }
            }

            // Without a host, an existing record is marked inaccessible and returned; otherwise
            // discovery stops with null.
            if (esxHost == null) {
                alerter.l7info("vcloud.services.discovery.vm.host.mor",
                        (hostMorId == null) ? NA : hostMorId,
                        ((di == null) ? NA : di.getId()),
                        NA,
                        String.join(",", checkedHostMorIds));

                // stop discovery with failure if not inventory, but keep existing
                if (vm.getId() != null) {
                    alerter.l7warn("vcloud.services.discovery.vm.no.host1", name);
                    markInaccessible(vm, context.getTimestamp());
                    return vm;
                }

                alerter.l7warn("vcloud.services.discovery.vm.no.host2", name);
                return null;
            }

            vm.setHost(esxHost);
            alerter.l7info("vcloud.services.discovery.vm.host", esxHost.getName(), NA);

            // calculate sizes
            VirtualMachineStorageInfo storageInfo = vmwareVirtualMachine.getStorage();
            // Size is in bytes: committed bytes on each datastore, plus raw disks converted from
            // KB. E.g. 5,000,000 committed on each of two datastores plus one 2048 KB raw disk
            // gives 10,000,000 + 2,097,152 = 12,097,152. The raw disks come from the stored
            // records, since devices are updated only later in this method.
            long size = 0L;
            if ((storageInfo != null) && (storageInfo.getPerDatastoreUsage() != null)) {
                for (VirtualMachineUsageOnDatastore usageInfo : storageInfo.getPerDatastoreUsage()) {
                    size += usageInfo.getCommitted();
                }
            } else {
                // log message that no size data
                alerter.l7warn("vcloud.services.discovery.vm.no.storage.info");
            }

            // add raw disk size
            for (VirtualDisk vd : vm.getVirtualDisks()) {
                if (vd.isRaw()) {
                    size += vd.getAllocatedWithSnapshotsInKb() * 1024;
                }
            }

            // update vm state
            vm
                    .setPowerState(VcloudUtils.convertPowerState(runtime.getPowerState()))
                    .setSize(size)
                    // overwrite template flag
                    .setTemplate(configSummary.isTemplate())
                    .setCbtEnabled(VcloudUtils.isCbtEnabled(vmwareVirtualMachine));
            // The context timestamp marks the VM as handled in this pass;
            // markInaccessibleWithPartialIdentity skips records carrying it.
            vm
                    .setFlags(0L)
                    .setUpdated(context.getTimestamp());

            // Gray overall status means inaccessible; any other status sets the condition back to
            // normal.
            boolean isInaccessible = ManagedEntityStatus.gray.equals(vmwareVirtualMachine.getOverallStatus());
            vm.setCondition(isInaccessible ? Hierarchical.CONDITION.INACCESSIBLE : Hierarchical.CONDITION.NORMAL);

            // Device discovery updates the disk records and reports NVDIMM and vCLS findings,
            // which then set the supported flag and reasons.
            UpdateVmDevicesResponse discoverDevicesResponse = discoverVirtualDevices(vm, vmwareVirtualMachine, esxHost.getVirtualCenter());
            updateSupportedState(vm, discoverDevicesResponse);

            // detect config file location
            Datastore configLocation = detectConfigFileLocation(config, configSummary, context, esxHost.getVirtualCenter());
            // As with missing config, an existing record is marked inaccessible; that save also
            // persists everything set on the VM so far in this pass.
            if (configLocation == null) {
                alerter.l7warn("vcloud.services.discovery.vm.no.config.file.location");
                // if existing - try to mark it as inaccessible, else the discovery will be stopped by return below
                if (vm.getId() != null) {
                    markInaccessible(vm, context.getTimestamp());
                    return vm;
                }
                return null;
            }

            vm.setConfigLocation(configLocation);

            // The address list becomes exactly one element, the guest's primary IP; when the guest
            // reports no address, that element is null.
            String ipAddress = vmwareVirtualMachine.getGuest().getIpAddress();
            vm.setIpAddresses(Collections.singletonList(ipAddress));

            alerter.l7info("vcloud.services.discovery.vm.ip.address", String.valueOf(ipAddress));

            String guestId = vmwareVirtualMachine.getGuest().getGuestId();
            // A missing guest id keeps the stored value instead of clearing it.
            if (guestId != null) {
                vm.setGuestId(guestId);
            }

            // Saved before the snapshot update so snapshotService works with the updated record;
            // the reattached instance is returned.
            gr.save(vm);

            // update snapshot information
            snapshotService.update(vm, vmwareVirtualMachine);

            // return result
            return gr.reattach(vm);

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            // Runs on every exit, early returns included: releases the lock and clears the log
            // prefix set for this discovery.
            lockService.unlock(lock);
            alerter.resetLogPrefix();
        }
    }

    /**
     * True unless the condition check reports NOT_FOUND; a failure to connect or look up throws
     * instead of returning false.
     */
    public boolean exists(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            try (CloseableServiceInstance si = VcloudUtils.createServiceInstance(vm.getVirtualCenter())) {

                // create VM
                com.vmware.vim25.mo.VirtualMachine rawVm = VcloudUtils.createVm(vm.getMorId(), si);

                // check condition
                return VcloudUtils.resolveCondition(rawVm) != Hierarchical.CONDITION.NOT_FOUND;
            }

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Reattaches only to reach the vCenter; the MoR id comes from the passed entity. A VM without
     * runtime info counts as not running.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public boolean isRunning(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            try (CloseableServiceInstance si = VcloudUtils.createServiceInstance(gr.reattach(vm).getVirtualCenter())) {

                // create VM
                com.vmware.vim25.mo.VirtualMachine rawVm = VcloudUtils.createVm(vm.getMorId(), si);

                VirtualMachineRuntimeInfo runtime = rawVm.getRuntime();

                return (runtime != null) && runtime.getPowerState().equals(VirtualMachinePowerState.poweredOn);
            }

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * An already powered-on VM returns at once. With initiateOnly the task is started and not
     * awaited, so its outcome is not checked; otherwise a result other than "success" throws with
     * the task's failure reason.
     */
    public void powerOnVm(VirtualMachine vm, boolean initiateOnly) throws VirtualMachineServiceException {
        CloseableServiceInstance si = null;
        try {
            String morId = vm.getMorId();
            alerter.l7info("vcloud.services.vm.power.on.start", morId);

            // connect to VC
            si = VcloudUtils.createServiceInstance(vm.getVirtualCenter());

            // create VM
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(morId, si);

            if ((vmwareVm.getRuntime() != null) && VirtualMachinePowerState.poweredOn.equals(vmwareVm.getRuntime().getPowerState())) {
                alerter.l7info("vcloud.services.vm.power.on.finish2", morId);
                return;
            }

            // The null argument starts the power-on without naming a host.
            Task powerOnTask = vmwareVm.powerOnVM_Task(null);

            if (initiateOnly) {
                alerter.l7info("vcloud.services.vm.power.on.finish3", morId);
            } else {
                String result = powerOnTask.waitForTask();

                if (!"success".equalsIgnoreCase(result)) {
                    throw new VirtualMachineServiceException(Lang.get("vcloud.services.vm.power.on.failed", VcloudUtils.getTaskFailureReason(powerOnTask)));
                }

                alerter.l7info("vcloud.services.vm.power.on.finish", morId);
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * A VM that is gone or already off returns at once. A powered-on VM is either only asked to
     * power off (initiateOnly) or powered off through powerOffProperly. Any other state, such as
     * suspended, gets no action and the finish message.
     */
    public void powerOffVm(VirtualMachine vm, boolean initiateOnly) throws VirtualMachineServiceException {
        CloseableServiceInstance si = null;
        try {
            String morId = vm.getMorId();
            alerter.l7info("vcloud.services.vm.power.off.start", morId);

            // connect to VC
            si = VcloudUtils.createServiceInstance(vm.getVirtualCenter());

            // create VM
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(morId, si);
            if (VcloudUtils.resolveCondition(vmwareVm) == Hierarchical.CONDITION.NOT_FOUND) {
                alerter.l7info("vcloud.services.vm.power.off.finish2", morId);
                return;
            }

            if ((vmwareVm.getRuntime() != null) && VirtualMachinePowerState.poweredOff.equals(vmwareVm.getRuntime().getPowerState())) {
                alerter.l7info("vcloud.services.vm.power.off.finish3", morId);
                return;
            }

            if (vmwareVm.getRuntime() != null) {
                VirtualMachinePowerState state = vmwareVm.getRuntime().getPowerState();

                if (VirtualMachinePowerState.poweredOn.equals(state)) {
                    if (initiateOnly) {
                        VcloudUtils.initiatePowerOff(vmwareVm);

                        alerter.l7info("vcloud.services.vm.power.off.finish4", morId);
                        return;
                    }

                    // power off
                    String result = VcloudUtils.powerOffProperly(vmwareVm);
                    // powerOffProperly gives an empty result on success; any text is taken as the
                    // failure reason.
                    if (!StringUtils.isEmpty(result)) {
                        throw new VirtualMachineServiceException(Lang.get("vcloud.services.vm.power.off.failed", result));
                    }

                }
            }

            alerter.l7info("vcloud.services.vm.power.off.finish", morId);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Reads the live power state and stamps the record with the current time; a VM without runtime
     * info passes null to convertPowerState.
     */
    public void refreshVmPowerState(VirtualMachine vm) throws VirtualMachineServiceException {
        CloseableServiceInstance si = null;
        try {
            vm = gr.reattach(vm);

            // connect to VC
            si = VcloudUtils.createServiceInstance(vm.getVirtualCenter());

            // create VM
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(vm.getMorId(), si);

            VirtualMachineRuntimeInfo runtime = vmwareVm.getRuntime();
            vm
                    .setPowerState(VcloudUtils.convertPowerState(runtime == null ? null : runtime.getPowerState()))
                    .setUpdated(DatetimeUtils.getCurrentDatetime());

            gr.save(vm);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Counts stored VMs whose host is this ESX host, without loading them.
     */
    public Integer countByEsxHost(Host esxHost) throws VirtualMachineServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, null, "host", esxHost);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Maps the identification method to an attribute: NAME to name, ID to instanceUuid. Any other
     * method returns an empty list. EQUALS uses an exact match with the NAME_ASC_CI restriction;
     * the other options use the resolver's partial, prefix and suffix searches. An unknown option
     * throws FeatureNotSupportedException, which is wrapped.
     */
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws VirtualMachineServiceException {
        try {
            String attribute = null;

            switch (request.getIdentificationMethod()) {
                case NAME:
                    attribute = "name";
                    break;

                case ID:
                    attribute = "instanceUuid";
                    break;

                default:
                    break;
            }

            if (attribute != null) {
                String searchString = request.getSearchString();
                switch (request.getIdentificationMethodOptions()) {
                    case EQUALS:
                        return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, attribute, searchString);

                    case CONTAINS:
                        return gr.searchByPartialSortedByName(VirtualMachine.class, attribute, searchString);

                    case STARTS_WITH:
                        return gr.searchByStartingSortedByName(VirtualMachine.class, attribute, searchString);

                    case ENDS_WITH:
                        return gr.searchByEndingSortedByName(VirtualMachine.class, attribute, searchString);

                    default:
                        throw new FeatureNotSupportedException("Unsupported option: " + request.getIdentificationMethodOptions());
                }
            } else {
                return Collections.emptyList();
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Builds the identity from the summary and config. Without both summary and config summary,
     * only the name and MoR id are kept, and in that case the name is not unescaped. MACs come
     * from every ethernet card, and a custom uuid comes from one extra-config key.
     */
    private static VmIdentityInfo gatherIdentityInfo(com.vmware.vim25.mo.VirtualMachine vmwareVm) {
        if (vmwareVm.getSummary() != null && vmwareVm.getSummary().getConfig() != null) {
            String locationId = null;
            String version = null;
            List<String> macs = new ArrayList<>(2);

            VirtualMachineSummary summary = vmwareVm.getSummary();
            VirtualMachineConfigSummary configSummary = summary.getConfig();
            VirtualMachineConfigInfo vmConfig = vmwareVm.getConfig();

            if (vmConfig != null) {
                locationId = vmConfig.getLocationId();
                version = vmConfig.getVersion();

                // Location id, version and MACs need the full config; with only the summary they
                // stay null and empty.
                VirtualDevice[] devices = vmConfig.getHardware().getDevice();
                for (VirtualDevice device : devices) {
                    if (device instanceof VirtualEthernetCard) {
                        macs.add(((VirtualEthernetCard) device).getMacAddress());
                    }
                }
            }

            String customUuid = null;

            if (vmConfig != null && vmConfig.getExtraConfig() != null) {
                OptionValue[] extraOptions = vmConfig.getExtraConfig();

                for (OptionValue ov : extraOptions) {
                    // Scanning all entries means a later matching key overwrites an earlier one;
                    // entries with a null value are skipped.
                    if ("nakivo.uuid".equals(ov.getKey()) && ov.getValue() != null) {
                        customUuid = ov.getValue().toString();
                    }
                }
            }

            return new VmIdentityInfo(
                    com.company.product.utils.StringUtils.unescapeVmwareUrlChars(vmwareVm.getName()),
                    vmwareVm.getMOR().getVal(),
                    configSummary.getUuid(),
                    configSummary.getInstanceUuid(),
                    locationId,
                    configSummary.getVmPathName(),
                    configSummary.getGuestId(),
                    version,
                    macs,
                    customUuid
            );
        }
        return VmIdentityInfo.empty(vmwareVm.getName(), vmwareVm.getMOR().getVal());
    }

    /**
     * Returns the parsed version only when extractHwVersion gives a value; otherwise it logs and
     * throws, which ends discovery.
     */
    private Long getHwVersion(VmIdentityInfo identity) throws VirtualMachineServiceException {
        String hwVersion = identity.getVersion();
        Long version = VcloudUtils.extractHwVersion(hwVersion);
        if (version != null) {
            alerter.l7info("vcloud.services.discovery.vm.hwVersion", version);
            return version;
        }

        alerter.l7error("vcloud.services.discovery.vm.hw.version.fail", hwVersion);
        throw new VirtualMachineServiceException(Lang.get("vcloud.services.discovery.vm.hw.version.fail", hwVersion));
    }

    /**
     * Marks a record inaccessible when the VM's identity is incomplete. Only records of this
     * discovery item that this pass has not stamped yet count. Exactly one must remain: with zero
     * or several, nothing is marked and a message is logged. Any error is logged and gives false,
     * so the caller's early return is not interrupted.
     */
    private boolean markInaccessibleWithPartialIdentity(String morId, VcloudDiscoveryItem di, DateTime timestamp) {
        try {

            // Without a MoR id no record can be matched, so nothing is marked.
            if (morId == null || morId.isEmpty()) {
                return false;
            }

            List<VirtualMachine> list = gr.getMultipleByAttribute(VirtualMachine.class, null, "morId", morId);

            // keep only vms of this discovery item not yet updated in this discovery
            for (Iterator<VirtualMachine> it = list.iterator(); it.hasNext();) {
                VirtualMachine vm = it.next();
                if (!vm.isSameDiscoveryItem(di) || timestamp.equals(vm.getUpdated())) {
                    it.remove();
                }
            }

            boolean marked = false;

            // mark as not accessible if found
            if (list.size() != 1) {
                alerter.l7info("vcloud.services.discovery.cannot.find.vm.by.morid", morId);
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
     * The save persists the whole entity, including any unsaved changes the caller made earlier.
     */
    private void markInaccessible(VirtualMachine vm, DateTime currentDatetime) {
        alerter.l7info("vcloud.services.discovery.marking.inaccessible", vm.getName());
        vm.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        vm.setUpdated(currentDatetime);
        gr.save(vm);
    }

    /**
     * Takes the datastore name from the config file path, or from the summary path when the first
     * gives none. Only merge contexts resolve it to a datastore of the given vCenter. Lookup
     * errors are logged, and any miss returns null, which makes discover mark or skip the VM.
     */
    private Datastore detectConfigFileLocation(VirtualMachineConfigInfo config, VirtualMachineConfigSummary configSummary,
                                               DiscoveryContext context, VirtualCenter vc) {
        String vmPathName = config.getFiles().getVmPathName();
        String datastoreName = Datastore.extractName(vmPathName);
        if (datastoreName == null) {
            vmPathName = configSummary.getVmPathName();
            datastoreName = Datastore.extractName(vmPathName);
            if (datastoreName == null) {
                // without config we cannot merge
                alerter.l7info("vcloud.services.discovery.vm.no.config.file.datastore1", vmPathName);
                return null;
            }
        }

        boolean isMerging = context instanceof MergeVmDiscoveryContext;

        // in case of merge look up the datastore in the selected VC
        if (isMerging) {
            Datastore ds = null;
            try {
                ds = datastoreService.getByNameAndVirtualCenter(datastoreName, vc);
            } catch (DatastoreServiceException e) {
                alerter.error(e);
            }

            if (ds != null) {
                return ds;
            }
        }

        alerter.l7info("vcloud.services.discovery.vm.no.config.file.datastore2", datastoreName);
        return null;
    }

    /**
     * Concatenates MoR id, instance uuid and name without separators, then "_" and the item id,
     * e.g. "vm-12", "abc", "web" and 7 give "vm-12abcweb_7".
     */
    private String getLockIdentifier(VmIdentityInfo identity, VcloudDiscoveryItem di) {
        return identity.getMorId() + identity.getInstanceUuid() + identity.getName() + "_" + di.getId();
    }

    /**
     * A VM is supported only with at least one disk, a SUPPORTED disk verdict, no NVDIMM module
     * and no vCLS flag. When it is not, the reasons are checked in order: no disks, then the
     * specific disk verdict, then NVDIMM, then vCLS. The warning reason is filled only for
     * unsupported VMs that have disks; supported VMs get null for both reasons.
     */
    private void updateSupportedState(VirtualMachine vm, UpdateVmDevicesResponse discoverDevicesResponse) {
        UpdateVmDisksResponse disksUpdateResponse = discoverDevicesResponse.getDisksUpdateResponse();
        boolean supported = vm.getVirtualDisks().size() > 0
                && disksUpdateResponse.getVmSupported().equals(UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED.SUPPORTED)
                && !discoverDevicesResponse.isHasNvdimmModule()
                && !discoverDevicesResponse.isVClsVm();

        VirtualMachine.NOT_SUPPORTED_REASON notSupportedReason = null;
        VirtualMachine.WARNING_REASON warningReason = null;

        if (!supported) {
            if (vm.getVirtualDisks().size() <= 0) {
                notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.NO_DISKS;
            } else {
                switch (disksUpdateResponse.getVmSupported()) {
                    case ALL_INDEPENDENT_OR_RDM_PHYSICAL:
                        notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.ALL_DISKS_INDEPENDENT_OR_RDM_PHYSICAL;
                        break;
                    case ALL_TOO_LARGE_AND_LOW_HOST_VERSION:
                        notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.ALL_DISKS_LARGE_AND_LOW_HOST_VERSION;
                        break;
                    case ONE_DISK_AT_PMEM_DATASTORE:
                        notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.ONE_DISK_AT_PMEM_DATASTORE;
                        break;
                    default:
                        // The default branch also covers a SUPPORTED disk verdict, where the
                        // failure can only come from the NVDIMM or vCLS checks.
                        if (discoverDevicesResponse.isHasNvdimmModule()) {
                            notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.NVDIMM_MODULE_PRESENT;
                        } else if (discoverDevicesResponse.isVClsVm()) {
                            notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.VCLS_VM;
                        }
                        break;
                }

                switch (disksUpdateResponse.getVmWarning()) {
                    case INDEPENDENT_OR_RDM_PHYSICAL:
                        warningReason = VirtualMachine.WARNING_REASON.DISK_INDEPENDENT_OR_RDM_PHYSICAL;
                        break;
                    case TOO_LARGE_AND_LOW_HOST_VERSION:
                        warningReason = VirtualMachine.WARNING_REASON.DISK_LARGE_AND_LOW_HOST_VERSION;
                        break;
                    default:
                        break;
                }
            }
        }
        vm.setSupported(supported);
        vm.setNotSupportedReason(notSupportedReason);
        vm.setWarningReason(warningReason);

        alerter.l7info("vcloud.services.discovery.vm.supported", vm.getSupported(), notSupportedReason, warningReason);
    }

    /**
     * Makes one pass over the hardware devices, sorting out disks and controllers by key, noting
     * NVDIMM controllers and detecting NVDIMM modules. The disks go to virtualDiskService with the
     * layoutEx, and its verdict is returned with the NVDIMM and vCLS findings.
     */
    private UpdateVmDevicesResponse discoverVirtualDevices(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine rawVm, VirtualCenter vc)
            throws VirtualDiskServiceException {
        VirtualMachineConfigInfo configInfo = rawVm.getConfig();
        VirtualDevice[] devices = configInfo.getHardware().getDevice();

        List<com.vmware.vim25.VirtualDisk> disks = new ArrayList<>(5);
        Map<Integer, VirtualController> controllers = new HashMap<>();
        Set<Integer> nvdimmControllerKeys = new HashSet<>();
        boolean hasNvdimmModule = false;

        boolean isVClsVm = isVClsVm(configInfo);

        for (VirtualDevice device : devices) {
            if (device instanceof com.vmware.vim25.VirtualDisk) {
                disks.add((com.vmware.vim25.VirtualDisk) device);
            } else if (device instanceof VirtualController) {
                controllers.put(device.getKey(), (VirtualController) device);
                if (isNvDimmController(device)) {
                    nvdimmControllerKeys.add(device.getKey());
                }
            } else if (isNvDimm(nvdimmControllerKeys, device)) {
                hasNvdimmModule = true;
            }
        }
        UpdateVmDisksResponse disksUpdateResponse = virtualDiskService.update(vc, vm, rawVm.getLayoutEx(), disks, controllers);
        return new UpdateVmDevicesResponse(disksUpdateResponse, !nvdimmControllerKeys.isEmpty(), hasNvdimmModule, isVClsVm);
    }

    /**
     * Besides the type check, a controller whose label contains NVDIMM in any letter case also
     * counts; the label must be non-null when device info is present.
     */
    private boolean isNvDimmController(VirtualDevice device) {
        return device instanceof VirtualNVDIMMController
                || (device.getDeviceInfo() != null && device.getDeviceInfo().getLabel().toUpperCase().contains("NVDIMM"));
    }

    private boolean isNvDimm(Set<Integer> nvdimmControllerKeys, VirtualDevice device) {
        return device instanceof VirtualNVDIMM
                || (device.getControllerKey() != null && nvdimmControllerKeys.contains(device.getControllerKey()));
    }

    /**
     * Matches any extra-config key containing HDCS_AGENT whose value, cast to String, parses as
     * true; a VM without extra config is never vCLS.
     */
    private boolean isVClsVm(VirtualMachineConfigInfo configInfo) {
        return configInfo.getExtraConfig() != null &&
                Arrays.stream(configInfo.getExtraConfig())
                        .anyMatch(s -> s.getKey().contains(HDCS_AGENT) && Boolean.parseBoolean((String) s.getValue()));
    }

    /**
     * Used to find the VMs that point at a given storage profile.
     */
    public List<VirtualMachine> getAllByVdcStorageProfile(VdcStorageProfile vdcStorageProfile) throws VirtualMachineServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, null, "storageProfile", vdcStorageProfile);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Searches the VDC's vApps in query order and returns the first VM with this instance uuid; it
     * returns null when the VDC has no vApps or no vApp holds the VM.
     */
    public VirtualMachine getVmOfVdcByInstanceUuid(String instanceUuidVm, VirtualDatacenter vdc) throws VirtualMachineServiceException {
        try {

            List<Vapp> vapps = gr.getMultipleByAttribute(Vapp.class, null, "vdc", vdc);

            if (vapps == null || vapps.size() == 0) {
                return null;
            }

            VirtualMachine vm = null;

            for (Vapp vapp : vapps) {
                vm = gr.getSingleByAttribute(VirtualMachine.class,null,"instanceUuid", instanceUuidVm, "vapp", vapp);
                if (vm != null) break;
            }

            return vm;

        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

}
