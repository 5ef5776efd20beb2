/*
 * Service front end for NAS discovery items, delegating each call to an operation object.
 * `create`, `update`, `rollback` and both `refresh` methods wrap any failure in
 * `NasDiscoveryServiceException`. The remove and orphan-refresh calls pass the operations'
 * exceptions through. An async refresh request is queued on the task executor under a localized
 * task name, and its result is then reported through the request's `success` or `failure`
 * callbacks, not thrown. As a `ConfigurationInfoIntegration`, it reports whether NAS is configured
 * and counts NAS backups and created discovery items.
 */
package com.company.product.hypervisors.nas.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshNasFileShareRequest;
import com.company.product.hypervisors.nas.discovery.core.call.UpdateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.nas.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.nas.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.nas.discovery.core.operations.RefreshNasFileShareOperation;
import com.company.product.hypervisors.nas.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-based proxy lets callers inject this concrete class; calls go through the proxy to the
 * target bean.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NasDiscoveryService implements ConfigurationInfoIntegration {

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
    private RefreshNasFileShareOperation refreshNasFileShareOperation;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private GenericResolver gr;

    /**
     * `Throwable` is caught, so even errors from the operation come back as
     * `NasDiscoveryServiceException`.
     */
    public NasDiscoveryItem create(CreateNasDiscoveryItemRequest request) throws NasDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    public NasDiscoveryItem update(final UpdateNasDiscoveryItemRequest request) throws NasDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * On the async path, failures inside the queued task reach only `request.failure`. The outer
     * catch covers just queueing and the synchronous run, and the synchronous run never calls the
     * request's callbacks.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws NasDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("nas.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * After the operation updates the share, `reattach` returns the share bound to the current
     * session, so the caller sees the refreshed state rather than the detached instance passed in.
     */
    public NasFileShare refresh(final NasFileShare fileShare, final StopListener stopListener) throws NasDiscoveryServiceException {
        try {
            refreshNasFileShareOperation.run(new RefreshNasFileShareRequest(fileShare, stopListener));
            return gr.reattach(fileShare);
        } catch (Exception e) {
            throw new NasDiscoveryServiceException(e);
        }
    }

    public void rollback(NasDiscoveryItem di) throws NasDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * Same async and sync split as the single-item refresh, applied to all discovery items under
     * its own task name.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws NasDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("nas.services.inventory.task.discovery.all", factory -> {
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
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * Reports whether removal is allowed without running it. Exceptions are not wrapped here,
     * unlike the create and refresh calls.
     */
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    public void remove(NasDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * The task name key is resolved through `Lang` when the task is queued, and the task runs
     * under the account from `BasicAccountInfo.create()`.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Runs in a read-only transaction so the discovery items loaded by the count can be read. NAS
     * counts as configured once at least one item exists whose creation is not pending.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Checked failures from the backup count are rethrown as `RuntimeException`, so callers of
     * this method get no checked exception.
     */
    @Override
    public long getBackupCount() {
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.NAS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads every NAS discovery item and skips those still pending creation. For example, three
     * items with one pending give 2.
     */
    @Override
    public long getDiscoveryItemCount() {
        long count = 0;
        List<NasDiscoveryItem> allDi = gr.getAll(NasDiscoveryItem.class);
        for (NasDiscoveryItem di : allDi) {
            if (!di.getStateInfo().getChangeStatus().createIsPending())
                count++;
        }
        return count;
    }

    /**
     * Always zero for NAS.
     */
    @Override
    public long getReplicaCount() {
        return 0;
    }

    /**
     * Delegates directly; the orphan refresh runs synchronously and any exception comes from the
     * operation unwrapped.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NasDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }
}
