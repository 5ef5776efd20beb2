/*
 * Physical-machine discovery is run through this single service, which fronts the discovery-item
 * operations (create, update, refresh, rollback, remove), machine refresh, folder browsing and
 * several count queries. Most methods wrap any failure in PhysicalDiscoveryServiceException; the
 * removal checks use HypervisorDiscoveryServiceException instead. A refresh request marked async
 * is queued on the task executor under a localized task name, and the outcome is reported back
 * through the request's own success and failure callbacks; otherwise the refresh runs on the
 * caller's thread. The configuration-info queries report the service as configured once any
 * discovery item exists, count backups of the physical hypervisor type and report zero replicas.
 */
package com.company.product.hypervisors.physical.discovery.core;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.UpdatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.dao.PhysicalDiscoveryDao;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshPhysicalMachineOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered behind a class-based scoped proxy, so injected references are subclass proxies of
 * this class rather than interface proxies.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PhysicalDiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private RefreshPhysicalMachineOperation refreshPhysicalMachineOperation;
    @Autowired
    private PhysicalMachineService physicalMachineService;
    @Autowired
    private PhysicalDiscoveryDao physicalDiscoveryDao;
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Catches Throwable, Errors included, so callers see only the one checked exception type
     * whatever the operation throws.
     */
    public PhysicalDiscoveryItem create(CreatePhysicalDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    public PhysicalDiscoveryItem update(UpdatePhysicalDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * In async mode the outer try only covers queueing: failures of the refresh itself reach
     * request.failure and are not rethrown here. In sync mode they are rethrown, wrapped.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("physical.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        // Runs only when run returns normally; a throw skips it and goes to
                        // failure instead, so exactly one callback fires per queued task.
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * The tenant state change, called with both flags false and a null last argument, runs only
     * after the rollback returns without throwing.
     */
    public void rollback(PhysicalDiscoveryItem di) throws PhysicalDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
            manageDiscoveryItemOperation.changeStateForDIsInTenant(di, false, false, null);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Same async and sync split as the single-item refresh, under a separate task name key.
     */
    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws PhysicalDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("physical.services.inventory.task.discovery.all", factory -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Not wrapped: whatever canRun throws propagates directly.
     */
    public OperationCheckResponse canRemove(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    public OperationCheckResponse canRemove(Credential credential) throws HypervisorDiscoveryServiceException {
        try {
            List<PhysicalDiscoveryItem> blockedDis = physicalDiscoveryItemService
                    .getByCredentialVid(InventoryTypeService.toVid(credential));

            // The credential may be removed only when no physical discovery item references its
            // vid; for example, two referencing items give a two-element list and false as the
            // third argument.
            return new OperationCheckResponse(blockedDis, null, blockedDis.isEmpty());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    public void remove(final PhysicalDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * The display name is resolved from the key through Lang, and account info is created at queue
     * time, before the closure runs on the executor.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Self-invocation of getDiscoveryItemCount does not pass through the Spring proxy, so the
     * read-only transaction declared here is the one in effect. Zero items means not configured.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    @Override
    public long getBackupCount() {
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.PHYSICAL);
        } catch (Exception e) {
            // Checked failures are rethrown unchecked because this method declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public long getDiscoveryItemCount() {
        return physicalDiscoveryDao.getDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        // Physical sources have no replicas, so the count is fixed at zero.
        return 0;
    }

    /**
     * There is no try block here, so anything the operation throws passes through unwrapped.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws PhysicalDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * Returns the resolver's reattached instance of pm rather than pm itself. Only Exception is
     * caught, so Errors escape unwrapped, unlike in the discovery-item methods.
     */
    public PhysicalMachine refresh(final PhysicalMachine pm) throws PhysicalDiscoveryServiceException {
        try {
            refreshPhysicalMachineOperation.run(new RefreshPhysicalMachineRequest(pm));
            return gr.reattach(pm);
        } catch (Exception e) {
            throw new PhysicalDiscoveryServiceException(e);
        }
    }

    public int getTotalNumberOfDiscoveredPhysicalMachines() throws PhysicalDiscoveryServiceException {
        try {
            // Only Exception is caught here as well.
            return physicalMachineService.getDiscoveredPhysicalMachineCount();
        } catch (Exception e) {
            throw new PhysicalDiscoveryServiceException(e);
        }
    }

    /**
     * The inventory object for sourceVid is cast to PhysicalMachine, so a vid of another type
     * fails with ClassCastException, which is wrapped below. The machine's discovery item is
     * reattached before both are passed with the parent folder to the machine service.
     */
    public FileLevelResponseDto getFolders(String sourceVid, String parentFolder) throws PhysicalDiscoveryServiceException {
        try {
            final PhysicalMachine pm = (PhysicalMachine) InventoryUtils.getExisting(gr, sourceVid);
            final PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());

            return physicalMachineService.getFolders(pm, di, parentFolder);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }

    }
}
