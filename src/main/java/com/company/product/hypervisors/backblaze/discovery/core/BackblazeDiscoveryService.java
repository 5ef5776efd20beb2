/*
 * Central service for Backblaze discovery items. It hands create, update, rollback, remove and
 * refresh calls to separate operation beans, and it reports configuration counts through
 * ConfigurationInfoIntegration. Create, update, rollback and the refresh methods turn any
 * Throwable into the Backblaze-specific checked exception. The orphan refresh, canRemove and
 * remove pass on whatever their operations throw. Each refresh request decides whether it runs on
 * the caller's thread or as a queued task, and the counts come from stored discovery items, backup
 * objects and replication jobs of the BACKBLAZE hypervisor type.
 */
package com.company.product.hypervisors.backblaze.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.backblaze.discovery.core.call.BackblazeDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeBucketServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.backblaze.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.backblaze.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.backblaze.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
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

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BackblazeDiscoveryService
        implements ConfigurationInfoIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private JobService jobService;

    /**
     * True once at least one discovery item is past its pending-create state; a freshly created
     * item that is still pending creation does not yet make the integration configured.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        return (getDiscoveryItemCount() > 0);
    }

    /**
     * Any Throwable from the operation, including Errors and runtime exceptions, is wrapped, so
     * callers deal with a single checked type.
     */
    public BackblazeDiscoveryItem create(BackblazeDiscoveryItemRequest request) throws BackblazeDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    public BackblazeDiscoveryItem update(BackblazeDiscoveryItemRequest request) throws BackblazeDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    /**
     * Takes the item itself rather than a request; failures are wrapped the same way as in create
     * and update.
     */
    public void rollback(BackblazeDiscoveryItem di) throws BackblazeDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike create or refresh, this passes exceptions from the operation through unwrapped.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws BackblazeDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * canRemove and remove also delegate without wrapping, because the remove operation already
     * declares the generic HypervisorDiscoveryServiceException.
     */
    public OperationCheckResponse canRemove(BackblazeDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(BackblazeDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }


    /**
     * In async mode the outer try only covers queueing: errors raised inside the task go to
     * request.failure, a clean run calls request.success, and nothing is thrown to the caller. In
     * sync mode the operation's exception is wrapped and thrown, and neither callback is called.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws BackblazeDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // The key is turned into a localized task name by enqueue before the task is
                // queued.
                enqueue("backblaze.services.inventory.task.discovery", factory -> {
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
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    /**
     * Same sync/async split as refresh, but it uses the refresh-all operation and its own task
     * name key.
     */
    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws BackblazeDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("backblaze.services.inventory.task.discovery.all", factory -> {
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
            throw new BackblazeDiscoveryServiceException(t);
        }
    }


    /**
     * Counts backup objects of hypervisor type BACKBLAZE; any exception is rethrown as an
     * unchecked RuntimeException, so this method declares none.
     */
    @Override
    public long getBackupCount() {
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.BACKBLAZE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads every BackblazeDiscoveryItem and counts, in memory, those whose change status does not
     * report a pending create. For example, three stored items with one still pending creation
     * give 2, and no items give 0.
     */
    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        long count = 0;
        List<BackblazeDiscoveryItem> allDi = gr.getAll(BackblazeDiscoveryItem.class);

        for (BackblazeDiscoveryItem di : allDi) {
            if (!di.getStateInfo().getChangeStatus().createIsPending()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Counts REPLICATION jobs for BACKBLAZE whose target vid is not empty, wrapping failures the
     * same way as getBackupCount.
     */
    @Override
    public long getReplicaCount() {
        try {
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.BACKBLAZE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The task name is resolved through Lang, and the account info is built on the caller's thread
     * at queue time, before the closure ever runs.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Fetches the buckets whose discoveryItem attribute matches the given item, ordered per
     * Restriction.NAME_ASC_CI; any Throwable becomes a BackblazeBucketServiceException.
     */
    public List<BackblazeBucket> getByDiscovery(BackblazeDiscoveryItem di) throws BackblazeBucketServiceException {
        try {
            return gr.getMultipleByAttribute(BackblazeBucket.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new BackblazeBucketServiceException(t);
        }
    }
}
