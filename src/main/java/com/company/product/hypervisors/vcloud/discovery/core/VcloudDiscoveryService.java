/*
 * Entry point for vCloud Director discovery items, combining persistence and delegation. Create,
 * update and rollback load and save items through GenericResolver in write transactions, and move
 * the item's change status among create-pending, CHANGE_PENDING and NONE. Refreshing, connection
 * checks and vCenter listing go to RefreshDiscoveryItemOperation, optionally inside a queued
 * background task. Backup metadata goes to VappService and VirtualMachineService. The
 * ConfigurationInfoIntegration counts are read from stored items and backup objects.
 */
package com.company.product.hypervisors.vcloud.discovery.core;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VappMetadata;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersResponse;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.UpdateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.ValidateVcloudConnectionResponse;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The vCloud Director discovery: adding, editing and refreshing discovery items, checking a
 * connection, listing a director's vCenters, and reading what a backup records of vApps and VMs.
 */
@Service
public class VcloudDiscoveryService implements ConfigurationInfoIntegration {

    /**
     * What the user interface sends back in place of a stored password it was never shown.
     */
    private static final String FAKE_PASSWORD = "$FAKE_PASSWORD$";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private VirtualCenterService virtualCenterService;

    @Autowired
    private VappService vappService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Records a new discovery item; it stays pending until its first refresh succeeds.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VcloudDiscoveryItem create(CreateVcloudDiscoveryItemRequest request) throws VcloudDiscoveryServiceException {
        try {
            // One timestamp serves both added and updated, so the two match on a new item.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // The name falls back to the host when the request gives none. applyEditChanges is
            // called last, after every setter has run.
            VcloudDiscoveryItem di = new VcloudDiscoveryItem()
                    .setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setName(request.getName() != null ? request.getName() : request.getHost())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPreventModification(false)
                    .setConfirmToProceed(false)
                    .setConfirmed(false)
                    .setAdded(now)
                    .setUpdated(now)
                    .applyEditChanges();
            return gr.save(di);
        } catch (Throwable t) {
            // Every failure, runtime ones included, is wrapped in the checked
            // VcloudDiscoveryServiceException. rollbackFor Throwable is what still makes Spring
            // roll back, since by default it rolls back only on unchecked exceptions.
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Applies an edit: a changed address, port or credential marks the item as changed until its
     * next refresh succeeds; the vCenters given replace the stored ones' settings.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VcloudDiscoveryItem update(UpdateVcloudDiscoveryItemRequest request) throws VcloudDiscoveryServiceException {
        try {
            // Edits are applied to the instance that reattach returns, not to the object carried
            // by the request.
            VcloudDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            // A null field in the request leaves the stored value as it is, so only the fields
            // sent are edited.
            if (request.getName() != null) {
                di.setName(request.getName());
            }
            if (request.getHost() != null) {
                di.setHost(request.getHost());
            }
            if (request.getPort() != null) {
                di.setPort(request.getPort());
            }
            if (request.getUsername() != null) {
                di.setUsername(request.getUsername());
            }
            // The placeholder means the user left the shown password field untouched, so the
            // stored password is kept.
            if (request.getPassword() != null && !FAKE_PASSWORD.equals(request.getPassword())) {
                di.setPassword(request.getPassword());
            }
            if (request.getConfirmed() != null) {
                di.setConfirmed(request.getConfirmed());
            }
            // An item still awaiting its first successful refresh keeps its create-pending status
            // instead of being switched to CHANGE_PENDING. Edits that areCriticalChanges does not
            // report leave the status untouched.
            if (di.areCriticalChanges() && !di.getStateInfo().getChangeStatus().createIsPending()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            di = gr.save(di);

            // vCenter settings are stored only after the item is saved, and only when the request
            // lists at least one vCenter; an empty list changes nothing. The director is found by
            // its discoveryItem attribute to build the DiscoveryContext.
            if (request.getVirtualCenters() != null && !request.getVirtualCenters().isEmpty()) {
                VcloudDirector vcloudDirector = gr.getSingleByAttribute(VcloudDirector.class, null, "discoveryItem", di);
                virtualCenterService.storeVirtualCenterDiscoveryItems(request.getVirtualCenters(), new DiscoveryContext(di, vcloudDirector));
            }
            return di;
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Undoes the pending edit of the item.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(VcloudDiscoveryItem di) throws VcloudDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.rollbackEditChanges();
            // Only a change-pending status is reset to NONE, and an item still pending creation
            // keeps its status. The alert is cleared in either case.
            if (di.getStateInfo().getChangeStatus().changeIsPending()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
            }
            di.getStateInfo().setAlert(null);
            gr.save(di);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Refreshes the item; when asynchronous, in a background task whose end the request reports.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws VcloudDiscoveryServiceException {
        try {
            // In the asynchronous case this returns as soon as the task is queued. A failure of
            // the refresh itself reaches only request.failure, never the caller, so the outer
            // catch then covers only the queueing.
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("vcloud.services.inventory.task.discovery"), BasicAccountInfo.create(),
                        (taskProgressLoggerFactory) -> {
                            try {
                                refreshDiscoveryItemOperation.run(request);
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        });
            } else {
                // In the synchronous case a refresh failure is wrapped and thrown to the caller,
                // and success or failure is not reported on the request here.
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    public ValidateVcloudConnectionResponse validateVcloudConnection(CreateVcloudDiscoveryItemRequest request, VcloudDiscoveryItem di) {
        return refreshDiscoveryItemOperation.validateVcloudConnection(request, di);
    }

    public GetVirtualCentersResponse getVirtualCenters(GetVirtualCentersRequest request, VcloudDiscoveryItem di)
            throws VcloudDiscoveryServiceException {
        return refreshDiscoveryItemOperation.getVirtualCenters(request, di);
    }

    @Override
    public boolean isConfigured() {
        // Configured means at least one item has been discovered; items still awaiting their first
        // refresh do not count.
        return getDiscoveryItemCount() > 0;
    }

    @Override
    public long getBackupCount() {
        try {
            // Any exception from the count is rethrown as an unchecked RuntimeException, so
            // callers of this method see no checked exception.
            return backupObjectService.getCountByHvType(CommonConstants.HvType.VCLOUD);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * vCloud has no replication jobs.
     */
    @Override
    public long getReplicaCount() {
        return 0;
    }

    /**
     * The number of discovery items that have been discovered at least once.
     */
    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        // All items are loaded and filtered in memory. An item with no state info counts as
        // discovered; one whose change status is create-pending does not.
        return gr.getAll(VcloudDiscoveryItem.class).stream()
                .filter(di -> di.getStateInfo() == null || !di.getStateInfo().getChangeStatus().createIsPending())
                .count();
    }

    /**
     * Savepoint metadata requests are passed unchanged to VappService and VirtualMachineService.
     */
    public VappMetadata collectVappMetadata(CreateSavepointMetadataRequest request) throws VappServiceException {
        return vappService.collectVappMetadata(request);
    }

    public VmMetadata collectVmMetadata(CreateSavepointMetadataRequest request, String parentVappUuid) throws VirtualMachineServiceException {
        return virtualMachineService.collectVmMetadata(request, parentVappUuid);
    }
}
