package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.nutanix.job.backup.NutanixMetadata;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectDisksResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectNicsResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverVmRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import io.swagger.client.api.VmsApi;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.DeleteDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.GetDtoErgonEntityIdDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nutanix.v2.ApiClient2;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tasks:<br>
 * 1) new discovery (updating) - {@link #discover}<br>
 * 2) delete Vm on restore - {@link #destroyVm}<br>
 * 3) exists/running Vm for job validation - {@link #exists}, {@link #isRunning}<br>
 * 4) add savepoints to discovered (early) Vm after successful backup job.<br>
 */
@Service("NutanixVirtualMachineService")
public class VirtualMachineService {

    // ==================== attributes =======================
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private HostService hostService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private LockService lockService;

    @Autowired
    private VirtualNicService virtualNicService;

    @Autowired
    private VirtualDiskService virtualDiskService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private TransporterService transporterService;

    /**
     * All locks taken by this service use this one owner.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Nutanix VirtualMachine service");

    // ==================== public methods ================

    /**
     * Return all VirtualMachine entities of given cluster or empty list.
     */
    public List<VirtualMachine> getByUuid(NutanixCluster cluster, String uuid) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, //
                    null, //
                    "cluster", cluster, //
                    "uuid", uuid);

        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Return all VirtualMachine entities that matches given uuid (entity uuid is per one discovery item unique). Same
     * as {@link #getByDiscoveryItem(NutanixDiscoveryItem, String)} but discovery item is not checked.
     * 
     * @return virtual machines (VM)
     * @throws NutanixDiscoveryServiceException
     */
    public List<VirtualMachine> getByUuid(String uuid) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", uuid);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Return all VirtualMachine entities that belongs to given discovery item (1:1) and have given uuid or empty list.
     * As entity is for this type of resourcePath (VM) unique within the discovery item threre can be only one returned
     * list item (or none). Same as {@link #getByUuid(String)} but also discovery item is checked.
     * 
     * @param di
     * @param uuid
     * @return
     * @throws NutanixDiscoveryServiceException
     */
    public List<VirtualMachine> getByDiscoveryItem(NutanixDiscoveryItem di, String uuid) throws NutanixDiscoveryServiceException {
        try {

            // load list of clusters from this discovery item (it should be just one cluster but it is not checked
            // here)
            List<NutanixCluster> clustersInDi = gr.getMultipleByAttribute(NutanixCluster.class, null, "discoveryItem", di);

            // return all vms from clusters (again - should be just one cluster - therefore list of vms will probably
            // have also only one item)
            return gr.getMultipleByAttribute(VirtualMachine.class, //
                    null, //
                    "cluster", clustersInDi, //
                    "uuid", uuid);

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Return all VirtualMachine entities that belongs to given discovery item (1:1) or empty list.
     * 
     * @param di
     * @return
     * @throws NutanixDiscoveryServiceException
     */
    public List<VirtualMachine> getByDiscoveryItem(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {

            // load list of clusters from this discovery item
            List<NutanixCluster> clustersInDi = gr.getMultipleByAttribute(NutanixCluster.class, null, "discoveryItem", di);

            // return all vms from clusters
            return gr.getMultipleByAttribute(VirtualMachine.class, null, "cluster", clustersInDi);

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Get number of discovered Nutanix virtual machines based on {@link NutanixDiscoveryItem}.
     * 
     * @return number of VirtualMachine instances
     */
    public int getCountByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {

            // get clusters associated with specified discovery item
            List<NutanixCluster> clustersInDi = gr.getMultipleByAttribute(NutanixCluster.class, null, "discoveryItem", discoveryItem);

            // count all machines in clusters from specified discovery item
            return gr.getInstanceCount(VirtualMachine.class, null, "cluster", clustersInDi);

        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Returns the (persistent) instance of VirtualMachine instances belonging (resourcePath) to given cluster or empty
     * list. If cluster is null then the (persistent) instances even without cluster (cluster=null) are returned.
     * Sorted by name in ascending order.
     * 
     * @return list of (persistent) VirtualMachine instances (sorted by name ascending)
     */
    public List<VirtualMachine> getByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, //
                    Restriction.NAME_ASC_CI, //
                    "cluster", cluster);

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Returns the (persistent) instance of VirtualMachine instances belonging (resourcePath) to given host or empty
     * list. If host is null then the (persistent) instances even without parent host (host=null) are returned.
     * 
     * @return list of (persistent) VirtualMachine instances
     */
    public List<VirtualMachine> getByHost(NutanixHost host) throws NutanixDiscoveryServiceException {
        try {

            return gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host);

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Remove all VirtualMachine entities that are part of given list of clusters or nothing.
     * 
     * @param clusters
     *            list of clusters to remove all its vms
     * @throws NutanixDiscoveryServiceException
     */
    public void removeByCluster(List<NutanixCluster> clusters) throws NutanixDiscoveryServiceException {
        try {

            gr.removeByAttribute(VirtualMachine.class, null, "cluster", clusters);

        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Counts VMs belonging (resource path) to given cluster or zero.
     * 
     * @return the number of VMs belonging (resource path) to given cluster or zero
     */
    public int countByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, //
                    null, //
                    "cluster", cluster);

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Counts VMs belonging (resource path) to given host or zero.
     * 
     * @return the number of VMs belonging (resource path) to given host or zero
     */
    public int countByHost(NutanixHost host) throws NutanixDiscoveryServiceException {
        try {

            return gr.getInstanceCount(VirtualMachine.class, null, "host", host);

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Discover given vm. New VM instance is created if needed. Only specified discovery item is checked.
     * 
     * @param request
     * @return
     * @throws NutanixDiscoveryServiceException
     */
    public VirtualMachine discover(DiscoverVmRequest request) throws NutanixDiscoveryServiceException {

        // This stays null if anything fails before a lock is requested. The finally block passes
        // it to unlock in every case.
        LockResult lock = null;

        try {

            // get parameters (object) - same as names
            GetDtoUhuraVmConfigDTO nutanixVm = request.getVm();
            RefreshContext context = request.getRefreshContext();
            NutanixDiscoveryItem di = context.getDiscoveryItem();
            String name = Utils.patchNameOfVm(nutanixVm.getName());

            // set logger prefix
            alerter.setLogPrefix(Options.prefixedBy(di));
            // The full remote DTO is logged at this level, before any lazy reload.
            alerter.l7info("nutanix.services.vm.start", name, nutanixVm.toString());

            // Everything after this block uses the reloaded DTO. The name and the start log line
            // above were taken from the DTO passed in with the request.
            if (request.isUseLazyLoad()) {
                // load ESSENTIAL data about Virtual Machine in following cases
                // a (not using "refresh"):
                // the base VM info was loaded from 'getAll' method and required info is missing ('include detailed info'
                // was set to false)
                // b (using "refresh"):
                // load fresh detailed info about VM
                ApiClient2 apiClient = request.getRefreshContext().getApiClient();
                VmsApi vmsApi = new VmsApi(apiClient);
                nutanixVm = vmsApi.getVM(nutanixVm.getUuid(), true, true);
            }

            // get parent cluster (all sources have a parent cluster - it needs to exist (it belongs to this discovery
            // item)
            NutanixCluster cluster = getParentCluster(context.getDiscoveryItem());

            // load existing virtual machines (by UUID) from DB, testing uuid is at least for assumption
            String uuid = nutanixVm.getUuid();
            List<VirtualMachine> vmList = getByUuid(cluster, uuid);

            // get persistent instance to update (new or found in DB)
            VirtualMachine vm;

            // A new instance has no id until gr.save inside the write block. The id check on the
            // lock below and the id check on the event depend on that.
            if (vmList.isEmpty()) {

                // create new one (basic properties - updateVM will be called anyway)
                vm = new VirtualMachine()
                        .setUuid(uuid)
                        .setSavepoints(new ArrayList<>())
                        .setAdded(context.getTimestamp());

                // not replication yet
                vm.setReplicationState(null);
                vm.setIsReplica(false); // now the discovered VM - but it can change later on import/replication
                vm.setOriginalInfo(null);

            } else if (vmList.size() == 1) {

                // get from list (update existing one)
                vm = vmList.get(0);

            } else {

                // ERROR (cannot distinct which one to update)
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.duplicate.uuid", uuid));
            }

            // set (changed) name
            vm.setName(name);

            // set again logger prefix with updated entity (discovery item, cluster, virtual machine)
            alerter.replaceLogPrefix(Options.prefixedBy(di, cluster, vm));

            // LOCK: lock entity while refreshing (done by another activity: add / remove / reload / refresh / ...) even
            // it may not change (we don't know) - therefore it is locked before updating
            if (vm.getId() != null) {
                // lock only EXISTING entity
                lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                // lock for a new entity must be done using lock oriented on REMOTE identifier (uuid is available -
                // system fingerprint not needed - Nutanix)
                String lockUuid = createLockUuid(uuid, cluster);
                LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
            }

            // When the lock is not granted the VM is returned without any writes. Its new name is
            // set only in memory, and a VM that was not yet in the DB comes back with a null id.
            // The finally block still calls unlock on the refused lock result.
            if (lock.notGranted()) {
                alerter.l7warn("nutanix.services.vm.cannot.lock", name, LockUtils.getBlockingActivity(lock, gr));
                return vm;
            }

            // always refresh current host (if any) / cluster (and modification timestamp - for deletion detection)
            NutanixHost host = (nutanixVm.getHostUuid() != null && !nutanixVm.getHostUuid().isEmpty())
                    ? getParentHost(nutanixVm.getHostUuid(), di)
                    : null;

            // collect IP addresses using Nutanix nic info or get by name
            List<String> ipAddresses = collectIpAddresses(nutanixVm, vm);

            // UPDATE virtual machine fields
            vm
                    .setCluster(cluster)
                    .setHost(host)
                    .setCoreCount(nutanixVm.getNumCoresPerVcpu() * nutanixVm.getNumVcpus())
                    .setMemorySize(nutanixVm.getMemoryMb())
                    .setPowerState(NutanixUtils.fromNutanixPowerState(nutanixVm.getPowerState()))
                    .setIpAddresses(ipAddresses)
                    .setUpdated(context.getTimestamp())
                    .setCondition(Hierarchical.CONDITION.NORMAL);

            // collect disks (set supported)
            CollectDisksResponse collectDisksResponse = virtualDiskService.collect(nutanixVm, di);
            alerter.l7info("nutanix.services.vm.disk.collected", collectDisksResponse.toString());

            // collect NICs
            CollectNicsResponse collectNicsResponse = virtualNicService.collect(nutanixVm, di);
            alerter.l7info("nutanix.services.vm.nic.collected", collectNicsResponse.toString());

            // check if vm is supported (based on disks - not supported if there are no virtual disks)
            vm.setSupported(!collectDisksResponse.getDiskList().isEmpty() && collectDisksResponse.isVmDisksSupported());
            alerter.l7info("nutanix.services.vm.supported", vm.getSupported());

            // WRITE all collected data
            gr.write(() -> {
                // save entity changes
                gr.save(vm);
                // update disks (collected before)
                virtualDiskService.update(vm, collectDisksResponse.getDiskList(), context.getTimestamp());
                // update NICs (collected before)
                virtualNicService.update(vm, collectNicsResponse.getNicList(), context.getTimestamp());

                alerter.l7info("nutanix.services.vm.end", name, vm.toString());
            });

            // update snapshots
            snapshotService.update(vm, context.getApiClient());

            // event VirtualMachineUpdatedEvent from discovery
            if (vm.getId() != null) {
                // send only for saved vm
                alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new VirtualMachineUpdatedEvent( //
                        InventoryTypeService.toVid(vm), //
                        vm.getName(), //
                        vm.getIpAddresses()));
            }

            return vm;

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);

        } finally {
            // UNLOCK
            lockService.unlock(lock);

            // reset logger prefix
            alerter.resetLogPrefix();
        }
    }

    /**
     * Discovers savepoints - basically add found at discovery time thru snapshot api to the existing saved (updated)
     * VirtualMachine instance.
     * 
     * @param vm
     *            virtual machine entity
     * @throws NutanixDiscoveryServiceException
     */
    public void discoverSavepoints(VirtualMachine vm, ApiClient2 apiClient) throws NutanixDiscoveryServiceException {

        LockResult lock = null;

        try {

            // Returning here leaves the lock null for the finally block.
            if (vm == null) {
                // can't be modified
                return;
            }

            // LOCK: lock this virtual machine
            lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));

            // CANNOT LOCK -> do nothing - cannot be discovered (same as job - shared activity)
            if (lock.notGranted()) {
                // When the VM is locked by another activity, no snapshots are discovered this time
                // and no error is raised.
                alerter.l7warn("nutanix.services.vm.cannot.lock", vm.getName(), LockUtils.getBlockingActivity(lock, gr));
                return;
            }

            // discover (assign new savepoints to this virtual machine) based on snapshots in nutanix server
            snapshotService.discoverSnapshots(vm, apiClient);

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);

        } finally {
            // UNLOCK
            lockService.unlock(lock);
        }
    }

    /**
     * Check if given VirtualMachine is running. Returns true only if the VirtualMachine instance exists in the server
     * and it is powered on.
     * 
     * @return true if vm is in "running" mode, false otherwise
     */
    public boolean isRunning(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {

            // load virtual machine
            GetDtoUhuraVmConfigDTO nutanixVm = NutanixUtils.getVm(gr, vm);

            // convert state of vm taken from Nutanix server
            VmSummaryProvider.POWER_STATE powerState = NutanixUtils.fromNutanixPowerState(nutanixVm.getPowerState());
            return VmSummaryProvider.POWER_STATE.ON.equals(powerState);

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Check if given VirtualMachine still exists in the server.
     * 
     * @return true if the virtual machine exists in the server, false otherwise
     */
    public boolean exists(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {

            try {
                NutanixUtils.getVm(gr, vm);
                return true;

            } catch (Exception e) {

                // Only a failure whose root cause is an IOException propagates. Any other failure,
                // including a VM that is gone, is logged and reported as false.
                Throwable cause = Utils.getRootCause(e);

                if (cause instanceof IOException) {
                    // probably a network error - propagate it
                    throw new NutanixDiscoveryServiceException(e);

                } else {
                    // probably not found - other - display as error
                    alerter.error(e);
                }

                return false;
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Set condition and optionally also timestamp of last instance modification (instance can be not existing already
     * therefore we need to store last check timestamp too).
     * 
     * @param vm
     *            virtual machine instance to update condition
     * @param condition
     *            new condition of vm (e.g. MISSING, MISSING_SELECTED)
     * @param currentDatetime
     *            current time to be set to instance modification field (usually means time when {@link #exists} method
     *            was for last time called)
     * @throws NutanixDiscoveryServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setVmCondition(VirtualMachine vm, Hierarchical.CONDITION condition, @N DateTime currentDatetime) throws NutanixDiscoveryServiceException {
        try {

            // reattach
            vm = gr.reattach(vm);

            // set state (max condition) and updated timestamp
            vm.setCondition(condition);
            // A null timestamp means the current time.
            vm.setUpdated((currentDatetime == null) ? DatetimeUtils.getCurrentDatetime() : currentDatetime);

            // update entity DB
            gr.save(vm);

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public CreateVirtualMachineResponse createVm(CreateVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        try {

            alerter.l7info("nutanix.services.vm.create", //
                    request);

            // response
            CreateVirtualMachineResponse response = new CreateVirtualMachineResponse();

            // reattach detached entities
            NutanixDiscoveryItem discoveryItem = gr.reattach(request.getDiscoveryItem());

            // create client
            ApiClient2 apiClient = NutanixUtils.createApiClient(discoveryItem);
            
            // task if vm creation was success
            boolean success = true;
            
            // create vm config in request
            CreateDtoUhuraVmConfigDTO vmConfigDTO = new CreateDtoUhuraVmConfigDTO();
            
            // set params
            vmConfigDTO
                    .name(request.getName()) //
                    .description(request.getDescription()) //
                    .memoryMb(request.getMemoryInMb())
                    .numCoresPerVcpu(request.getNumCoresPerVirtualCpu()) //
                    .numVcpus(request.getNumVirtualCpu()) //
                    .storageContainerUuid(request.getStorageContainerUuid())
                    .vmNics(request.getNics())
                    .vmDisks(request.getDisks());
            
            // create request for creation of vm in Nutanix server
            VmsApi vmsApi = new VmsApi(apiClient);
            
            // query Nutanix server to create VM
            CreateDtoAcropolisReturnValueDTOTaskIdDTO apiResponse = vmsApi.createVM(vmConfigDTO);
            
            // test task uuid
            if (apiResponse.getTaskUuid()==null || apiResponse.getTaskUuid().isEmpty()) {
                // Without a task uuid there is nothing to wait on, so creation is treated as
                // failed before any polling.
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.create.fail1"));
            }
            
            // get task from response taskUuid and wait when is status succeeded
            GetDtoErgonTaskDTO taskDTO = NutanixUtils.waitForTask(apiResponse.getTaskUuid(), null, apiClient);
            
            // Success needs a SUCCEEDED status and at least one entity with a non-empty id. The
            // first entity's id is taken as the uuid of the new VM.
            if (taskDTO.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED || //
                    taskDTO.getEntityList().size() <= 0 || //
                    StringUtils.isEmpty(taskDTO.getEntityList().get(0).getEntityId()) //
                ) {
                success = false;
                alerter.error("nutanix.services.vm.create.error", taskDTO.toString());
            }            
            
            if (!success) {
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.create.fail2", taskDTO.toString()));
            }
            
            String vmUuid = taskDTO.getEntityList().get(0).getEntityId();
            
            // get created vm by entity_id
            GetDtoUhuraVmConfigDTO vm = vmsApi.getVM(vmUuid, false, false);
            alerter.l7info(Lang.get("nutanix.services.vm.create.success", vmUuid));
            
            // put VM to response
            response.setVm(vm);
            
            return response;

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Destroy virtual machine: remove it using Nutanix API (if it still exists).
     * 
     * @param vm
     * @throws NutanixDiscoveryServiceException
     */
    public void destroyVm(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {
            
            // exists() returns false on any non-IO failure, so this returns without deleting in
            // that case too.
            if (!exists(vm)) {
                // already removed - return
                return;
            }

            // delete VM using Rest API 
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, vm);
            VmsApi vmsApi = new VmsApi(apiClient);
            
            // The call only starts the delete task. The method returns once a task uuid is
            // received and does not wait for the task to finish.
            DeleteDtoAcropolisReturnValueDTOTaskIdDTO response = vmsApi.deleteVM(vm.getUuid(), true, null);
            
            if (response.getTaskUuid()==null || response.getTaskUuid().isEmpty()) {
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.delete.fail"));
            }            

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Remove single VirtualMachine instance from application (immediately flushed if now is true).
     * 
     * @param vm
     *            entity to be removed
     * @throws NutanixDiscoveryServiceException
     */
    public void remove(VirtualMachine vm, boolean now) throws NutanixDiscoveryServiceException {
        try {

            // With now set to true the removal is flushed at once; otherwise it is only registered
            // for the next flush.
            if (now) {
                gr.removeAndFlush(vm);
            } else {
                gr.remove(vm);
            }

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Updates power state of single VirtualMachine instance by reading current power state of virtual machine from
     * Nutanix server using REST API call.
     * 
     * @param vm
     *            entity to be updated
     * @throws NutanixDiscoveryServiceException
     */
    public void refreshPowerState(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {

            // create api client
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, vm);
            VmsApi vmsApi = new VmsApi(apiClient);

            // get current power state of given virtual machine
            GetDtoUhuraVmConfigDTO nutanixVm = vmsApi.getVM(vm.getUuid(), false, false);
            VmSummaryProvider.POWER_STATE currentPowerState = NutanixUtils.fromNutanixPowerState(nutanixVm.getPowerState());

            // set refreshed vm
            vm = gr.reattach(vm);
            vm.setPowerState(currentPowerState);
            gr.save(vm);

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Updates power state of single VirtualMachine instance while following progress listener (if specified).
     * 
     * @param vm
     *            entity to be updated
     * @throws NutanixDiscoveryServiceException
     */
    public void setPowerState(VirtualMachine vm, VmSummaryProvider.POWER_STATE powerState, boolean initiateOnly, @N ProgressListener progressListener) throws NutanixDiscoveryServiceException {
        try {

            alerter.l7info("nutanix.services.vm.power.state.start", vm.getName(), powerState);

            // create api client
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, vm);
            VmsApi vmsApi = new VmsApi(apiClient);

            // get current power state of given virtual machine (if not equals to required power state configure change
            // power state, otherwise do nothing)
            GetDtoUhuraVmConfigDTO nutanixVm = vmsApi.getVM(vm.getUuid(), false, false);
            VmSummaryProvider.POWER_STATE currentPowerState = NutanixUtils.fromNutanixPowerState(nutanixVm.getPowerState());

            // If the VM is already in the requested state, no request is sent, nothing is waited
            // on and the progress listener is never called.
            if (currentPowerState == powerState) {
                alerter.l7info("nutanix.services.vm.power.state.finish2", vm.getName(), powerState);
                return;
            }

            // get power state request
            CreateDtoUhuraVMPowerStateDTO setPowerRequest = (CreateDtoUhuraVMPowerStateDTO) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {

                    // reattach (avoid closing session while we're reading additional properties)
                    VirtualMachine localVm = gr.reattach(vm);

                    // create request to power on virtual machine in nutanix server (current host - if any)
                    NutanixHost host = localVm.getCurrentHost();

                    // create setPower request
                    CreateDtoUhuraVMPowerStateDTO request = new CreateDtoUhuraVMPowerStateDTO();
                    request.setUuid(localVm.getUuid());
                    // With no current host the host uuid is left null in the request.
                    request.setHostUuid(host == null ? null : host.getUuid());
                    request.setTransition(NutanixUtils.toNutanixPowerState(powerState));
                    return (T) request;
                }
            });

            // issue REST call to set power state
            CreateDtoAcropolisReturnValueDTOTaskIdDTO setPowerResponse = vmsApi.setPowerState(vm.getUuid(), setPowerRequest);

            // In this mode the returned task is neither checked nor awaited, so a later failure of
            // the transition is not reported here.
            if (initiateOnly) {
                // do NOT wait - return immediately
                alerter.l7info("nutanix.services.vm.power.state.finish3", vm.getName(), powerState);
            } else {
                // wait (polling) Nutanix server for specified time (timeout)
                GetDtoErgonTaskDTO waitResponse = NutanixUtils.waitForTask(setPowerResponse.getTaskUuid(), progressListener, apiClient);

                // check if task was processed successfully
                if (waitResponse.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                    // A task that ends in any state other than SUCCEEDED is logged and then
                    // thrown. The outer catch wraps it once more.
                    String taskFailReason = NutanixUtils.getTaskFailReason(waitResponse);
                    alerter.l7error("nutanix.services.vm.power.state.finish4", vm.getName(), powerState, taskFailReason);
                    throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.power.state.fail", vm.getName(), powerState, taskFailReason));
                }

                alerter.l7info("nutanix.services.vm.power.state.finish", vm.getName(), powerState);
            }

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Method for extracting && distinct virtual machines (Virtual Machine) parents.
     * 
     * @param virtualMachine
     * @throws NutanixDiscoveryServiceException
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(VirtualMachine virtualMachine) throws NutanixDiscoveryServiceException {
        try {
            Set<String> parents = new HashSet<String>();
            // resume pending session
            virtualMachine = gr.reattach(virtualMachine);
            // The walk starts at the parent, so the VM's own id is never in the set. A VM without
            // a parent gives an empty set.
            collectParentsTo(virtualMachine.getParent(), parents);
            return parents;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Collects metadata for job backup savepoint entity.
     * 
     * @param vmMetadataRequest The savepoint metadata request
     * @return The savepoint metadata
     */
    @Transactional(readOnly = true)
    public NutanixMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) throws NutanixDiscoveryServiceException {
        try {
            return new NutanixMetadata().setJobUuid(vmMetadataRequest.getJobUuid()) //
                .setJobName(vmMetadataRequest.getJobName()) //
                .setJobScheduleName(vmMetadataRequest.getJobScheduleName()) //
                .setExpired(vmMetadataRequest.getExpired()) //
                .setUseJobRetention(vmMetadataRequest.getUseJobRetention()) //
                .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy())) //
                .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo()); //

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    // ==================== private methods ====================

    /**
     * Collects parents to set.
     * 
     * @param item
     *            The current item (used to collect parents)
     * @param parents
     *            The accumulator of parents
     */
    private void collectParentsTo(Hierarchical item, Set<String> parents) {
        // no parent?
        if (item == null) {
            return;
        }
        // collect all parents
        do {
            // collect parent - currently item is the parent
            parents.add(InventoryTypeService.toVid((Identifiable) item));
            // get grand parent
        } while ((item = item.getParent()) != null);
    }

    /**
     * Collect IP addresses from the Nutanix NICs or, if none found, resolve them (DNS/hosts file) by the VM name.
     * 
     * @param nutanixVm
     * @param vm
     * @return List of collected IP addresses
     */
    private List<String> collectIpAddresses(GetDtoUhuraVmConfigDTO nutanixVm, VirtualMachine vm) {

        List<GetDtoAcropolisVMNicSpecDTO> nics = nutanixVm.getVmNics();
        // getVmNics() is called outside the try block, so it must not return null; that failure
        // would not reach the catch below.
        List<String> result = new ArrayList<>(nics.size());
        try {

            // use IP addresses from nics (if any address)
            for (GetDtoAcropolisVMNicSpecDTO nic : nics) {
                if (nic.getIpAddress()!=null && !nic.getIpAddress().isEmpty()) {
                    result.add(nic.getIpAddress());
                }
            }

            // try to get IP address from DNS using vm name
            if (CollectionUtils.isNullOrEmpty(result)) {
                InetAddress[] inetAddresses = InetAddress.getAllByName(vm.getName());
                for (InetAddress inetAddress : inetAddresses) {
                    if (!inetAddress.isLoopbackAddress()) {
                        result.add(inetAddress.getHostAddress());
                    }
                }
            }

        } catch (Throwable t) {

            // Any failure returns whatever was collected so far, never an exception. An
            // unresolvable name is only a warning, and other errors are logged as errors.
            if (t instanceof UnknownHostException) {
                // Display only warning (we don't know if DNS is configured
                // properly or not)
                alerter.l7warn("nutanix.services.vm.cannot.get.ip", Utils.getDescription(t));

            } else {
                alerter.error(t);
            }
        }

        // return found IP addresses (if any) - or empty list
        return result;
    }

    /**
     * Return parent host of discovered virtual machine. Use discovered host UUID and discovery item (search only
     * within given discovery item) to get parent instance (existing host in DB) of discovered machine.
     * 
     * @param hostUuid
     * @param discoveryItem
     * @return parent host (if any - exists in DB) or null if host is not found
     * @throws NutanixDiscoveryServiceException
     */
    private NutanixHost getParentHost(String hostUuid, NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {

        // find host by given UUID (existing in DB and within specified discovery item)
        List<NutanixHost> hostList = hostService.getByUuid(discoveryItem, hostUuid);

        // we can have only one host with given UUID in single discovery item - return single instance or null
        return (hostList.size() == 1) ? hostList.get(0) : null;
    }

    /**
     * Retrieves the parent cluster of discoveryItem. This is important for identification of cluster to set to
     * discovered virtual machine instances.
     * 
     * @param discoveryItem
     * @return the single cluster of the discovery item
     * @throws NutanixDiscoveryServiceException
     */
    private NutanixCluster getParentCluster(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {

        // get virtual clusters associated with specified discovery item
        List<NutanixCluster> clusterList = clusterService.getByDiscoveryItem(discoveryItem);

        // we need one and only cluster - to be sure that we will not lose parent connections from synchronization
        if (clusterList.isEmpty()) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.unknown.cluster"));
        }

        if (clusterList.size() != 1) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.duplicate.cluster"));
        }

        // return cluster
        NutanixCluster cluster = clusterList.get(0);

        return cluster;
    }

    /**
     * Creates lock identifier for a not yet persisted vm (remote uuid combined with cluster id).
     * 
     * @param uuid
     * @param cluster
     * @return
     */
    private String createLockUuid(String uuid, NutanixCluster cluster) {
        // For example, uuid "abc" in the cluster with id 42 gives "abc_42". The uuid alone is not
        // used because the same uuid can appear under another cluster, since VMs are looked up per
        // cluster.
        return uuid + "_" + cluster.getId();
    }
}
