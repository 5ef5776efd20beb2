/*
 * A transactional service that reads and updates the state of HypervDiscoveryItem entities. It can
 * find items in intermediate statuses or by proxy transporter, and it sets state, status,
 * confirmation flags, host and last-viewed time. Every public method reattaches or loads the item
 * through gr and wraps any Throwable in HypervDiscoveryServiceException. setState has side effects
 * when the state is OK: it clears the alert, applies pending edits, resets the change status and
 * can clear alarms. setStatus returns without doing anything when the status does not change.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HypervDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public Collection<HypervDiscoveryItem> getInIntermediateStatuses()
            throws HypervDiscoveryServiceException {
        try {
            // The stateInfo alias allows filtering on the nested stateInfo.status, which matches
            // any of the intermediate statuses.
            return gr.getMultipleByAttribute(HypervDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public HypervDiscoveryItem setState(HypervDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm, Class... preserveAlarms)
            throws HypervDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.getStateInfo()
                    .setState(state)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setProgress(0);
            if (state.isOk()) {
                // Clear alert
                di.getStateInfo().setAlert(null);
                // Apply changes
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // Clear alarms, if requested
                if (!isPreserveAlarm) {
                    // With no preserveAlarms, as in setState(item, OK, false), every alarm for the
                    // item is cleared. With setState(item, OK, false, SomeEvent.class), events of
                    // that class are kept instead.
                    if (preserveAlarms != null && preserveAlarms.length > 0) {
                        alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);
                    } else {
                        alerter.clearAlarmsForItem(di);
                    }
                }
            }
            // The item is saved and flushed before the state change is logged.
            gr.saveAndFlush(di);
            // Log state change
            alerter.l7info(Options.prefixedBy(di), state.isOk()
                    ? "hyperv.services.discovery.item.state.change1"
                    : "hyperv.services.discovery.item.state.change2", state);

            return di;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(HypervDiscoveryItem di, StateInfo.STATUS status) throws HypervDiscoveryServiceException {
        try {
            // Reattach function parameters
            di = gr.reattach(di);

            // Go on only if di status state is different from already set
            if (di == null || di.getStateInfo().getStatus() == status) {
                // A null item, or an unchanged status, ends the call with no save and no log
                // entry.
                return;
            }

            // Set di state
            StateInfo stateInfo = di.getStateInfo();
            stateInfo.setStatus(status);
            // Moving to any status other than NONE clears the alert, while moving back to NONE
            // keeps it.
            if (StateInfo.STATUS.NONE != status) {
                stateInfo.setAlert(null);
            }
            // Only the StateInfo is saved, because no field of the item itself changed.
            gr.saveAndFlush(stateInfo);
            // Log status change
            alerter.l7info(Options.prefixedBy(di),
                    "hyperv.services.discovery.item.status.change", status);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setConfirmToProceed(HypervDiscoveryItem di, Boolean confirmToProceed, CommonConstants.CONFIRM_REASON confirmReason)
            throws HypervDiscoveryServiceException {
        try {
            // Reattach function parameters
            di = gr.reattach(di);
            // Both values are set together, and the item is saved without a flush.
            di.setConfirmToProceed(confirmToProceed).setConfirmReason(confirmReason);
            gr.save(di);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setHostBelongsToClusterAlarmShowed(HypervDiscoveryItem di, Boolean hostBelongsToClusterAlarmShow)
            throws HypervDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.setHostBelongsToClusterAlarmShowed(hostBelongsToClusterAlarmShow);
            gr.save(di);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setHost(HypervDiscoveryItem di, String host)
            throws HypervDiscoveryServiceException {
        try {
            // Reattach function parameters
            di = gr.reattach(di);

            // Update host to the new value
            di.setHostNoRollback(host);
            // Uses setHostNoRollback, not the setHost that update calls, and flushes at once.
            gr.saveAndFlush(di);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * There is no transaction annotation here. The id becomes a VID of type HYPERV_DISCOVERY_ITEM,
     * and an id that finds no item is ignored without error.
     */
    public void updateLastViewed(Long id) throws HypervDiscoveryServiceException {
        try {
            HypervDiscoveryItem di = InventoryUtils.get(gr, InventoryTypeService.toVid(HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * REQUIRES_NEW runs this query in its own read-only transaction, separate from any transaction
     * the caller has open.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<HypervDiscoveryItem> getByProxyTransporter(TransporterHost proxyTransporter)
            throws HypervDiscoveryServiceException {
        try {
            // There is no alias restriction. Items match when their proxyTransporterVid equals the
            // VID of the given transporter.
            return gr.getMultipleByAttribute(HypervDiscoveryItem.class,
                    null,
                    "proxyTransporterVid", InventoryTypeService.toVid(proxyTransporter));
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
