/*
 * Changes the stored state of Nutanix discovery items. Each write method first reattaches the item
 * it is given through the GenericResolver, then edits the item's StateInfo or flags and saves it.
 * State and status changes are also logged through the discovery Alerter. The intermediate-status
 * query runs in a read-only transaction, and every write runs in a transaction that rolls back on
 * any Throwable, so a failed save or alerter call undoes the whole change. Only setState touches
 * alarms, and only when the new state is ok.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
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

/**
 * Updates the state, status and bookkeeping fields of discovery items. Every method that throws
 * wraps any failure in NutanixDiscoveryServiceException.
 */
@Service
public class NutanixDiscoveryItemService {

    /**
     * Discovery alerter, bound by the AlerterDiscovery qualifier. It writes the state and status
     * messages and clears the item's alarms in setState.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * Data access for every method here: reattaching items, querying them and saving them.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Runs in a read-only transaction and changes nothing. Items are edited only through the write
     * methods below, each of which reattaches what it receives.
     */
    @Transactional(readOnly = true)
    public Collection<NutanixDiscoveryItem> getInIntermediateStatuses() throws NutanixDiscoveryServiceException {
        try {
            // The stateInfo alias lets the attribute path reach stateInfo.status. Items match when
            // their status is in StateInfo.STATUS.getIntermediateStates().
            return gr.getMultipleByAttribute(NutanixDiscoveryItem.class, Restriction.withAlias("stateInfo"), "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Changes are made on the reattached instance, which is the one returned.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NutanixDiscoveryItem setState(NutanixDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm, Class... preserveAlarms) throws NutanixDiscoveryServiceException {
        try {
            // Reattaching comes before any edit, so every change below lands on the instance that
            // saveAndFlush then writes.
            di = gr.reattach(di);
            // Every call resets status to NONE and progress to 0, whatever the new state.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            // Clearing the alert, applying edit changes and clearing alarms happen only for an ok
            // state, so a failed state keeps pending edits and alarms.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                // Reset only after applyEditChanges has run, so once the state is ok the item no
                // longer reports an outstanding change.
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // isPreserveAlarm keeps every alarm. Otherwise a null or empty preserveAlarms
                // clears all alarms for the item, while listed classes are passed on to be
                // preserved.
                if (!isPreserveAlarm){
                    // Calling with no varargs passes an empty array, which clears every alarm. For
                    // example, passing two alarm classes calls
                    // clearAlarmsWithPreservedEventsForItem with just those two.
                    if (preserveAlarms == null || preserveAlarms.length == 0)
                        alerter.clearAlarmsForItem(di);
                    else
                        alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);
                }
            }
            // saveAndFlush writes at once, so a database error surfaces inside the try and rolls
            // back the transaction before any log message is written.
            gr.saveAndFlush(di);
            // The message key depends on whether the new state is ok.
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk()
                            ? "nutanix.services.discovery.item.state.change1"
                            : "nutanix.services.discovery.item.state.change2",
                    state);
            return di;
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike setState, this leaves state, progress, change status and alarms untouched. Only the
     * status and, in some cases, the alert change.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(NutanixDiscoveryItem di, StateInfo.STATUS status) throws NutanixDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            // A null item or an unchanged status is a no-op: nothing is saved and nothing is
            // logged.
            if (di != null && !(di.getStateInfo().getStatus() == status)) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Moving to any status other than NONE drops the current alert. Moving to NONE
                // keeps it.
                if (StateInfo.STATUS.NONE != status)
                    stateInfo.setAlert(null);
                // Only the StateInfo is saved here, not the item.
                gr.saveAndFlush(stateInfo);
                // Written only after the save succeeded. The message carries the new status.
                alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.item.status.change", status);
            }
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Stores the flag exactly as given, null included. It uses save rather than saveAndFlush and
     * logs nothing.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setConfirmToProceed(NutanixDiscoveryItem di, Boolean confirmToProceed) throws NutanixDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.setConfirmToProceed(confirmToProceed);
            gr.save(di);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Records whether the no-transporter alarm of the item has been raised, so a refresh raises
     * it once until a transporter is found again.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setHasNoTransporterAlarmShowed(NutanixDiscoveryItem di, Boolean hasNoTransporterAlarmShowed) throws NutanixDiscoveryServiceException {
        try {
            // Only records the flag. This method neither raises nor clears any alarm itself.
            di = gr.reattach(di);
            di.setHasNoTransporterAlarmShowed(hasNoTransporterAlarmShowed);
            gr.save(di);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Carries no transaction annotation. An id that resolves to nothing is ignored without error.
     */
    public void updateLastViewed(Long id) throws NutanixDiscoveryServiceException {
        try {
            // The numeric id is turned into a vid of type NUTANIX_DISCOVERY_ITEM before lookup.
            NutanixDiscoveryItem di = InventoryUtils.get(gr, InventoryTypeService.toVid(NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM, id));
            if (di != null) {
                // Only the viewed time is set, taken from DatetimeUtils.getCurrentDatetime().
                // State and status are left as they are.
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
