/*
 * Acts as the entry point for Azure discovery items, passing create, update, refresh, remove and
 * rollback to injected operation beans. Refreshes run inline or as a queued task, chosen by the
 * request, and async outcomes are reported back through the request's success and failure
 * callbacks. Most calls wrap any Throwable in AzureDiscoveryServiceException. The configuration
 * status methods take their result from the DAO's count of discovered items.
 */
package com.company.product.hypervisors.azure.discovery.core;

import com.company.product.hypervisors.azure.discovery.core.call.CreateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.UpdateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.dao.AzureDiscoveryDao;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.azure.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.azure.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.azure.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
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
 * The class-based scoped proxy lets callers inject the service as its concrete class and not only
 * as ConfigurationInfoIntegration.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AzureDiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private AzureDiscoveryDao azureDiscoveryDao;

    /**
     * Localizes the task name key before queuing, and runs the closure under
     * BasicAccountInfo.create().
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Catches Throwable, so errors as well as exceptions come back wrapped in the service
     * exception.
     */
    public AzureDiscoveryItem create(CreateAzureDiscoveryItemRequest request) throws AzureDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    public AzureDiscoveryItem update(UpdateAzureDiscoveryItemRequest request) throws AzureDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * In async mode, a failure inside the task goes to request.failure and is not rethrown, so the
     * outer catch only sees errors from queuing. In sync mode, errors from run are wrapped and
     * thrown, and the request's success and failure callbacks are not called.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws AzureDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("azure.services.inventory.task.discovery", factory -> {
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
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Follows the same async and sync split as refresh, but runs the refresh-all operation.
     */
    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws AzureDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("aws.services.inventory.task.discovery.all", factory -> {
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
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Not wrapped, so exceptions from the operation reach the caller unchanged.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AzureDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public OperationCheckResponse canRemove(AzureDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    /**
     * Runs the remove operation directly, without calling canRemove first; callers that need the
     * check must call canRemove themselves.
     */
    public void remove(AzureDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    public void rollback(AzureDiscoveryItem di) throws AzureDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    @Override
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    /**
     * No backups are tracked here, so this is always zero.
     */
    @Override
    public long getBackupCount() {
        return 0;
    }

    /**
     * Reads the count in a read-only transaction; isConfigured calls this method on the same
     * instance.
     */
    @Transactional(readOnly = true)
    @Override
    public long getDiscoveryItemCount() {
        return azureDiscoveryDao.getDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        return 0;
    }
}
