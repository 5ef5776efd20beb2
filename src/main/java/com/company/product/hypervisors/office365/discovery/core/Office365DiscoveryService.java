/*
 * The service layer of Microsoft 365 discovery. Each action is delegated to a dedicated operation
 * bean, and Throwables are wrapped in Office365DiscoveryServiceException, or in
 * HypervisorDiscoveryServiceException for the certificate removal check. Whole-item refreshes run
 * inline or are queued on the task executor under a localized task name; queued runs report only
 * through the request's success and failure callbacks. Bulk refreshes load every item, sorted by
 * name, in a read closure, then refresh each one synchronously and continue past single failures.
 * As a ConfigurationInfoIntegration it reports configured whenever any discovery item exists, and
 * it counts Microsoft 365 backups.
 */
package com.company.product.hypervisors.office365.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshExchangeMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshOneDriveRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshSharePointRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshTeamRequest;
import com.company.product.hypervisors.office365.discovery.core.call.UpdateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshExchangeMailboxOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshOneDriveOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshSharePointOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshTeamOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entry point of the Microsoft 365 discovery: creates, edits, refreshes and removes discovery items
 * and refreshes single discovered mailboxes, drives, sites and teams.
 */
@Service
public class Office365DiscoveryService implements ConfigurationInfoIntegration {

    /**
     * The alerter registered for discovery; per-item refresh failures in the bulk paths are logged
     * through it.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshExchangeMailboxOperation refreshExchangeMailboxOperation;
    @Autowired
    private RefreshOneDriveOperation refreshOneDriveOperation;
    @Autowired
    private RefreshSharePointOperation refreshSharePointOperation;
    @Autowired
    private RefreshTeamOperation refreshTeamOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private Office365DiscoveryItemService office365DiscoveryItemService;
    @Autowired
    private ExchangeMailboxService exchangeMailboxService;
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Every Throwable, including Errors, comes back wrapped, so callers handle a single exception
     * type.
     */
    public Office365DiscoveryItem create(CreateOffice365DiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public Office365DiscoveryItem update(UpdateOffice365DiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The item is rolled back first and its tenant state changed second. If the rollback throws,
     * the state change never runs.
     */
    public void rollback(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
            manageDiscoveryItemOperation.changeStateForDIsInTenant(di, false, false, null);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * In async mode the outcome reaches the caller only through request.success() or
     * request.failure(); only a failure while queueing is thrown.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // The queued closure holds the same request object, which the operation reads when
                // the task runs, not when it is queued.
                enqueue("office365.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        // A failure inside the task goes only to the request's callback, because
                        // enqueue has already returned by then.
                        request.failure(t);
                    }
                });
            } else {
                // In sync mode an operation failure propagates and is wrapped by the catch below.
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The same inline-or-queued split as refresh, but over every eligible item; see doRefreshAll.
     */
    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws Office365DiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("office365.services.inventory.task.discovery.all", factory -> {
                    try {
                        doRefreshAll(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doRefreshAll(request);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * On import every item is refreshed; for any other reason only the items left in an
     * intermediate status. A failure on one item is logged and the others are still refreshed.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws Office365DiscoveryServiceException {
        try {
            Collection<Office365DiscoveryItem> items;
            // The constant is on the left, so a null reason does not throw and takes the
            // intermediate-status branch.
            if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)) {
                items = getAllDiscoveryItems();
            } else {
                items = office365DiscoveryItemService.getInIntermediateStatuses();
            }
            for (Office365DiscoveryItem di : items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Each refresh is synchronous, sends errors to the alarm target, is not silent and
                // has skip-on-lock-fail set. These values are fixed, unlike in doRefreshAll, where
                // they come from the request.
                discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).setSilent(false).setSkipOnLockFail(true);
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public void refresh(ExchangeMailbox mailbox, StopListener stopListener) throws Office365DiscoveryServiceException {
        // No wrapping here; whatever the operation throws reaches the caller directly.
        refreshExchangeMailboxOperation.run(new RefreshExchangeMailboxRequest().setExchangeMailbox(mailbox).setStopListener(stopListener));
    }

    public void refresh(OneDrive oneDrive, StopListener stopListener) throws Office365DiscoveryServiceException {
        refreshOneDriveOperation.run(new RefreshOneDriveRequest().setOneDrive(oneDrive).setStopListener(stopListener));
    }

    public void refresh(SharePoint sharePoint, StopListener stopListener) throws Office365DiscoveryServiceException {
        refreshSharePointOperation.run(new RefreshSharePointRequest().setSharePoint(sharePoint).setStopListener(stopListener));
    }

    /**
     * The team's members are filtered by the mailbox types known from the discovery item's stored
     * mailboxes.
     */
    public void refresh(Team team, StopListener stopListener) throws Office365DiscoveryServiceException {
        Map<String, String> mailboxTypeMap;
        try {
            // The mailbox types are built in a separate read closure before the team refresh, so
            // the refresh itself runs outside it.
            mailboxTypeMap = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // The team is reattached so that its discovery item can be loaded in the
                    // current read context.
                    Team localTeam = gr.reattach(team);
                    Map<String, String> map = new HashMap<>();
                    for (ExchangeMailbox mailbox : exchangeMailboxService.getByDiscoveryItem(localTeam.getDiscoveryItem())) {
                        // Mailboxes without a guid or type are left out. A duplicate guid keeps
                        // the type of the last mailbox seen.
                        if (mailbox.getGuid() != null && mailbox.getMailboxType() != null) {
                            map.put(mailbox.getGuid(), mailbox.getMailboxType().getValue());
                        }
                    }
                    return (T) map;
                }
            });
        } catch (Exception e) {
            throw new Office365DiscoveryServiceException(e);
        }
        // A failure of the team refresh itself is not wrapped here and reaches the caller
        // directly.
        refreshTeamOperation.run(new RefreshTeamRequest().setTeam(team).setMailboxTypeMap(mailboxTypeMap).setStopListener(stopListener));
    }

    public OperationCheckResponse canRemove(Office365DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // Unlike the certificate check below, this passes the operation's answer through with no
        // wrapping.
        return removeDiscoveryItemOperation.canRun(di);
    }

    /**
     * The certificate can be removed only when no discovery item signs in with it; those that do are
     * returned.
     */
    public OperationCheckResponse canRemove(Certificate certificate) throws HypervisorDiscoveryServiceException {
        try {
            List<Office365DiscoveryItem> blockedDis =
                    office365DiscoveryItemService.getByClientCertificateVid(InventoryTypeService.toVid(certificate));
            // The third argument is true only when the list is empty. For example, two items that
            // use the certificate give false, with those two returned as the blockers.
            return new OperationCheckResponse(blockedDis, null, blockedDis.isEmpty());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    public void remove(Office365DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // Removal goes straight to the operation; its exceptions reach the caller unchanged.
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * Microsoft 365 has no hosts of its own to report.
     */
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws Office365DiscoveryServiceException {
        // An empty list, not null, so callers can iterate over it without a check.
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public long getDiscoveryItemCount() {
        // Runs in a read-only transaction, and the isConfigured check goes through it as well.
        return gr.getInstanceCount(Office365DiscoveryItem.class);
    }

    /**
     * Items with pending changes and items assigned to a tenant are skipped; the others take the
     * error target, silence and lock behaviour from the request.
     */
    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) throws Exception {
        for (Office365DiscoveryItem di : getAllDiscoveryItems()) {
            // Items with pending changes or assigned to a tenant are skipped silently, with no
            // alert, so a bulk refresh does not touch them.
            if (!di.getStateInfo().getChangeStatus().hasChanges() && !MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                discoveryRequest.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget())
                        .setSilent(request.isSilent()).setSkipOnLockFail(request.isSkipOnLockFail());
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    // A single item's failure is logged and the loop continues, so the queued task
                    // still reports success.
                    alerter.error(t);
                }
            }
        }
    }

    @Override
    public boolean isConfigured() {
        // A count query runs on every call; nothing is cached.
        return getDiscoveryItemCount() > 0;
    }

    @Override
    public long getBackupCount() {
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.OFFICE365);
        } catch (Exception e) {
            // Any exception from the count is rethrown unchecked, because this method declares
            // none.
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getReplicaCount() {
        // Always zero: this service reports no replicas.
        return 0;
    }

    private List<Office365DiscoveryItem> getAllDiscoveryItems() throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                // Unchecked cast to the caller's type; the list comes back sorted by item name.
                return (T) gr.getAllSortedByName(Office365DiscoveryItem.class);
            }
        });
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The task name is localized when the task is queued, and the task runs under
        // BasicAccountInfo.create(), not the system account.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
