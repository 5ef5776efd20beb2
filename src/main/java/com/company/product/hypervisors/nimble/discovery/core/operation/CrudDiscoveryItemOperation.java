/*
 * Manages the lifecycle of an HPE Nimble discovery item through the shared resolver. create stores
 * a new item that awaits its first refresh, update reattaches and edits an item, and the two
 * change methods record refresh progress and outcome. Edited values pass through applyEditChanges,
 * which runs at once for items still being created and for non-critical edits, but waits for
 * critical changes until changeDiscoveryItemState receives an OK state. The write methods run in
 * read-write transactions that roll back on any Throwable, and status and state changes are logged
 * through the discovery alerter.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.call.CreateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.call.UpdateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, reads, updates and changes the state of HPE Nimble discovery items.
 */
@Component
public class CrudDiscoveryItemOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    /**
     * A new item waits for its first refresh: CREATE_PENDING, no running status, state OK.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public HpeNimbleDiscoveryItem create(CreateHpeNimbleDiscoveryItemRequest request) {
        // A missing device type becomes UNKNOWN rather than null.
        HpeNimbleDiscoveryItem discoveryItem = new HpeNimbleDiscoveryItem()
                .setName(request.getName())
                .setHost(request.getHost())
                .setPort(request.getPort())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setDeviceType(request.getDeviceType() == null ? HpeNimbleDiscoveryItem.TYPE.UNKNOWN : request.getDeviceType())
                .setPreventModification(false);
        // The chained setters all act on the item's one state info object; progress starts at 0.
        discoveryItem.getStateInfo()
                .setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setStatus(HpeNimbleStateInfo.STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
        // Called before save, so the entered values are applied as soon as the item exists, just
        // as update does for items still pending creation.
        discoveryItem.applyEditChanges();
        return gr.save(discoveryItem);
    }

    /**
     * A null password keeps the stored one. An item still being created takes the new values at
     * once; on an existing one a change of host, port or credentials waits as CHANGE_PENDING
     * until the next refresh succeeds, while a rename is applied at once.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public HpeNimbleDiscoveryItem update(HpeNimbleDiscoveryItem discoveryItem, UpdateHpeNimbleDiscoveryItemRequest request)
            throws HpeNimbleDiscoveryException {
        try {
            // Edits go to the instance that reattach returns, not to the argument, and that
            // instance is the one saved.
            HpeNimbleDiscoveryItem item = gr.reattach(discoveryItem);
            item.setName(request.getName())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setUsername(request.getUsername());
            // Only null keeps the stored password; any other value replaces it.
            if (request.getPassword() != null) {
                item.setPassword(request.getPassword());
            }
            // The alert is cleared on every update, whichever branch follows.
            item.getStateInfo().setAlert(null);
            // For an item already created, isCriticalChanges decides: true leaves the values
            // unapplied and sets CHANGE_PENDING for the next refresh to confirm, false applies
            // them now.
            if (item.getStateInfo().getChangeStatus().createIsPending()) {
                item.applyEditChanges();
            } else if (item.isCriticalChanges()) {
                item.getStateInfo().setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                item.applyEditChanges();
            }
            return gr.save(item);
        } catch (Throwable t) {
            // Any failure, including a failed save, is wrapped as CANNOT_UPDATE_DISCOVERY_ITEM;
            // because the wrapper leaves the method, the transaction rolls back.
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.CANNOT_UPDATE_DISCOVERY_ITEM, t,
                    Lang.get("hpe.nimble.services.discovery.item.exception.message.update.discovery", discoveryItem));
        }
    }

    public HpeNimbleDiscoveryItem get(Long id) throws HpeNimbleDiscoveryException {
        // A null id goes straight to the not-found error without a query.
        HpeNimbleDiscoveryItem discoveryItem = id == null ? null : gr.get(HpeNimbleDiscoveryItem.class, id);
        if (discoveryItem == null) {
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.DISCOVERY_NOT_FOUND);
        }
        return discoveryItem;
    }

    public List<HpeNimbleDiscoveryItem> getAll() {
        return gr.getAllSortedByName(HpeNimbleDiscoveryItem.class);
    }

    public List<HpeNimbleDiscoveryItem> getDiscoveryItemsByHost(String host) {
        // Returns every item with that host value, so the list can hold several items or none.
        return gr.getMultipleByAttribute(HpeNimbleDiscoveryItem.class, null, HpeNimbleDiscoveryItem.HOST_COLUMN, host);
    }

    /**
     * Setting the current status again does nothing; any status but NONE clears the alert.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void changeDiscoveryItemStatus(HpeNimbleDiscoveryItem discoveryItem, HpeNimbleStateInfo.STATUS status) {
        HpeNimbleDiscoveryItem item = gr.reattach(discoveryItem);
        HpeNimbleStateInfo stateInfo = item.getStateInfo();
        // The early return skips both the save and the log line, so repeating the current status
        // leaves no trace.
        if (stateInfo.getStatus() == status) {
            return;
        }
        stateInfo.setStatus(status);
        // Example: a move to a running status clears the alert, while a return to NONE keeps
        // whatever alert is set.
        if (status != HpeNimbleStateInfo.STATUS.NONE) {
            stateInfo.setAlert(null);
        }
        // Only the state info is saved and flushed here, not the whole item.
        gr.saveAndFlush(stateInfo);
        alerter.l7info(Options.prefixedBy(item), "hpe.nimble.services.discovery.item.status.change", status);
    }

    /**
     * Ends a refresh in the given state. An OK state accepts the edited values, clears the alert
     * and the change status, and removes the item's alarms.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public HpeNimbleDiscoveryItem changeDiscoveryItemState(HpeNimbleDiscoveryItem discoveryItem, Stateful.STATE state) {
        // Status goes back to NONE and progress to 0 whatever the outcome, so a finished refresh
        // leaves no running status behind.
        HpeNimbleDiscoveryItem item = gr.reattach(discoveryItem);
        item.getStateInfo()
                .setState(state)
                .setStatus(HpeNimbleStateInfo.STATUS.NONE)
                .setProgress(0);
        // A failed state leaves CHANGE_PENDING and unapplied edits in place, so a later OK refresh
        // can still apply them.
        if (state.isOk()) {
            item.getStateInfo().setAlert(null);
            item.applyEditChanges();
            item.getStateInfo().setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS.NONE);
            alerter.clearAlarmsForItem(item);
        }
        // The saved instance is returned so callers go on with the flushed copy.
        item = gr.saveAndFlush(item);
        alerter.l7info(Options.prefixedBy(item), "hpe.nimble.services.discovery.item.state.change", state);
        return item;
    }
}
