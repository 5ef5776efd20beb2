/*
 * Discovers Proxmox virtual machines into the local inventory and offers queries and actions on
 * the stored VM records. discover takes a VM configuration reported by Proxmox, matches it to a
 * stored record by uuid, takes an exclusive lock, refreshes hardware, disks, NICs, IP addresses
 * and support flags, saves the record and raises an update event. Other methods read VMs by host,
 * cluster, discovery item or uuid, move a VM to the node that now owns it, power off or destroy it
 * on the server after re-checking its uuid, and report snapshots to the volatile object service.
 * discover sets a log prefix on the shared alerter and resets it in its finally block, and both
 * discover and discoverSavepoints lock through one shared lock owner.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.vm;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.proxmox.job.backup.ProxmoxMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.identification.ProxmoxIdentificationService;
import com.company.product.hypervisors.proxmox.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.proxmox.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.hypervisors.proxmox.volatiles.ProxmoxVolatileObjectServiceIntegration;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.GetNodeRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceRequest;
import com.company.product.libs.proxmox.model.IpAddress;
import com.company.product.libs.proxmox.model.NetworkInterface;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.service.ProxmoxService;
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

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own besides injected collaborators and one constant lock owner; the
 * alerter's log prefix is the only mutable state that calls touch.
 */
@Service("ProxmoxVirtualMachineService")
public class VirtualMachineService {

    /**
     * discover changes this alerter's log prefix per call, so messages logged between setLogPrefix
     * and resetLogPrefix carry the discovery item, host and, once known, the VM.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private LockService lockService;

    /**
     * Used for all persistence here: reattaching detached entities, attribute queries, counts,
     * saves and removals.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualDiskService virtualDiskService;

    @Autowired
    private VirtualNicService virtualNicService;

    @Autowired
    private ProxmoxIdentificationService identificationService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private HostService hostService;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private SnapshotService snapshotService;

    /**
     * Used only by countVmTypes.
     */
    @Autowired
    private ProxmoxVirtualMachineDao proxmoxVirtualMachineDao;



    /**
     * One owner for every lock this service takes, in discover and in discoverSavepoints alike.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Proxmox VirtualMachine service");

    /**
     * rollbackFor Throwable makes any failure, including the wrapped exceptions thrown below, roll
     * back the changes made in this transaction.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine discover(VmDiscoveryRequest request) throws ProxmoxDiscoveryServiceException {
        // Stays null until a lock is requested, so the finally block also receives null when a
        // failure happens before locking.
        LockResult lock = null;
        try {
            final VirtualMachineConfig proxmoxVm = request.getProxmoxVmConfig();
            final ProxmoxDiscoveryItem di = request.getDi();
            final ProxmoxHost host = request.getHost();

            String name = proxmoxVm.getName();

            // Replaced once the VM object exists and reset in the finally block.
            alerter.setLogPrefix(Options.prefixedBy(di, host));

            alerter.l7info("proxmox.services.vm.start", name, proxmoxVm.toString());

            // Step 1. Gather identity info
            VmIdentityInfo identity = gatherIdentityInfo(proxmoxVm);
            // The result depends only on whether the discovery item has a cluster, not on this VM.
            boolean clustered = isClusteredVm(di, identity.getUuid(), host);

            // Step 2. Identify the VM by uuid
            VirtualMachine foundVm = identificationService.findLocalVm(identity.getUuid(), di, host, clustered);
            // A stored VM with the same uuid but a different numeric vmId means two Proxmox VMs
            // share one uuid, and discovery stops with an error instead of merging them. For
            // example, a stored VM with vmId 100 found for a reported VM with vmId 101 aborts
            // here.
            if (foundVm != null && !foundVm.getVmId().equals(proxmoxVm.getVmId())) {
            	String message = Lang.get("proxmox.services.discovery.vm.duplicated.uuid", new Object[]{
            			proxmoxVm.getName(), 
            			proxmoxVm.getVmId(), 
            			foundVm.getName(), 
            			foundVm.getId(), 
            			foundVm.getUuid()
            	});
                alerter.error(message);
                // Thrown inside the try, so the catch below wraps it once more in another
                // ProxmoxDiscoveryServiceException and the transaction rolls back.
                throw new ProxmoxDiscoveryServiceException(message);
            }

            // Step 3. Create (if needed) the new VM instance
            VirtualMachine vm = foundVm == null ? new VirtualMachine() : foundVm;
            // Name, vmId and uuid are overwritten from Proxmox for new and existing records alike.
            vm.setName(name).setVmId(proxmoxVm.getVmId()).setUuid(proxmoxVm.getUuid());

            alerter.replaceLogPrefix(Options.prefixedBy(di, host, vm));

            // Step 4. Lock new or already existing VM instance
            if (vm.getId() != null) {
            	// A persisted VM is locked through its entity.
            	lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                // A new VM has no id yet, so the lock is taken on a text key joined from its uuid
                // and the host id, which lets two concurrent discoveries of the same new VM on the
                // same host exclude each other.
                String lockUuid = createLockUuid(identity, host);
                LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);

                // Lock prepared lock id
                lock = lockService.lock(lockRequest);
            }
            // When another activity holds the lock, the VM is returned as built so far without
            // being saved; the finally block still unlocks and resets the prefix.
            if (lock.notGranted()) {
                alerter.l7warn("proxmox.services.discovery.vm.cannot.lock", name, LockUtils.getBlockingActivity(lock, gr));
                return vm;
            }

            if (vm.getId() == null) {
                // proceed only for new vms (to keep the 'added' set once only)
                vm.setVirtualDisks(new ArrayList<>(2)).setVirtualNics(new ArrayList<>(2)).setAdded(request.getTimestamp());
                // New VMs start as non-replicas; updateIsReplicaFlag can recompute this from
                // savepoints.
                vm.setIsReplica(false);
            }

            // Step 5. Set (create/update) properties
            final Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            // A missing memory value is stored as 0.
            final long memoryMb = proxmoxVm.getMemory() == null ? 0L : proxmoxVm.getMemory();
            // The stored core count is cores times sockets, so 4 cores on 2 sockets gives 8.
            final int coreCount = proxmoxVm.getCores() * proxmoxVm.getSockets();
            // This power state later decides whether IP addresses are queried from the guest.
            final VmSummaryProvider.POWER_STATE powerState = ProxmoxUtils.resolvePowerState(proxmoxVm.getStatus());

            // Every successful run of discover sets the condition back to NORMAL, overriding a
            // condition set earlier through setVmCondition.
            vm.setCondition(condition);
            vm.setHost(host).setClustered(clustered).setCoreCount(coreCount).setMemorySize(memoryMb).setPowerState(powerState);
            vm.setUpdated(request.getTimestamp());

            // Wrapped so a failure while rendering or logging the configuration is only logged and
            // discovery continues.
            try {
                alerter.l7info("proxmox.services.vm.settings.dump", proxmoxVm.toString());
            } catch (Throwable t) {
                alerter.error(t);
            }

            if (identity.getUuid() != null) {
                vm.setUuid(identity.getUuid());
            }

            // Both services get the same VM and timestamp and update its disk and NIC collections;
            // the disk service's result, telling whether the disks are supported, feeds the
            // support flag below.
            boolean vmDisksSupported = virtualDiskService.update(proxmoxVm, di, vm, request.getTimestamp());
            virtualNicService.update(proxmoxVm, di, vm, request.getTimestamp());

            // The order is important: first save vm disks, then provide the sizeInByte value
            Long sizeInByte = getVmSizeInByteByDisks(vm.getVirtualDisks());
            vm.setSize(sizeInByte);

            // The request's service may be null, in which case updateIpAddresses opens and closes
            // its own connection.
            updateIpAddresses(request.getProxmoxService(), proxmoxVm, vm);

            // osType
            vm.setOsType(proxmoxVm.getOsType());

            // A vm is supported for backups, if it has disks and all of them are supported
            vm.setSupported(vm.getVirtualDisks().size() > 0 && vmDisksSupported);
            alerter.l7info("proxmox.services.discovery.vm.supported", vm.getSupported());

            // True if the VM has template flag enable, false otherwise
            vm.setVmTemplate(ProxmoxUtils.isVmTemplate(proxmoxVm));

            // Saved before the event so a new VM has its id when the event is built.
            gr.save(vm);

            // Raise VirtualMachineUpdatedEvent once the VM is persisted
            if (vm.getId() != null) {
            	// The event carries the VM's inventory vid, its name and the IP list gathered
            	// above.
            	alerter.eventInfo(
            			EventConstants.SOURCE.DISCOVERY,
            			new VirtualMachineUpdatedEvent(InventoryTypeService.toVid(vm), vm.getName(), vm.getIpAddresses())
            	);
            }

            return vm;
        } catch (Throwable t) {
            // Every failure, including lock, Proxmox and save errors, leaves as a
            // ProxmoxDiscoveryServiceException wrapping the cause.
            throw new ProxmoxDiscoveryServiceException(t);
        } finally {
            // Runs on every exit path, including a refused lock and failures.
            lockService.unlock(lock);
            alerter.resetLogPrefix();
        }
    }

    public String createSnapshot(VirtualMachine vm, String snapshotId, String snapshotDescription) throws Exception {
        return null;
    }

    public void revertVmToSnapshot(VirtualMachine vm, String snapshotId) throws Exception {
    }

    public void removeSnapshot(VirtualMachine vm, String snapshotId) throws Exception {
    }

    /**
     * For uuid "abc" and host id 7 the key is "abc_7"; the same VM seen through another host gives
     * a different key.
     */
    private String createLockUuid(VmIdentityInfo vmIdentityInfo, ProxmoxHost proxmoxHost) {
        return vmIdentityInfo.getUuid() + "_" + proxmoxHost.getId();
    }

    /**
     * Asks the guest agent for the VM's interfaces and keeps only non-loopback IPv4 addresses; it
     * never throws, clearing the address list when skipped or on any failure.
     */
    private void updateIpAddresses(ProxmoxService preferProxmoxService, VirtualMachineConfig proxmoxVm, VirtualMachine vm) {
        try {
            // skip if the guest agent is disabled or the vm is not powered on
            if (true != proxmoxVm.isAgentDisabled() && VmSummaryProvider.POWER_STATE.ON.equals(vm.getPowerState())) {
                List<NetworkInterface> networkInterfaces;
                // Without a caller's service, one is created for the VM's host and closed by
                // try-with-resources; a service passed in is used and left open for the caller.
                if (preferProxmoxService == null) {
                    try (ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, vm)) {
                        networkInterfaces = proxmoxService.getVirtualMachineNetworkInterfaces(new GetVirtualMachineNetworkInterfaceRequest(vm.getHost().getApiHostId(), vm.getVmId())).getNetworkInterfaces();
                    }
                }
                else {
                    networkInterfaces = preferProxmoxService.getVirtualMachineNetworkInterfaces(new GetVirtualMachineNetworkInterfaceRequest(vm.getHost().getApiHostId(), vm.getVmId())).getNetworkInterfaces();
                }

                if (CollectionUtils.isNotNullAndNotEmpty(networkInterfaces)) {
                    List<String> ipAddresses = new ArrayList<>();

                    for (NetworkInterface networkInterface:networkInterfaces) {
                        // Interfaces that report no address list contribute nothing.
                        if (networkInterface.getIpAddresses() == null) {
                            continue;
                        }

                        for (IpAddress ipAddress: networkInterface.getIpAddresses()) {
                            // Any exception raised here ends in the catch below, which clears all
                            // addresses even if earlier interfaces already yielded some.
                            InetAddress inetAddress = InetAddress.getByName(ipAddress.getIpAddress());
                            // Loopback addresses and every IPv6 address are dropped; only IPv4
                            // addresses remain.
                            if (true != inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                ipAddresses.add(ipAddress.getIpAddress());
                            }
                        }
                    }

                    // When interfaces are returned but none has a usable address, or the interface
                    // list is empty, the previously stored list is left unchanged.
                    if (ipAddresses.size() > 0) {
                        vm.setIpAddresses(ipAddresses);
                    }
                }
            } else {
                vm.setIpAddresses(null);
                alerter.l7warn("proxmox.services.vm.skip.ip", proxmoxVm.getName());
            }
        } catch (Throwable t) {
            // Failures clear the addresses and log a warning rather than failing the whole
            // discovery.
            vm.setIpAddresses(null);
            alerter.l7warn("proxmox.services.vm.error.ip", proxmoxVm.getName(), Utils.getDescription(t));
        }

        alerter.l7info("proxmox.services.discovery.vm.ip", vm.getIpAddresses() + "");
    }



    /**
     * A null filter returns all VMs of the host sorted by name ignoring case; otherwise only VMs
     * of that host whose name partly matches the filter.
     */
    public List<VirtualMachine> getByHost(ProxmoxHost host, @N String filter) throws ProxmoxDiscoveryServiceException {
        try {
            return filter == null
                    ? gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "host", host)
                    : gr.searchByPartialName(VirtualMachine.class, filter, "host", host);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Returns a list because more than one stored record may carry the same uuid.
     */
    public List<VirtualMachine> getByUuid(String vmUuid) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", vmUuid);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Reads the live state from Proxmox through ProxmoxUtils.createVm rather than the stored
     * powerState; true only when it resolves to ON.
     */
    public boolean isRunning(VirtualMachine vm) throws ProxmoxDiscoveryServiceException {
        try {
            VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, vm);
            VmSummaryProvider.POWER_STATE powerState = ProxmoxUtils.resolvePowerState(proxmoxVm.getStatus());
            return VmSummaryProvider.POWER_STATE.ON.equals(powerState);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * True only when Proxmox returns the VM and its uuid equals the stored one; Proxmox errors,
     * including not-found, are logged and give false, while any other failure is wrapped and
     * thrown.
     */
    public boolean exists(VirtualMachine vm) throws ProxmoxDiscoveryServiceException {
        try {
            try {
                VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, vm);
                return proxmoxVm.getUuid().equals(vm.getUuid());
            } catch (ProxmoxException | ProxmoxNotFoundException e) {
                alerter.error(e);
                if (e instanceof ProxmoxNotFoundException) {
                    return false;
                }
                return false;
            }
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setVmCondition(VirtualMachine vm, Hierarchical.CONDITION condition, @N DateTime currentDatetime) throws ProxmoxDiscoveryServiceException {
        try {
            // Reattaching gives a managed instance, so the changes are saved on it and not on the
            // detached argument.
            vm = gr.reattach(vm);
            vm.setCondition(condition);
            // A null datetime falls back to the current time.
            vm.setUpdated(currentDatetime == null ? DatetimeUtils.getCurrentDatetime() : currentDatetime);
            gr.save(vm);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Deletes the VM on the Proxmox server; the local record is not touched here.
     */
    public void destroyVm(final VirtualMachine vm) throws ProxmoxDiscoveryServiceException {
        try {
            alerter.l7info("proxmox.services.vm.destroy.start", vm.getName(), vm.getUuid());

            // A VM that is missing or unreadable on the server counts as already gone, and the
            // method ends normally.
            if (!exists(vm)) {
                alerter.l7info("proxmox.services.vm.destroy.finish2", vm.getName(), vm.getUuid());
                return;
            }

            // The host is reattached inside a read closure so its API host id and connection data
            // come from a managed instance.
            ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws ProxmoxException {
                    ProxmoxHost localHost = gr.reattach(vm.getHost());
                    return (T) localHost;
                }
            });

            try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
                GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
                // The uuid is checked again right before deletion, so a different VM that now
                // holds the same vmId on that host is not destroyed; a mismatch only logs a
                // warning and returns.
                if (vm.getUuid().equals(response.getVmConfig().getUuid())) {
                    service.destroyVm(new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString()), false, false);
                    alerter.l7info("proxmox.services.vm.destroy.finish", vm.getName(), vm.getUuid());
                }
                else {
                    alerter.l7warn("proxmox.services.vm.destroy.failed1", vm.getUuid(), response.getVmConfig().getUuid(), response.getVmConfig().getSmbios1());
                    return;
                }
            }
        } catch (Throwable t) {
            // The cause is reduced to a localized message containing its description; the
            // exception object itself is not attached.
            throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.destroy.failed", Utils.getDescription(t)));
        }
    }

    /**
     * With now set, the removal is flushed at once; otherwise it reaches the database at the next
     * flush or commit.
     */
    public void remove(VirtualMachine vm, boolean now) throws ProxmoxDiscoveryServiceException {
        try {
            if (now) {
                gr.removeAndFlush(vm);
            }
            else {
                gr.remove(vm);
            }
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Same result as the filtered getByHost with a null filter.
     */
    public List<VirtualMachine> getByHost(ProxmoxHost host) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "host", host);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Passes the whole host list as the attribute value; results are sorted by name ignoring case.
     */
    public List<VirtualMachine> getByHosts(List<ProxmoxHost> hosts) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "host", hosts);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public int countByHost(ProxmoxHost host) throws ProxmoxDiscoveryServiceException {
        try {
            // The host alias lets the count restrict on the host attribute.
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("host"), "host", host);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Builds identity data from the name, the uuid and the MAC of each NIC; the third field is
     * left null, and a VM without NICs gets an empty MAC list.
     */
    private VmIdentityInfo gatherIdentityInfo(VirtualMachineConfig proxmoxVm) {
        // Introduce MacAddresses
        List<String> macAddresses = new ArrayList<>();
        for (VirtualNic nic: proxmoxVm.getNetworks()) {
            macAddresses.add(nic.getMac());
        }

        return new VmIdentityInfo(proxmoxVm.getName(), proxmoxVm.getUuid(), null, macAddresses);
    }

    /**
     * Only for VMs of a cluster discovery item: finds the VM by vmId in the cluster's resource
     * list, reads its config on the reported node, checks the uuid, resolves that node to a local
     * host and moves the VM there when it differs. Returns true only when the host changed and was
     * saved.
     */
    public boolean refreshVmOwnerNode(ProxmoxService proxmoxService, VirtualMachine vm) throws ProxmoxDiscoveryServiceException {
        try {
            vm = gr.reattach(vm);
            ProxmoxDiscoveryItem di = getDi(vm);
            if (!ProxmoxDiscoveryItem.TYPE.CLUSTER.equals(di.getType())){
                return false;
            }

            Long vmId = vm.getVmId();
            List<VirtualMachineConfig> clusterVms = proxmoxService.getClusterResourceVms().getClusterVMs();
            // A null or empty resource list, or no entry with this vmId, leaves clusterVm null.
            VirtualMachineConfig clusterVm = (clusterVms != null && !clusterVms.isEmpty()) ?
                    clusterVms.stream()
                    .filter(v -> v.getVmId().equals(vmId))
                    .findFirst()
                    .orElse(null):
                    null;

            String nodeId = (clusterVm != null && clusterVm.getNode() != null) ? clusterVm.getNode() : null;
            // The resource entry is replaced by the full config from the owner node, whose uuid is
            // compared below.
            clusterVm = (nodeId == null) ? null : proxmoxService.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, clusterVm.getVmId())).getVmConfig();

            // A VM missing from the cluster, without a node, or with another uuid keeps its
            // current host.
            if (clusterVm == null || !vm.getUuid().equals(clusterVm.getUuid())) {
                alerter.l7info("proxmox.services.discovery.vm.owner.node.no.resource", vm.getUuid());
                return false;
            }

            Node currentNode = proxmoxService.getNode(new GetNodeRequest(nodeId)).getNode();
            String nodeVersion = ProxmoxUtils.getVersion(proxmoxService.getNodeVersion(currentNode.getNode()));

            HostIdentityInfo identity = hostService.gatherIdentityInfo(proxmoxService, currentNode, nodeVersion, di);
            FindLocalHostRequest findRequest =new FindLocalHostRequest()
                    .setDi(di).setIdentity(identity).setAllowAlienDi(false);

            ProxmoxHost foundHost = identificationService.findLocalHost(findRequest);
            // No matching local host, or the same host as before, returns false without saving.
            if (foundHost != null && !foundHost.getId().equals(vm.getHost().getId())) {
                alerter.l7info("proxmox.services.discovery.vm.owner.node.new", foundHost.getName(), vm.getName());
                vm.setHost(foundHost);
                gr.save(vm);
                return true;
            }
            else {
                alerter.l7info("proxmox.services.discovery.vm.owner.node.start", vm.getName());
                return false;
            }
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public void powerOnVm(VirtualMachine vm, boolean initiateOnly) throws ProxmoxDiscoveryServiceException {
        try {
            alerter.l7info("proxmox.services.vm.power.on.start", vm.getName());
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Uses the same uuid guard as destroyVm; on a mismatch it warns and returns without an error.
     */
    public void powerOffVm(final VirtualMachine vm, boolean initiateOnly) throws ProxmoxDiscoveryServiceException {
        try {
            alerter.l7info("proxmox.services.vm.power.off.start", vm.getName());

            ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws ProxmoxException {
                    ProxmoxHost localHost = gr.reattach(vm.getHost());
                    return (T) localHost;
                }
            });
            try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
                GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
                if (vm.getUuid().equals(response.getVmConfig().getUuid())) {
                    service.powerOffVm(new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString()));
                    alerter.l7info("proxmox.services.vm.power.off.finish", vm.getName(), vm.getUuid());
                }
                else {
                    alerter.l7warn("proxmox.services.vm.power.off.not.exists1", vm.getUuid(), response.getVmConfig().getUuid(), response.getVmConfig().getSmbios1());
                    return;
                }
            }

            // operation runs sync (initiateOnly is not used)
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Treats a VM as clustered whenever a cluster is stored for its discovery item.
     */
    private boolean isClusteredVm(ProxmoxDiscoveryItem di, String vmId, ProxmoxHost currentHost) throws ProxmoxDiscoveryServiceException {
        ProxmoxCluster cluster = clusterService.getByDiscoveryItem(di);
        boolean isClustered = cluster != null;
        alerter.l7info("proxmox.services.vm.clustered.state", isClustered);
        return isClustered;
    }

    /**
     * Reattaches the VM and then its discovery item inside a read closure and returns the managed
     * discovery item.
     */
    private ProxmoxDiscoveryItem getDi(final VirtualMachine vm) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine innerVm = gr.reattach(vm);
                return (T) gr.reattach(innerVm.getDiscoveryItem());
            }
        });
    }

    /**
     * Collects parent hierarchy for VM
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(VirtualMachine virtualMachine) throws ProxmoxDiscoveryServiceException {
        try {
            Set<String> parents = new HashSet<>();
            virtualMachine = gr.reattach(virtualMachine);
            // The walk starts at the host, so the VM's own vid is not in the set; a VM without a
            // host yields an empty set.
            collectParentsTo(virtualMachine.getHost(), parents);
            return parents;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Adds the vid of the item and of each ancestor up to the root; a host whose parent has no
     * parent adds two entries, and the set collapses repeats.
     */
    private void collectParentsTo(Hierarchical item, Set<String> parents) {
        if (item == null) return;
        do {
            parents.add(InventoryTypeService.toVid((Identifiable) item));
        } while ((item = item.getParent()) != null);
    }

    public List<VirtualMachine> getByDiscoveryItem(ProxmoxDiscoveryItem di, String uuid) throws ProxmoxDiscoveryServiceException {
        try {
            // The host alias lets the query match on host.discoveryItem and uuid together.
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.withAlias("host"), "host.discoveryItem", di, "uuid", uuid);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Matches on uuid, not on vmId, and removes only the first entry whose id equals the current
     * VM's; when currentVm has no id or no match, the list comes back whole.
     */
    public List<VirtualMachine> getByVmIdExceptCurrentVm(VirtualMachine currentVm) throws ProxmoxDiscoveryServiceException {
        try {
            List<VirtualMachine> sameVmIdVms = gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", currentVm.getUuid());
            Iterator<VirtualMachine> iterator = sameVmIdVms.iterator();
            while(iterator.hasNext()) {
                VirtualMachine vm = iterator.next();
                if (vm.getId().equals(currentVm.getId())) {
                    iterator.remove();
                    break;
                }
            }

            return sameVmIdVms;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Collects the cluster's VMs first, then the VMs of each host linked directly to the discovery
     * item; entries found both ways are not merged.
     */
    public List<VirtualMachine> getAllVmByDiscoveryItem(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            List<VirtualMachine> result = new ArrayList<>();

            // Retrieve Vms of the given DI
            ProxmoxCluster clusters = clusterService.getByDiscoveryItem(di);
            if (clusters != null) {
                List<VirtualMachine> vmsCluster = getAllVmByCluster(clusters);
                if (CollectionUtils.isNotNullAndNotEmpty(vmsCluster)) {
                    result.addAll(vmsCluster);
                }
            }

            List<ProxmoxHost> hosts = hostService.getByDiscoveryItem(di);
            for (ProxmoxHost host: hosts) {
                List<VirtualMachine> vms = getByHost(host);
                if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
                    result.addAll(vms);
                }
            }

            return result;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Gathers VMs host by host; hosts without VMs add nothing.
     */
    public List<VirtualMachine> getAllVmByCluster(ProxmoxCluster cluster) throws ProxmoxDiscoveryServiceException {
        try {
            List<VirtualMachine> result = new ArrayList<>();
            List<ProxmoxHost> hosts = hostService.getByCluster(cluster);

            for (ProxmoxHost host: hosts) {
                List<VirtualMachine> vms = getByHost(host);
                if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
                    result.addAll(vms);
                }
            }

            return result;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Registers the snapshot as a volatile object under the VM's uuid, using the snapshot id as
     * both identifier and name; service errors are logged, not thrown.
     */
    public void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.PROXMOX)
                    .setIntegrationObjectType(ProxmoxVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(ProxmoxConstants.TYPE.PROXMOX_VM).setParentIdentifier(vm.getUuid())
                    .setObjectType(ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT).setObjectIdentifier(snapshotId).setObjectName(snapshotId)
                    .setObsoleteImmediately(false);
            volatileObjectService.create(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Uses the same hypervisor type, integration type, parent and object identifiers as creation,
     * so the removal matches the object created there; errors are logged, not thrown.
     */
    public void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.PROXMOX)
                    .setIntegrationObjectType(ProxmoxVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(ProxmoxConstants.TYPE.PROXMOX_VM).setParentIdentifier(vm.getUuid())
                    .setObjectType(ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT).setObjectIdentifier(snapshotId);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Sums allocated kilobytes and converts to bytes: disks of 1024 KB and 2048 KB give 3072 KB,
     * returned as 3,145,728 bytes; an empty list gives 0.
     */
    private static Long getVmSizeInByteByDisks(List<VirtualDisk> disks) {
        Long sizeInKb = 0L;
        for (VirtualDisk disk: disks) {
            sizeInKb += disk.getAllocatedInKb();
        }
        return sizeInKb * 1024;
    }

    /**
     * Copies the job fields from the request, converts the protected policy to the plugin enum and
     * takes the template flag from the reattached VM.
     */
    @Transactional(readOnly = true)
    public ProxmoxMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) throws ProxmoxDiscoveryServiceException {
        try {
            final VirtualMachine vm = gr.reattach((VirtualMachine) vmMetadataRequest.getSourceObject());
            return new ProxmoxMetadata()
                    .setJobUuid(vmMetadataRequest.getJobUuid())
                    .setJobName(vmMetadataRequest.getJobName())
                    .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
                    .setExpired(vmMetadataRequest.getExpired())
                    .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy()))
                    .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo())
                    .setVmTemplate(vm.isVmTemplate());
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public void discoverSavepoints(ProxmoxService proxmoxService, VirtualMachine vm) throws ProxmoxDiscoveryServiceException {
        LockResult lock = null;
        try {
            // A null VM returns before any lock is taken; the finally block then unlocks a null
            // result.
            if (vm == null) return;
            // Same exclusive DISCOVER lock and owner as discover, so snapshot discovery and VM
            // discovery do not overlap on one persisted VM.
            lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            if (lock.notGranted()) {
                alerter.l7warn("proxmox.services.discovery.vm.cannot.lock", vm.getName(), LockUtils.getBlockingActivity(lock, gr));
                return;
            }

            snapshotService.discoverSnapshots(proxmoxService, vm);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Marks the VM a replica when it has at least one savepoint; a null or empty savepoint list
     * gives false, and the saved managed instance is returned.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine updateIsReplicaFlag(VirtualMachine vm) throws ProxmoxDiscoveryServiceException {
        try {
            vm = gr.reattach(vm);
            if (vm.getSavepoints() != null && vm.getSavepoints().size() > 0) {
                vm.setIsReplica(true);
            }
            else {
                vm.setIsReplica(false);
            }

            vm = gr.save(vm);
            return vm;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Delegates to the DAO inside a read-only transaction.
     */
    @Transactional(readOnly = true)
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        return proxmoxVirtualMachineDao.countVmTypes(vidList);
    }
}
