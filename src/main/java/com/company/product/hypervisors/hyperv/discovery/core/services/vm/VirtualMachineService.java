/*
 * Keeps the local database record of Hyper-V virtual machines in step with what the hypervisor
 * reports, and runs VM actions on the host: power changes, destroy, snapshots and removal. The
 * main path is discover, which reads identity, cluster ownership, memory, CPU, disks, NICs and IP
 * addresses from a remote machine object. It writes that data onto a new or matched entity and
 * saves it. Writes to an entity run under an exclusive discovery lock held by a shared owner and
 * are released in finally blocks. Most public methods wrap any failure in
 * HypervDiscoveryServiceException; the snapshot methods let exceptions pass through unchanged.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.vm;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.identification.HypervIdentificationService;
import com.company.product.hypervisors.hyperv.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.hyperv.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.hyperv.volatiles.HypervVolatileObjectServiceIntegration;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.RemoveVirtualMachineInMasterRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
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
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.string.ToStringRecursiveStyle;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.GetSummaryInformationResponse;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SummaryInformation;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.services.HypervClusterService;
import intel.management.wsman.core.services.HypervService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds all methods related to VM in Hyper-V.
 *
 */
@Service(value = "HypervVirtualMachineService")
public class VirtualMachineService {

    /**
     * Log prefix on this alerter is shared state: discover sets it for the item and host, replaces
     * it once the VM is known, and resets it in its finally block.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private LockService lockService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private VirtualDiskService virtualDiskService;

    @Autowired
    private VirtualNicService virtualNicService;

    @Autowired
    private HypervIdentificationService identificationService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private HostService hostService;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    @Autowired
    private VirtualMachineDao virtualMachineDao;

    /**
     * Single owner used for every lock taken here, both in discover and discoverSavepoints.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Hyper-V VirtualMachine service");

    /**
     * Extra NIC refresh passes discover makes when networks are still empty; with the delay below,
     * the retry loop can sleep up to 5 × 15 s = 75 s.
     */
    private final static int NETWORK_MAX_RETRY_COUNT = 5;
    /**
     * Pause in milliseconds after each NIC refresh pass, passed straight to Thread.sleep.
     */
    private final static int NETWORK_RETRY_DELAY = 15000;

    /**
     * Discovers Hyper-V VM: gathers detailed data for each VM using specific WMI call and store all retrieved data into DB.
     * If Virtual Machine is changed in Hyper-V, it will be updated on our side.
     *
     * @param request if request.retryToLoadNetworks set card is trying to fill network
     * @return Inventory object that represent vm
     * @throws HypervDiscoveryServiceException if any error occur
     */
    @Transactional(rollbackFor = Throwable.class)
    public VirtualMachine discover(VmDiscoveryRequest request) throws HypervDiscoveryServiceException {
        // Stays null if the method returns or fails before locking; the finally block passes it to
        // unlock either way.
        LockResult lock = null;
        try {
            Msvm_ComputerSystem hypervVm = request.getComputerSystem();
            HypervDiscoveryItem di = request.getDi();
            HypervHost host = request.getHost();
            String name = hypervVm.getElementName();
            // Messages logged from here on carry the discovery item and host, until the finally
            // block resets the prefix.
            alerter.setLogPrefix(Options.prefixedBy(di, host));
            alerter.l7info("hyperv.services.vm.start", name, hypervVm.toString());
            VmSummaryProvider.POWER_STATE powerState = HypervUtils.resolvePowerState(hypervVm);
            VmIdentityInfo identity = gatherIdentityInfo(hypervVm);
            // Cluster ownership is worked out before the local lookup because findLocalVm takes it
            // as an argument.
            boolean clustered = this.isClusteredVm(di, identity.getUuid(), host);
            VirtualMachine foundVm = this.identificationService.findLocalVm(identity.getUuid(), di, host, clustered);
            // Fast path: an accessible local VM whose stored configuration time is not older than
            // the one on the host only gets a new power state. It is saved without a lock, and
            // disks, NICs and IP addresses are left as they are.
            if (foundVm != null && foundVm.isAccessible()) {
                // A missing remote timestamp becomes 0. Since 0 is never greater than a stored
                // positive time, the fast path is taken.
                long changedConfigurationTime = hypervVm.getTimeOfLastConfigurationChange() != null
                        ? new DateTime(hypervVm.getTimeOfLastConfigurationChange()).getMillis() : 0;
                long lastConfigurationVmChange = foundVm.getTimeOfLastConfigurationChange() != null
                        ? foundVm.getTimeOfLastConfigurationChange().getMillis() : 0;

                // A stored time of 0 or null forces full discovery. Example: remote 1000 and
                // stored 1000 gives no change, so the fast path runs; remote 2000 and stored 1000
                // gives a change, so the full path runs.
                if (lastConfigurationVmChange > 0 && !this.isChangedVmConfiguration(changedConfigurationTime, lastConfigurationVmChange)) {
                    foundVm.setPowerState(powerState);
                    return this.gr.save(foundVm);
                }
            }

            GetSummaryInformationResponse summary = hypervVm.getSummaryInformation();
            // Any non-zero return value from the summary call aborts discovery. The exception is
            // then wrapped again by the outer catch.
            if (summary.getReturnValue() != 0) {
                this.alerter.l7error("hyperv.services.vm.failed1", name);
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.vm.error.summary", summary.getReturnValue()));
            }
            Msvm_MemorySettingData memorySettingData = hypervVm.getMemorySettingData();
            if (memorySettingData == null) {
                this.alerter.l7error("hyperv.services.vm.failed2", name);
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.vm.error.memory"));
            }
            // A matched local VM is updated in place; otherwise a new entity is filled in and
            // saved below.
            VirtualMachine vm = foundVm == null ? new VirtualMachine() : foundVm;
            // Lower-casing the VM id means case differences in the host-reported name never give a
            // different vmId.
            vm.setName(name).setVmId(hypervVm.getName().toLowerCase());
            alerter.replaceLogPrefix(Options.prefixedBy(di, host, vm));
            LockRequest lockRequest;
            // A saved VM is locked as an entity. An unsaved one has no id yet, so it is locked by
            // a string key built from its identity UUID and host id.
            if (vm.getId() != null) {
                lock = this.lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true,
                        LockingConstants.LOCK_REASON.DISCOVER));

            } else {
                String lockUuid = this.createLockUuid(identity, host);
                lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
                lock = this.lockService.lock(lockRequest);
            }
            // When another activity holds the lock, the in-memory VM is returned unsaved, with
            // only its name and vmId changed.
            if (lock.notGranted()) {
                this.alerter.l7warn("hyperv.services.discovery.vm.cannot.lock", name, LockUtils.getBlockingActivity(lock, this.gr));
                return vm;
            }
            // Only a new entity gets empty disk and NIC lists, an added time, zero flags and a
            // false replica flag. Existing values are kept for a VM already stored.
            if (vm.getId() == null) {
                vm.setVirtualDisks(new ArrayList<VirtualDisk>(2))
                        .setVirtualNics(new ArrayList<>(2))
                        .setAdded(request.getTimestamp())
                        .setFlags(0L)
                        .setIsReplica(false);
            }
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            // Only health state 25 is mapped to INACCESSIBLE; every other value leaves the
            // condition NORMAL.
            int healthState = hypervVm.getHealthState();
            if (healthState == 25) {
                condition = Hierarchical.CONDITION.INACCESSIBLE; // todo - check other conditions
            }
            long memoryMb = memorySettingData.getVirtualQuantity().longValue();
            Msvm_SummaryInformation summaryInformation = summary.getSummaryInformation();
            int coreCount = summaryInformation.getNumberOfProcessors();
            vm.setCondition(condition);
            // Host, clustered flag, cores, memory, power state and update time are overwritten on
            // every full pass. With no remote configuration time, the request timestamp is stored
            // instead, so the next fast-path check has a positive value to compare.
            vm.setHost(host)
                    .setClustered(clustered)
                    .setCoreCount(coreCount)
                    .setMemorySize(memoryMb)
                    .setPowerState(powerState)
                    .setUpdated(request.getTimestamp())
                    .setTimeOfLastConfigurationChange(hypervVm.getTimeOfLastConfigurationChange() != null ?
                            new DateTime(hypervVm.getTimeOfLastConfigurationChange()) : request.getTimestamp());

            Msvm_VirtualSystemSettingData systemSettingData = hypervVm.getVirtualSystemSettingData();
            vm.setVmGeneration(systemSettingData.getVirtualSystemSubType());
            // Logging the settings dump is best effort: the listed identity fields are masked in
            // the output, and any failure here is logged without stopping discovery.
            try { // dump the settings with identity fields obfuscated
                ToStringRecursiveStyle style = new ToStringRecursiveStyle().setObfuscatedFields(
                        CollectionUtils.set("BaseBoardSerialNumber", "BIOSSerialNumber", "BIOSGUID", "ChassisSerialNumber", "ChassisAssetTag")
                );
                this.alerter.l7info("hyperv.services.vm.settings.dump", ReflectionToStringBuilder.toString(systemSettingData, style));
            } catch (Throwable t) { // ignore
                this.alerter.error(t);
            }

            // Each identity field is copied only when present, so a null value from the host never
            // clears a value already stored.
            if (identity.getUuid() != null) {
                vm.setUuid(identity.getUuid());
            }
            if (identity.getBiosGuid() != null) {
                vm.setBiosGuid(identity.getBiosGuid());
            }
            if (identity.getBiosSerialNumber() != null) {
                vm.setBiosSerialNumber(identity.getBiosSerialNumber());
            }
            if (identity.getChassisAssetTag() != null) {
                vm.setChassisAssetTag(identity.getChassisAssetTag());
            }
            if (identity.getChassisSerialNumber() != null) {
                vm.setChassisSerialNumber(identity.getChassisSerialNumber());
            }
            if (identity.getVersion() != null) {
                vm.setHwVersion(identity.getVersion());
            }

            String configLocation = this.extractConfigLocation(systemSettingData);
            vm.setConfigLocation(configLocation);

            // The disk update's return value says whether the disks are supported and is used for
            // the supported flag below. The NIC update's result is not checked.
            boolean vmDisksSupported = this.virtualDiskService.update(hypervVm, di, vm, request.getTimestamp());
            this.virtualNicService.update(hypervVm, di, vm, request.getTimestamp());

            // Retrying only makes sense when the VM has NICs. Each pass refreshes the NICs and
            // then sleeps, so even a pass that fills the networks costs one 15 s delay. The loop
            // stops once networks are non-empty or after 5 passes.
            if (request.isRetryToLoadNetworks() && vm.getVirtualNics() != null && !vm.getVirtualNics().isEmpty()) {
                Collection<String> networks = vm.getNetworks();
                for (int i = 0; i < NETWORK_MAX_RETRY_COUNT && (networks == null || networks.isEmpty()); i++) {
                    this.virtualNicService.update(hypervVm, di, vm, request.getTimestamp());
                    networks = vm.getNetworks();
                    Thread.sleep(NETWORK_RETRY_DELAY);
                }
            }
            // Size is derived from the disks just refreshed, so it must follow the disk update.
            vm.setSize(getVmSizeInByteByDisks(vm.getVirtualDisks()));
            this.updateIpAddresses(hypervVm, vm);

            Long osPlatformId = hypervVm.getOsPlatformId();
            if (osPlatformId != null) vm.setOsPlatformId(osPlatformId);

            // A VM counts as supported only if it has at least one disk and the disk service
            // reported them supported.
            vm.setSupported(vm.getVirtualDisks().size() > 0 && vmDisksSupported);
            this.alerter.l7info("hyperv.services.discovery.vm.supported", vm.getSupported());

            // The entity is saved before the snapshot update, which gets the saved VM.
            this.gr.save(vm);
            this.snapshotService.update(vm);
            // The update event needs a persisted id for its VID, so it is sent only after the save
            // has given the VM one.
            if (vm.getId() != null) {
                alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new VirtualMachineUpdatedEvent(InventoryTypeService.toVid(vm), vm.getName(), vm.getIpAddresses()));
            }
            return vm;
        } catch (Throwable t) {
            // All failures, including the service exceptions thrown above, come out as
            // HypervDiscoveryServiceException. With rollbackFor Throwable the transaction is
            // rolled back.
            throw new HypervDiscoveryServiceException(t);
        } finally {
            // Runs on every exit, including the fast path and lock-refused returns, so the prefix
            // never leaks into later calls on the shared alerter.
            this.lockService.unlock(lock);
            this.alerter.resetLogPrefix();
        }
    }

    /**
     * Builds the lock key for a VM not yet stored: for identity UUID "abc" on host id 42 it gives
     * "abc_42". The same VM on different hosts therefore takes different locks.
     */
    private String createLockUuid(VmIdentityInfo vmIdentityInfo, HypervHost hypervHost) {
        return vmIdentityInfo.getUuid() + "_" + hypervHost.getId();
    }

    /**
     * Sets IP addresses from the host's report. When that list is null or empty, it falls back to
     * a DNS lookup of the VM name and keeps non-loopback results. Any failure clears the addresses
     * to null. A lookup that returns only loopback addresses leaves the previous list as it is.
     */
    private void updateIpAddresses(Msvm_ComputerSystem hypervVm, VirtualMachine vm) {
        try {
            List<String> ipAddresses = hypervVm.getIpAddresses();
            if (CollectionUtils.isNotNullAndNotEmpty(ipAddresses)) {
                vm.setIpAddresses(ipAddresses);
            } else { // try to resolve IP by VM name (or DNS name)
                InetAddress[] inetAddresses = InetAddress.getAllByName(vm.getName());
                List<String> ips = new ArrayList<String>();
                for (InetAddress inetAddress : inetAddresses) {
                    if (!inetAddress.isLoopbackAddress()) ips.add(inetAddress.getHostAddress());
                }
                if (ips.size() > 0) vm.setIpAddresses(ips);
            }
        } catch (Throwable t) {
            // An unknown host name is the expected result for VMs without DNS entries, so only
            // other failures are logged as errors. The address list is still cleared in both
            // cases.
            if (!(t instanceof UnknownHostException)) alerter.error(t); // ignore errors when resolving IP because it's not critical
            vm.setIpAddresses(null);
            this.alerter.l7warn("hyperv.services.vm.error.ip", hypervVm.getName(), Utils.getDescription(t));
        }
        this.alerter.l7info("hyperv.services.discovery.vm.ip", String.valueOf(vm.getIpAddresses()));
    }

    /**
     * Discovers savepoints of the VM under an exclusive lock.
     *
     * @param vm                  vm to discover savepoints
     * @param hypervVm            Hyper-V vm
     * @throws HypervDiscoveryServiceException any error occur
     */
    public void discoverSavepoints(VirtualMachine vm, Msvm_ComputerSystem hypervVm) throws HypervDiscoveryServiceException {
        // Locks the VM as an entity, the same way discover does for stored VMs, so the two never
        // run on one VM at once. A null VM returns before locking.
        LockResult lock = null;
        try {
            if (vm == null) return;
            lock = this.lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            if (lock.notGranted()) {
                this.alerter.l7warn("hyperv.services.discovery.vm.cannot.lock", vm.getName(), LockUtils.getBlockingActivity(lock, this.gr));
                return;
            }
            this.snapshotService.discoverSnapshots(vm, hypervVm);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        } finally {
            this.lockService.unlock(lock);
        }
    }

    /**
     * Config location is the settings' ConfigurationDataRoot value.
     */
    private String extractConfigLocation(Msvm_VirtualSystemSettingData systemSettingData) {
        return systemSettingData.getConfigurationDataRoot();
    }

    /**
     * Looks for Hyper-V VMs related to provided Hyper-V host.
     *
     * @param host   parent host
     * @param filter partial name to search by, or null for all
     * @return all vm's of the host
     * @throws HypervDiscoveryServiceException any error occur
     */
    public List<VirtualMachine> getByHost(HypervHost host, @N String filter) throws HypervDiscoveryServiceException {
        // A null filter returns all of the host's VMs sorted by name, ignoring case. Otherwise a
        // partial-name search restricted to the host is used.
        try {
            return filter == null ? this.gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI,
                    "host", host) : this.gr.searchByPartialName(VirtualMachine.class, filter
                    , "host", host);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Matches on the stored biosGuid attribute with no ordering restriction; several VMs can share
     * one value.
     */
    public List<VirtualMachine> getByBiosUuid(String biosUuid) throws HypervDiscoveryServiceException {
        try {
            return this.gr.getMultipleByAttribute(VirtualMachine.class, null, "biosGuid", biosUuid);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Checks on Hyper-V whether the VM is in running state.
     *
     * @param vm vm to check
     * @return true if vm is running, false otherwise
     * @throws HypervDiscoveryServiceException any error occur
     */
    public boolean isRunning(VirtualMachine vm) throws HypervDiscoveryServiceException {
        // Queries the live host. Only POWER_STATE.ON counts as running, so every other state,
        // including unresolved ones, returns false.
        try {
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(this.gr, vm);
            VmSummaryProvider.POWER_STATE powerState = HypervUtils.resolvePowerState(hypervVm);
            return VmSummaryProvider.POWER_STATE.ON.equals(powerState);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Reports whether the host still has this VM. A HypervException while building the VM handle
     * means false. Failures creating the service connection are wrapped and thrown rather than
     * returning false.
     */
    public boolean exists(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            HypervService hypervService = HypervUtils.createHypervService(this.gr, vm);
            boolean exists = true;
            try {
                HypervUtils.createVm(vm, hypervService);
            } catch (HypervException e) {
                this.alerter.error(e);
                exists = false;
            }
            return exists;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Reattaches the VM first so the change is made on an entity in the current session. A null
     * datetime means the current time.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void setVmCondition(VirtualMachine vm, Hierarchical.CONDITION condition, @N DateTime currentDatetime) throws HypervDiscoveryServiceException {
        try {
            vm = this.gr.reattach(vm);
            vm.setCondition(condition);
            vm.setUpdated(currentDatetime == null ? DatetimeUtils.getCurrentDatetime() : currentDatetime);
            this.gr.save(vm);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Updates 'is replica' flag for provided virtual machine on DB side.
     *
     * @param vm vm to update
     * @return saved entity
     * @throws HypervDiscoveryServiceException any error occur
     */
    @Transactional(rollbackFor = Throwable.class)
    public VirtualMachine updateIsReplicaFlag(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            vm = this.gr.reattach(vm);
            // Replica means the VM has at least one savepoint; a null or empty savepoint
            // collection gives false.
            vm.setIsReplica(vm.getSavepoints() != null && vm.getSavepoints().size() > 0);
            return this.gr.save(vm);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Destroys the VM on the Hyper-V host and attempts to delete its virtual hard disks.
     *
     * @param vm vm to destroy
     * @throws HypervDiscoveryServiceException any error occur
     */
    public void destroyVm(final VirtualMachine vm) throws HypervDiscoveryServiceException {
        // Does nothing when the VM is already gone. Otherwise it destroys the system through the
        // management service and then deletes each disk file. Disk file names come from the local
        // database in a separate read closure, because destroying the remote system does not
        // change the stored disk list.
        try {
            if (!this.exists(vm)) return;
            HypervService hypervService = HypervUtils.createHypervService(this.gr, vm);
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm, hypervService);
            hypervService.getVirtualSystemManagementService().destroySystem(hypervVm.getInstanceId());
            @SuppressWarnings("unchecked")
            List<String> disks = (List<String>) this.gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine localVm = VirtualMachineService.this.gr.get(VirtualMachine.class, vm.getId());
                    List<VirtualDisk> disks = localVm.getVirtualDisks();
                    List<String> fileNames = new ArrayList<String>(disks.size());
                    for (VirtualDisk disk : disks) {
                        fileNames.add(disk.getFileName());
                    }
                    return (T) fileNames;
                }
            });
            // Each disk is deleted on its own, and a HypervException on one file does not stop the
            // others.
            for (String disk : disks) {
                try {
                    Msvm_ImageManagementService.deleteVirtualHardDisk(hypervService.getConnection(), disk);
                } catch (HypervException ignored) {
                    // nothing interesting
                }
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * The now flag chooses between an immediate flush and a removal left to the surrounding
     * session.
     */
    public void remove(VirtualMachine vm, boolean now) throws HypervDiscoveryServiceException {
        try {
            // Read before removal, since the entity is deleted next.
            final String masterVid = vm.getMasterTenantVid();
            if (now) {
                this.gr.removeAndFlush(vm);
            } else {
                this.gr.remove(vm);
            }

            // A VM linked to a master-tenant VID, removed from a non-master tenant, is also
            // removed in the master. The tenant id is captured here because the closure runs as
            // the master system.
            if (masterVid != null && !MultitenancyInfoService.isMasterTenant()) {
                final String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        VirtualMachineService.this.tenantInventoryDiscoverService.removeVirtualMachineInMaster(
                                new RemoveVirtualMachineInMasterRequest(masterVid, tenantUuid, CommonConstants.HvType.HYPERV));
                        return null;
                    }
                }.runAsMasterSystem();
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public List<VirtualMachine> getByHost(HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return this.gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "host", host);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Same lookup as getByHost, but the host attribute is matched against a list of hosts, and
     * results are sorted by name ignoring case.
     */
    public List<VirtualMachine> getByHosts(List<HypervHost> hosts) throws HypervDiscoveryServiceException {
        try {
            return this.gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "host", hosts);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Counts rows rather than loading entities; the host alias lets the restriction refer to the
     * host association.
     */
    public int countByHost(HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return this.gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("host"), "host", host);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Gathers identity data from the system settings and NIC port settings. Only port entries with
     * resource type 10 add their address to the MAC list. The instance id is passed as a string,
     * and the hardware version is parsed from the settings' version value.
     */
    private VmIdentityInfo gatherIdentityInfo(Msvm_ComputerSystem hypervVm) throws HypervException {
        Msvm_VirtualSystemSettingData systemSettingData = hypervVm.getVirtualSystemSettingData();
        Long version = HypervUtils.extractHwVersion(systemSettingData.getVersion());
        List<? extends CIM_EthernetPortAllocationSettingData> nicMappings = hypervVm.getEthernetPortSettingData();
        List<String> macAddresses = new ArrayList<String>();
        for (CIM_EthernetPortAllocationSettingData mapping : nicMappings) {
            if (mapping.getResourceType() == 10) {
                macAddresses.add(mapping.getAddress());
            }
        }
        return new VmIdentityInfo(hypervVm.getElementName(), hypervVm.getInstanceId().toString(), systemSettingData.getBIOSGUID(),
                systemSettingData.getBIOSSerialNumber(), systemSettingData.getChassisAssetTag(), systemSettingData.getChassisSerialNumber(),
                version, macAddresses);
    }

    /**
     * Re-check VM owner node and change the parent to the node on which the VM is running currently.
     *
     * @param vm vm to check
     * @return true if the host has been changed, false otherwise
     * @throws HypervDiscoveryServiceException any error occur
     */
    public boolean refreshVmOwnerNode(VirtualMachine vm) throws HypervDiscoveryServiceException {
        // Only cluster discovery items can move a VM. Non-cluster items, or a missing cluster
        // resource, return false without changes.
        try {
            vm = this.gr.reattach(vm);
            HypervDiscoveryItem di = getDi(vm);
            if (!HypervDiscoveryItem.TYPE.CLUSTER.equals(di.getType())) return false;
            this.alerter.l7info("hyperv.services.discovery.vm.owner.node.start", vm.getName());
            MSCluster_Resource vmResource = this.getClusterVmResource(di, vm.getUuid());
            if (vmResource == null) {
                this.alerter.l7info("hyperv.services.discovery.vm.owner.node.no.resource", vm.getUuid());
                return false;
            }
            HypervCluster cluster = this.clusterService.getByDiscoveryItem(di);
            // The owner node name from the cluster resource is resolved against the cluster FQDN
            // before connecting to that node.
            String nodeHostName = HypervUtils.resolveHostName(cluster.getFqdn(), vmResource.getOwnerNode());
            HypervService hostHypervService = HypervUtils.createHypervService(this.gr, di, nodeHostName);
            Msvm_ComputerSystem hypervHost = hostHypervService.getHypervHostService().getHost();
            HostIdentityInfo identity = this.hostService.gatherIdentityInfo(hostHypervService, hypervHost, cluster);
            // Alien discovery items are not allowed, so only hosts belonging to this VM's
            // discovery item can become its new parent.
            FindLocalHostRequest findRequest = new FindLocalHostRequest().setDi(di).setIdentity(identity).setAllowAlienDi(false);
            HypervHost foundHost = this.identificationService.findLocalHost(findRequest);
            // No change when no local host matches or the owner node is already the VM's host; the
            // save happens only for a real move.
            if (foundHost == null || foundHost.getId().equals(getHost(vm).getId())) return false;
            this.alerter.l7info("hyperv.services.discovery.vm.owner.node.new", foundHost.getName(), vm.getName());
            vm.setHost(foundHost);
            this.gr.save(vm);
            return true;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Attempts to power on the virtual machine.
     *
     * @param vm          vm to power on
     * @param initiateOnly true if request to power on vm (request will be sent to Hyper-V), false otherwise(checking state on Hyper-V side)
     * @throws HypervDiscoveryServiceException if any error occur or power operation fails
     */
    public void powerOnVm(VirtualMachine vm, boolean initiateOnly) throws HypervDiscoveryServiceException {
        // Already running means return at once without sending a request. Any non-zero result from
        // the state change call is turned into an exception carrying that code.
        try {
            alerter.l7info("hyperv.services.vm.power.on.start", vm.getName());
            HypervService hypervService = HypervUtils.createHypervService(this.gr, vm);
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm, hypervService);
            VmSummaryProvider.POWER_STATE powerState = HypervUtils.resolvePowerState(hypervVm);
            if (VmSummaryProvider.POWER_STATE.ON.equals(powerState)) {
                alerter.l7info("hyperv.services.vm.power.on.finish2", vm.getName());
                return;
            }
            // State code 2 is sent, with initiateOnly passed through to the request. Here
            // initiateOnly otherwise only picks which finish message is logged.
            int result = hypervVm.requestStateChange(2, initiateOnly);
            if (result != 0) {
                this.alerter.l7info("hyperv.services.vm.power.on.failed", result);
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.vm.power.on.failed2", result));
            }
            if (initiateOnly) {
                alerter.l7info("hyperv.services.vm.power.on.finish3", vm.getName());
            } else {
                alerter.l7info("hyperv.services.vm.power.on.finish", vm.getName());
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Attempts to power off the virtual machine.
     *
     * @param vm          vm to power off
     * @param initiateOnly true if request to power off vm (request will be sent to Hyper-V), false otherwise(checking state on Hyper-V side)
     * @throws HypervDiscoveryServiceException if any error occur or power operation fails
     */
    public void powerOffVm(VirtualMachine vm, boolean initiateOnly) throws HypervDiscoveryServiceException {
        // A VM missing on the host, or already off, counts as done without error. Otherwise
        // initiateOnly selects between only starting the power-off and the full power-off helper.
        try {
            alerter.l7info("hyperv.services.vm.power.off.start", vm.getName());
            if (!exists(vm)) {
                alerter.l7info("hyperv.services.vm.power.off.finish2", vm.getName());
                return;
            }
            HypervService hypervService = HypervUtils.createHypervService(this.gr, vm);
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm, hypervService);
            VmSummaryProvider.POWER_STATE powerState = HypervUtils.resolvePowerState(hypervVm);
            if (VmSummaryProvider.POWER_STATE.OFF.equals(powerState)) {
                alerter.l7info("hyperv.services.vm.power.off.finish3", vm.getName());
                return;
            }

            int result = initiateOnly ? HypervUtils.initiatePowerOff(hypervVm) : HypervUtils.powerOffProperly(hypervVm);
            if (result != 0) {
                this.alerter.l7info("hyperv.services.vm.power.off.failed", result);
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.vm.power.off.failed2", result));
            }

            if (initiateOnly) {
                alerter.l7info("hyperv.services.vm.power.off.finish4", vm.getName());
            } else {
                alerter.l7info("hyperv.services.vm.power.off.finish", vm.getName());
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Detects if VM is clustered.
     *
     * @param di              discovery item
     * @param instanceId      instance id
     * @param currentHost     current host
     * @return true if VM is clustered, false otherwise
     * @throws HypervDiscoveryServiceException if any error occur
     */
    private boolean isClusteredVm(HypervDiscoveryItem di, String instanceId, HypervHost currentHost) throws HypervDiscoveryServiceException {
        // Returns true only when the VM has a cluster resource with an owner node, and that node,
        // resolved against the cluster FQDN, matches the current host name ignoring case. A
        // cluster VM seen from a node that does not own it gives false.
        try {
            MSCluster_Resource vmResource = this.getClusterVmResource(di, instanceId);
            boolean isClustered = false;
            if (vmResource != null && vmResource.getOwnerNode() != null) {
                HypervCluster cluster = this.clusterService.getByDiscoveryItem(di);
                String nodeHostName = HypervUtils.resolveHostName(cluster.getFqdn(), vmResource.getOwnerNode());
                isClustered = currentHost.getHostname().equalsIgnoreCase(nodeHostName);
                this.alerter.l7info("hyperv.services.vm.clustered.state", isClustered);
            }
            return isClustered;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Gets the VM cluster resource in case of Hyper-V cluster VM.
     *
     * @param di              discovery item
     * @param instanceId      instance id
     * @return MSCluster_Resource
     * @throws HypervDiscoveryServiceException if any error occur
     */
    private MSCluster_Resource getClusterVmResource(HypervDiscoveryItem di, String instanceId) throws HypervDiscoveryServiceException {
        // Non-cluster items return null without connecting. Connection failures are wrapped and
        // thrown, but a failing resource lookup is only logged and also yields null, so callers
        // treat it as "no resource".
        try {
            if (!HypervDiscoveryItem.TYPE.CLUSTER.equals(di.getType())) return null;
            HypervService hypervService = HypervUtils.createHypervService(this.gr, di, di.getHost());
            HypervClusterService hypervClusterService = new HypervClusterService(hypervService.getConnection());
            MSCluster_Resource vmResource = null;
            try {
                vmResource = hypervClusterService.getClusterVmResource(instanceId);
            } catch (Throwable t) {
                this.alerter.error(t);
            }
            return vmResource;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Loads the VM's discovery item inside a read closure, reattaching both the VM and the item so
     * lazy associations can be read outside the caller's session.
     */
    private HypervDiscoveryItem getDi(final VirtualMachine vm) throws Exception {
        return this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                VirtualMachine innerVm = VirtualMachineService.this.gr.reattach(vm);
                return (T) VirtualMachineService.this.gr.reattach(innerVm.getDiscoveryItem());
            }
        });
    }

    /**
     * Same pattern as getDi, returning the VM's host; refreshVmOwnerNode uses it to compare host
     * ids.
     */
    private HypervHost getHost(final VirtualMachine vm) throws Exception {
        return this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine innerVm = VirtualMachineService.this.gr.reattach(vm);
                return (T) VirtualMachineService.this.gr.reattach(innerVm.getHost());
            }
        });
    }

    /**
     * Collects parents for supplied VM.
     *
     * @param virtualMachine vm to for which to collect parents
     * @return collected parents nodes
     * @throws HypervDiscoveryServiceException any error occur
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(VirtualMachine virtualMachine) throws HypervDiscoveryServiceException {
        // Returns the VIDs of the VM's host and each of its ancestors; the VM's own VID is not
        // included. A VM without a host gives an empty set.
        try {
            Set<String> parents = new HashSet<String>();
            virtualMachine = this.gr.reattach(virtualMachine);
            collectParentsTo(virtualMachine.getHost(), parents);
            return parents;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    private void collectParentsTo(Hierarchical item, Set<String> parents) {
        if (item == null) {
            return;
        }

        // Walks up the parent chain until a null parent and adds one VID per level; duplicate VIDs
        // collapse in the set.
        while (item != null) {
            parents.add(InventoryTypeService.toVid((Identifiable) item));
            item = item.getParent();
        }
    }

    /**
     * Returns List of VirtualMachine that contains same instanceId with currentVm, excepted currentVm.
     *
     * @param currentVm to search by instanceId
     * @return List of VirtualMachine
     *
     */
    public List<VirtualMachine> getByInstanceIdExceptCurrentVm(VirtualMachine currentVm) throws HypervDiscoveryServiceException {
        // Fetches every VM with the same uuid and drops the first one whose id equals the current
        // VM's id. If the current VM is not stored, all matches are returned.
        try {
            List<VirtualMachine> sameInstanceIdVms = this.gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", currentVm.getUuid());
            Iterator<VirtualMachine> iterator = sameInstanceIdVms.iterator();
            while (iterator.hasNext()) {
                VirtualMachine vm = iterator.next();
                if (vm.getId().equals(currentVm.getId())) {
                    iterator.remove();
                    break;
                }
            }
            return sameInstanceIdVms;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Gets a list of virtual machines from different discovery items by the same uuid.
     *
     * @param di the discovery item of linked virtual machine
     * @param uuid the uuid of linked virtual machine
     * @return List of virtual machines
     *
     */
    public List<VirtualMachine> getByDiscoveryItem(HypervDiscoveryItem di, String uuid) throws HypervDiscoveryServiceException {
        try {
            // Uses the host alias so the query can filter on the host's discovery item and uuid
            // together.
            return this.gr.getMultipleByAttribute(VirtualMachine.class,
                    Restriction.withAlias("host"),
                    "host.discoveryItem", di, "uuid", uuid);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Gets a list of virtual machines from the provided discovery item.
     *
     * @param di the discovery item
     * @return List of virtual machines
     *
     */
    public List<VirtualMachine> getAllVmByDiscoveryItem(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        // Collects VMs from the item's cluster hosts first, then from the hosts listed for the
        // item. The two lists are appended in that order without merging.
        try {
            List<VirtualMachine> result = new ArrayList<VirtualMachine>();
            HypervCluster clusters = this.clusterService.getByDiscoveryItem(di);
            if (clusters != null) {
                List<VirtualMachine> vmsCluster = this.getAllVmByCluster(clusters);
                if (CollectionUtils.isNotNullAndNotEmpty(vmsCluster)) {
                    result.addAll(vmsCluster);
                }
            }

            List<HypervHost> hosts = this.hostService.getByDiscoveryItem(di);
            for (HypervHost host: hosts) {
                List<VirtualMachine> vms = this.getByHost(host);
                if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
                    result.addAll(vms);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Get all virtual machines of cluster.
     *
     * @param cluster HypervCluster
     * @return List<VirtualMachine>
     * @throws HypervDiscoveryServiceException if any error occur
     */
    public List<VirtualMachine> getAllVmByCluster(HypervCluster cluster) throws HypervDiscoveryServiceException {
        // Gathers VMs host by host for each cluster host and appends them in host order; each
        // host's VMs come back sorted by name.
        try {
            List<VirtualMachine> result = new ArrayList<VirtualMachine>();
            List<HypervHost> hosts = this.hostService.getByCluster(cluster);
            for (HypervHost host: hosts) {
                List<VirtualMachine> vms = this.getByHost(host);
                if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
                    result.addAll(vms);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Reports to the volatile object service, that a snapshot appeared.
     *
     * @param vm vm
     * @param snapshotId snapshotId
     */
    public void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId) {
        // Reports the snapshot as a volatile child of the VM, keyed by the VM uuid. The snapshot
        // id is used as both identifier and name, and it is not marked obsolete at once. Service
        // errors are logged and swallowed.
        try {
            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.HYPERV)
                    .setIntegrationObjectType(HypervVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(HypervConstants.TYPE.HYPERV_VM)
                    .setParentIdentifier(vm.getUuid())
                    .setObjectType(HypervConstants.TYPE.HYPERV_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setObjectName(snapshotId)
                    .setObsoleteImmediately(false);
            this.volatileObjectService.create(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e); // ignore errors - it is not critical
        }
    }

    /**
     * Reports to the volatile object service, that a snapshot has been removed.
     *
     * @param vm vm
     * @param snapshotId snapshotId
     */
    public void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId) {
        // Mirrors the creation report with the same parent and object identifiers, so the removal
        // matches the entry created earlier.
        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.HYPERV)
                    .setIntegrationObjectType(HypervVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(HypervConstants.TYPE.HYPERV_VM)
                    .setParentIdentifier(vm.getUuid())
                    .setObjectType(HypervConstants.TYPE.HYPERV_SNAPSHOT)
                    .setObjectIdentifier(snapshotId);

            this.volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e); // ignore errors - it is not critical
        }
    }

    /**
     * Creates a snapshot for the virtual machine.
     *
     * @param vm vm to create snapshot
     * @param snapshotId id of snapshot
     * @param snapshotDescription description of snapshot
     * @return result of the snapshot creation
     * @throws Exception any error occur
     */
    public String createSnapshot(VirtualMachine vm, String snapshotId, String snapshotDescription) throws Exception {
        // Unlike most methods here, exceptions from connecting or creating the snapshot reach the
        // caller unwrapped.
        HypervService hypervService = HypervUtils.createHypervService(this.gr, vm);
        return this.snapshotService.create(vm, snapshotId, snapshotDescription, hypervService);
    }

    /**
     * Revert all VM disks from save point by snapshot ID.
     *
     * @param vm vm to revert
     * @param snapshotId UUID of snapshot
     * @throws Exception any error occur
     */
    public void revertVmToSnapshot(VirtualMachine vm, String snapshotId) throws Exception  {
        HypervService hypervService = HypervUtils.createHypervService(this.gr, vm);
        // The caller's snapshot id is mapped to the host's snapshot instance id. When no match is
        // found, only a warning is logged and nothing is reverted.
        String snapshotInstanceId = this.snapshotService.getSnapshotInstanceIdBySnapshotId(vm, snapshotId, hypervService);
        if (snapshotInstanceId != null) {
            this.snapshotService.revert(vm, snapshotInstanceId, hypervService);
        } else {
            this.alerter.l7warn("hyperv.services.vm.snapshot.not.exist", snapshotId, vm.getName());
        }
    }

    /**
     * Remove snapshot by snapshot ID.
     *
     * @param vm vm owning the snapshot
     * @param snapshotId UUID of snapshot
     * @throws Exception any error occur
     */
    public void removeSnapshot(VirtualMachine vm, String snapshotId) throws Exception {
        HypervService hypervService = HypervUtils.createHypervService(this.gr, vm);
        // Same lookup as revertVmToSnapshot; a missing snapshot is logged as a warning rather than
        // thrown.
        String snapshotInstanceId = this.snapshotService.getSnapshotInstanceIdBySnapshotId(vm, snapshotId, hypervService);
        if (snapshotInstanceId != null) {
            this.snapshotService.removeSnapshot(hypervService, vm.getName(), snapshotInstanceId);
        } else {
            this.alerter.l7warn("hyperv.services.vm.snapshot.not.exist", snapshotId, vm.getName());
        }
    }

    /**
     * Adds the allocated kilobytes of all disks and converts to bytes. Example: disks of 1024 KB
     * and 2048 KB give 3072 × 1024 = 3145728 bytes. An empty list gives 0.
     */
    private static Long getVmSizeInByteByDisks(List<VirtualDisk> disks) {
        Long sizeInKb = 0L;
        for (VirtualDisk disk: disks) {
            sizeInKb = sizeInKb + disk.getAllocatedInKb();
        }
        return sizeInKb * 1024;
    }

    /**
     * Collects VM metadata to create savepoint
     *
     * @param vmMetadataRequest metadata
     * @return HypervMetadata metadata for VM
     * @throws HypervDiscoveryServiceException any error occur
     */
    @Transactional(readOnly = true)
    public HypervMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) throws HypervDiscoveryServiceException {
        try {
            // Copies the job fields from the request unchanged. Only the protected policy is
            // converted, into the plugin's savepoint policy enum.
            return new HypervMetadata()
                            .setJobUuid(vmMetadataRequest.getJobUuid())
                            .setJobName(vmMetadataRequest.getJobName())
                            .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
                            .setExpired(vmMetadataRequest.getExpired())
                            .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
                            .setProtectedPolicy(
                                    DtoHelperService.convertTo(
                                            PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                                            vmMetadataRequest.getProtectedPolicy()
                                    )
                            )
                            .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo());
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Strictly greater, so equal timestamps count as unchanged and send discover down its fast
     * path.
     */
    private boolean isChangedVmConfiguration(long millisChangedSetting, long millisUpdatedLocalVm) {
        return millisChangedSetting > millisUpdatedLocalVm;
    }

    @Transactional(readOnly = true)
    public List<String> getVmMastertenantVids(List<Long> hostIds) {
        // Delegates straight to the DAO for the given host ids.
        return this.virtualMachineDao.getVmMastertenantVids(hostIds);
    }

}
