package com.company.product.hypervisors.oraclerman.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDiscoveryItemService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Discovery of Oracle databases: refreshes their discovery items, one or all, synchronously or as a
 * queued task, and removes them.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class OracleRmanDiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private OracleRmanDiscoveryItemService oracleRmanDiscoveryItemService;
    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private GenericResolver gr;

    /**
     * In async mode the outcome reaches the caller only through request.success() or
     * request.failure(); only a failure to queue is thrown.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws OracleRmanDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("oracle.rman.services.inventory.task.discovery", factory -> {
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
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws OracleRmanDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("oracle.rman.services.inventory.task.discovery.all", factory -> {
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
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    public OracleRmanDatabase refresh(OracleRmanDatabase database) throws OracleRmanDiscoveryServiceException {
        return oracleRmanDatabaseService.refresh(database);
    }

    /**
     * On import every item is refreshed; for any other reason only the items left in an
     * intermediate status. A failure on one item is reported and the others go on.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws OracleRmanDiscoveryServiceException {
        try {
            Collection<OracleRmanDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(OracleRmanDiscoveryItem.class)
                    : oracleRmanDiscoveryItemService.getInIntermediateStatuses();
            for (OracleRmanDiscoveryItem di : items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).setSilent(false).setSkipOnLockFail(true);
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    public void remove(OracleRmanDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * One entry stands for all discovered databases; its VM count is their number.
     */
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws OracleRmanDiscoveryServiceException {
        try {
            List<HostInfo> hostInfoList = new ArrayList<>(1);
            hostInfoList.add(new HostInfo().setHwVersion("").setSocketCount(0).setVmCount((int) getDiscoveryItemCount()));
            return new CollectSupportInformationForHostsResponse().setHostInfoList(hostInfoList);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    @Override
    public long getBackupCount() {
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.ORACLERMAN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts the items whose creation is no longer pending.
     */
    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        long count = 0;
        for (OracleRmanDiscoveryItem di : gr.getAll(OracleRmanDiscoveryItem.class)) {
            if (!di.getStateInfo().getChangeStatus().createIsPending()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public long getReplicaCount() {
        return 0;
    }

    /**
     * Items with pending changes are skipped; the others take the error target, silence and lock
     * behaviour from the request. A failure on one item is reported and the others go on.
     */
    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
        for (OracleRmanDiscoveryItem di : gr.getAllSortedByName(OracleRmanDiscoveryItem.class)) {
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                discoveryRequest.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget()).setSilent(request.isSilent()).setSkipOnLockFail(request.isSkipOnLockFail());
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
