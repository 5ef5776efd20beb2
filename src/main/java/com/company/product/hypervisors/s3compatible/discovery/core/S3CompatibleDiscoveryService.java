/*
 * Spring service that routes S3-compatible discovery work to operation beans. Create, update and
 * rollback go to the manage operation, removal and its checks go to the item or region remove
 * operation, and refreshes run either inline or queued on the task executor. Create, update,
 * rollback, refresh and refreshAll wrap any Throwable in S3CompatibleDiscoveryServiceException,
 * while refreshOrphanedDiscoveryItems, canRemove and remove let the operations' exceptions
 * propagate. Counts are also reported to the configuration integration, where a positive
 * discovery-item count from the DAO marks the plugin as configured.
 */
package com.company.product.hypervisors.s3compatible.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.call.CreateDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.dao.S3CompatibleDiscoveryDao;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.ManageS3CompatibleDiscoveryItemOperation;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.RefreshAllS3CompatibleDiscoveryItemsOperation;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.RefreshS3CompatibleDiscoveryItemOperation;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.RemoveS3CompatibleDiscoveryItemOperation;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.RemoveS3CompatibleRegionOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service which exposes discovery operations which are allowed in S3Compatible.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class S3CompatibleDiscoveryService implements ConfigurationInfoIntegration {

    /**
     * Runs the closures that refresh and refreshAll queue for asynchronous requests; see enqueue.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private RefreshS3CompatibleDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private ManageS3CompatibleDiscoveryItemOperation manageDiscoveryItemOperation;

    @Autowired
    private RemoveS3CompatibleDiscoveryItemOperation removeS3CompatibleDiscoveryItemOperation;

    @Autowired
    private RefreshAllS3CompatibleDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private S3CompatibleDiscoveryDao s3CompatibleDiscoveryDao;


    @Autowired
    private RemoveS3CompatibleRegionOperation removeS3CompatibleRegionOperation;

    /**
     * True once the DAO counts at least one discovery item; the read-only transaction covers that
     * count query.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Catching Throwable means Errors and unchecked exceptions from the operation also reach
     * callers only as S3CompatibleDiscoveryServiceException wrapping the original.
     */
    public S3CompatibleDiscoveryItem create(CreateDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch(Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    public S3CompatibleDiscoveryItem update(CreateDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch(Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    public void rollback(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch(Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike create or refresh, nothing is wrapped here, so the operation's exceptions propagate
     * as declared.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws S3CompatibleDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * Overload resolution picks the operation by static argument type: discovery items go to the
     * item remove operation and regions (next method) to the region remove operation; both only
     * run the check.
     */
    public OperationCheckResponse canRemove(S3CompatibleDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeS3CompatibleDiscoveryItemOperation.canRun(discoveryItem);
    }

    public OperationCheckResponse canRemove(S3CompatibleRegion region) throws HypervisorDiscoveryServiceException {
        return removeS3CompatibleRegionOperation.canRun(region);
    }

    /**
     * Runs removal without calling canRemove first, so a caller needing the check must make it
     * itself.
     */
    public void remove(S3CompatibleDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        removeS3CompatibleDiscoveryItemOperation.run(discoveryItem);
    }

    /**
     * In async mode the request is queued and this returns before the refresh runs; the outcome
     * goes to request.success or request.failure, and errors inside the closure never reach the
     * outer catch. In sync mode errors from run are wrapped and neither callback is called.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            if(request.isAsync()) {
                enqueue("s3compatible.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        // Reached only when run returns normally, so for one request success and
                        // failure are mutually exclusive.
                        request.success();
                    } catch(Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch(Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Same async and sync split as refresh, using the all-items operation and its own task name
     * key.
     */
    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            if(request.isAsync()) {
                enqueue("s3compatible.services.inventory.task.discovery.all", factory -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch(Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch(Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    @Override
    public long getBackupCount() {
        try {
            // Counts backups for the S3_COMPATIBLE hypervisor type; since this method declares no
            // checked exceptions, any Exception is rethrown as RuntimeException.
            return backupObjectService.getCountByHvType(CommonConstants.HvType.S3_COMPATIBLE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Transactional(readOnly = true)
    @Override
    public long getDiscoveryItemCount() {
        return s3CompatibleDiscoveryDao.getDiscoveredItemCount();
    }

    /**
     * Always zero; no replica lookup is made for this plugin.
     */
    @Override
    public long getReplicaCount() {
        return 0L;
    }

    /**
     * Queues the closure under the text Lang resolves for the key, with the account from
     * BasicAccountInfo.create(); neither caller's closure uses its factory parameter.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

}
