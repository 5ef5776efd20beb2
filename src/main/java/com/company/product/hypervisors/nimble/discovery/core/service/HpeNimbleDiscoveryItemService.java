/*
 * Serves as the entry point for Nimble discovery items, covering create, update, remove, rollback,
 * lookup and refresh, mostly by delegating to operation beans. Refreshes either run inline or are
 * queued as a task that reports success or failure back on the request. Creation always triggers
 * an asynchronous refresh, while an update triggers one only when the stored item reports changes.
 * Lookup by vid checks the type part before loading by id. Host information is aggregated per host
 * from items that carry a system version.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.nimble.discovery.core.call.CreateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.call.UpdateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.discovery.core.operation.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.discovery.core.operation.RollbackDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.discovery.core.operation.refresh.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HpeNimbleDiscoveryItemService {

    @Autowired
    private RefreshDiscoveryItemOperation refreshOperation;

    @Autowired
    private CrudDiscoveryItemOperation crudOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    @Autowired
    private RollbackDiscoveryItemOperation rollbackOperation;

    @Autowired
    private GenericResolver gr;

    /**
     * Each item gets its own RefreshRequest copied from the shared request's settings. A discovery
     * exception for one item is logged and the loop continues, while any other exception ends the
     * loop.
     */
    public void refreshAllDiscoveryItem(RefreshAllRequest refreshAllRequest) {
        List<HpeNimbleDiscoveryItem> discoveryItems = crudOperation.getAll();
        for (HpeNimbleDiscoveryItem discoveryItem : discoveryItems) {
            RefreshRequest refreshRequest = refreshAllRequest.copyTo(new RefreshRequest())
                    .setDiscoveryItem(discoveryItem);
            try {
                refreshDiscoveryItem(refreshRequest);
            } catch (HpeNimbleDiscoveryException exception) {
                alerter.error(exception);
            }
        }
    }

    /**
     * With IMPORT every stored item is refreshed; otherwise only items whose status is one of the
     * intermediate states are refreshed. Each runs synchronously, with errors aimed at the alarm
     * target, and is skipped if its lock cannot be taken. Any Throwable is logged so the remaining
     * items still run.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws HpeNimbleDiscoveryException {
        Collection<HpeNimbleDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) ?
                gr.getAll(HpeNimbleDiscoveryItem.class) : getInIntermediateStatuses();
        for (HpeNimbleDiscoveryItem di : items) {
            RefreshRequest discoveryRequest = new RefreshRequest().setDiscoveryItem(di);
            discoveryRequest.setAsync(false)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                    .setSilent(false)
                    .setSkipOnLockFail(true);
            try {
                refreshOperation.run(discoveryRequest);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Queries items by the aliased stateInfo.status attribute. Any failure, whatever its cause, is
     * rethrown as a DISCOVERY_NOT_FOUND discovery exception without the original cause.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    Collection<HpeNimbleDiscoveryItem> getInIntermediateStatuses() throws HpeNimbleDiscoveryException {
        try {
            return gr.getMultipleByAttribute(HpeNimbleDiscoveryItem.class,
                    Restriction.withAlias("stateInfo"),
                    "stateInfo.status", HpeNimbleStateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.DISCOVERY_NOT_FOUND);
        }
    }

    /**
     * Dispatches on the request's async flag; only the synchronous path can throw a discovery
     * exception to the caller.
     */
    public void refreshDiscoveryItem(RefreshRequest requestParam) throws HpeNimbleDiscoveryException {
        if (requestParam.isAsync()) {
            runRefreshAsynchronously(requestParam);
        } else {
            runRefreshSynchronously(requestParam);
        }
    }

    /**
     * The task name is localized with the item's device type name, so the request's discovery item
     * must be an HpeNimbleDiscoveryItem or the cast throws before anything is queued. Account info
     * is obtained in the calling thread while queuing. Inside the task, success is signalled after
     * the refresh returns, and only discovery exceptions are reported through failure.
     */
    private void runRefreshAsynchronously(RefreshRequest requestParam) {
        String taskName = Lang.get("hpe.nimble.services.inventory.task.discovery",
                ((HpeNimbleDiscoveryItem) requestParam.getDiscoveryItem()).getDeviceTypeName());
        TaskClosure taskClosure = factory -> {
            try {
                runRefreshSynchronously(requestParam);
                requestParam.success();
            } catch (HpeNimbleDiscoveryException exception) {
                requestParam.failure(exception);
            }
        };
        taskExecutorService.queue(taskName, getAccountInfo(), taskClosure);
    }

    private void runRefreshSynchronously(RefreshRequest requestParam) throws HpeNimbleDiscoveryException {
        refreshOperation.run(requestParam);
    }

    /**
     * Supplies the account information handed to the task executor with each queued refresh.
     */
    BasicAccountInfo getAccountInfo() {
        return BasicAccountInfo.create();
    }

    /**
     * The refresh is queued asynchronously with errors aimed at alerts, so the new id is returned
     * without waiting for discovery to finish. A failure inside crudOperation.create throws before
     * any refresh is requested.
     */
    public Long createDiscoveryItem(CreateHpeNimbleDiscoveryItemRequest request) throws HpeNimbleDiscoveryException {
        HpeNimbleDiscoveryItem discoveryItem = crudOperation.create(request);
        RefreshRequest refreshRequest = new RefreshRequest();
        refreshRequest.setDiscoveryItem(discoveryItem);
        refreshRequest.setAsync(true);
        refreshRequest.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

        refreshDiscoveryItem(refreshRequest);

        return discoveryItem.getId();
    }

    /**
     * Wraps the hypervisor service exception as CANNOT_DELETE_DISCOVERY_ITEM with a localized
     * message and the item attached, keeping the original as cause.
     */
    public void removeDiscoveryItem(HpeNimbleDiscoveryItem discoveryItem) throws HpeNimbleDiscoveryException {
        try {
            removeDiscoveryItemOperation.run(discoveryItem);
        } catch (HypervisorDiscoveryServiceException exception) {
            String message = Lang.get("hpe.nimble.services.discovery.item.exception.message.remove.discovery", discoveryItem);
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.CANNOT_DELETE_DISCOVERY_ITEM, exception, message)
                    .setDiscoveryItem(discoveryItem);
        }
    }

    /**
     * An unknown or wrong-type vid throws DISCOVERY_NOT_FOUND. The refresh is queued only when the
     * updated state info reports changes, so an update that changes nothing returns without
     * rediscovery.
     */
    public HpeNimbleDiscoveryItem updateDiscoveryItem(UpdateHpeNimbleDiscoveryItemRequest request) throws HpeNimbleDiscoveryException {
        Optional<HpeNimbleDiscoveryItem> discoveryItemOptional = getByVid(request.getVid());
        if (!discoveryItemOptional.isPresent()) {
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.DISCOVERY_NOT_FOUND);
        }
        HpeNimbleDiscoveryItem discoveryItem = discoveryItemOptional.get();
        // The placeholder value is replaced by the stored password before the update, so the item
        // keeps its current credential.
        if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
            request.setPassword(discoveryItem.getPassword());
        }
        HpeNimbleDiscoveryItem updatedDiscoveryItem = crudOperation.update(discoveryItem, request);
        if (updatedDiscoveryItem.getStateInfo().getChangeStatus().hasChanges()) {
            RefreshRequest refreshRequest = new RefreshRequest();
            refreshRequest.setDiscoveryItem(updatedDiscoveryItem);
            refreshRequest.setAsync(true);
            refreshRequest.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

            refreshDiscoveryItem(refreshRequest);
        }
        return updatedDiscoveryItem;
    }

    /**
     * Items with a blank system version are skipped. Items sharing a host merge into one entry
     * whose VM count is the number of such items and whose hardware version comes from the first
     * item seen. For example, two items on host h1 and one on h2 give h1 with count 2 and h2 with
     * count 1. Result order follows the HashMap and is not fixed.
     */
    public List<HostInfo> collectHpeNimbleHostInfoDto() {
        List<HpeNimbleDiscoveryItem> discoveryItems = crudOperation.getAll();
        if (discoveryItems.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, HostInfo> hostInfoMap = new HashMap<>();

        discoveryItems.stream()
                .filter(discoveryItem -> StringUtils.isNotBlank(discoveryItem.getSystemVersion()))
                .forEach(discoveryItem -> {
                    if (hostInfoMap.containsKey(discoveryItem.getHost())) {
                        int vmCount = hostInfoMap.get(discoveryItem.getHost()).getVmCount();
                        hostInfoMap.get(discoveryItem.getHost()).setVmCount(vmCount + 1);
                    } else {
                        HostInfo hostInfo = createHostInfo(discoveryItem);
                        hostInfoMap.put(discoveryItem.getHost(), hostInfo);
                    }
                });

        return new ArrayList<>(hostInfoMap.values());
    }

    /**
     * Socket count is fixed at zero and VM count starts at one for the first item on a host. A
     * null system version would become an empty string.
     */
    private HostInfo createHostInfo(HpeNimbleDiscoveryItem discoveryItem) {
        HostInfo hostInfo = new HostInfo();
        hostInfo.setHwVersion(Objects.toString(discoveryItem.getSystemVersion(), ""))
                .setSocketCount(0)
                .setVmCount(1);

        return hostInfo;
    }

    /**
     * The vid is split into a type name and a numeric id. A type other than the discovery item
     * type, or a failed lookup, gives an empty Optional instead of an exception.
     */
    public Optional<HpeNimbleDiscoveryItem> getByVid(String vid) {
        Pair<String, Long> itemInfo = InventoryTypeService.fromVid(vid);
        if (incorrectVidType(itemInfo.getOne())) {
            return Optional.empty();
        }
        try {
            HpeNimbleDiscoveryItem discoveryItem = crudOperation.get(itemInfo.getTwo());
            return Optional.of(discoveryItem);
        } catch (HpeNimbleDiscoveryException e) {
            return Optional.empty();
        }
    }

    /**
     * Same lookup as getByVid without the type check; a discovery exception from the lookup
     * becomes an empty Optional.
     */
    public Optional<HpeNimbleDiscoveryItem> getById(Long id) {
        try {
            HpeNimbleDiscoveryItem discoveryItem = crudOperation.get(id);
            return Optional.of(discoveryItem);
        } catch (HpeNimbleDiscoveryException e) {
            return Optional.empty();
        }
    }

    public List<HpeNimbleDiscoveryItem> getAll() {
        return crudOperation.getAll();
    }

    /**
     * Calls equals on the constant's type name, so a null type counts as incorrect.
     */
    private boolean incorrectVidType(String vidType) {
        return !HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM.getTypeName().equals(vidType);
    }

    /**
     * Delegates to the rollback operation, whose discovery exceptions reach the caller.
     */
    public void rollback(HpeNimbleDiscoveryItem discoveryItem) throws HpeNimbleDiscoveryException {
        rollbackOperation.run(discoveryItem);
    }
}
