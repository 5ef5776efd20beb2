/*
 * Changes a vCloud discovery item's persisted state: lookup by host, state and status transitions,
 * the confirm flag and the last-viewed time. Each write reattaches the incoming item, changes that
 * instance and saves it. setState and setStatus flush at once, while the other writes rely on the
 * transaction commit. A change to the OK state also clears the item's alarms through the discovery
 * alerter, unless told to preserve them.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.api.hypervisors.vcloud.discovery.VcloudDiscoveryException;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryItemServiceException;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Updates the state, status and bookkeeping fields of vCloud Director discovery items. Every
 * method wraps any failure in its exception.
 */
@Service
public class VcloudDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * The discovery item added with the host, its letter case ignored; null when there is none.
     */
    @Transactional(readOnly = true)
    public VcloudDiscoveryItem getByHost(@N String host) throws VcloudDiscoveryException {
        try {
            // A null host matches nothing. Each stored host is compared after trimming both sides
            // and ignoring case, so ' Vcd01 ' finds 'vcd01'.
            if (host == null) {
                return null;
            }
            // Every item is loaded and scanned, and the first match in the resolver's order wins.
            List<VcloudDiscoveryItem> items = gr.getAll(VcloudDiscoveryItem.class);
            for (VcloudDiscoveryItem item : items) {
                if (item.getHost() != null && item.getHost().trim().equalsIgnoreCase(host.trim())) {
                    return item;
                }
            }
            return null;
        } catch (Throwable t) {
            // Failures become the API exception here, not the service exception that the other
            // methods use.
            throw new VcloudDiscoveryException(t);
        }
    }

    /**
     * Sets the state and resets status and progress. An OK state also drops the alert, accepts
     * the pending edits and, unless isPreserveAlarm, clears the item's alarms except those of the
     * listed classes.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VcloudDiscoveryItem setState(VcloudDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm, Class... preserveAlarms)
            throws VcloudDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            boolean ok = Stateful.STATE.OK.equals(state);
            // The status always returns to NONE and the progress to 0, whatever the new state is.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            // For any state other than OK, the alert, pending edits and alarms are left untouched.
            if (ok) {
                di.getStateInfo().setAlert(null);
                // Pending edits are applied first, and then the change status is reset to NONE.
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // When isPreserveAlarm is true, every alarm is kept regardless of preserveAlarms;
                // when it is false, a null or empty list clears all the item's alarms.
                if (!isPreserveAlarm) {
                    if (preserveAlarms == null || preserveAlarms.length == 0) {
                        alerter.clearAlarmsForItem(di);
                    } else {
                        alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);
                    }
                }
            }
            // Flushed, so the new state is written to the database before the log line and before
            // the transaction ends.
            gr.saveAndFlush(di);
            // Two message keys tell a return to OK apart from any other state.
            alerter.l7info(Options.prefixedBy(di),
                    ok ? "vcloud.services.discovery.item.state.change1" : "vcloud.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new VcloudDiscoveryItemServiceException(t);
        }
    }

    /**
     * Any status other than NONE drops the current alert; an unchanged status is left alone.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(VcloudDiscoveryItem di, StateInfo.STATUS status) throws VcloudDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // A null result from reattach, or a status equal to the current one, makes the call a
            // no-op: no save and no log.
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Setting NONE keeps the alert, while any other status, for example UPDATING,
                // clears it.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                // Only the StateInfo is saved and flushed, not the item itself.
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), "vcloud.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new VcloudDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setConfirmToProceed(VcloudDiscoveryItem di, boolean confirmToProceed) throws VcloudDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // The flag is set exactly as given, with no check on the item's state, and saved
            // without a flush.
            di.setConfirmToProceed(confirmToProceed);
            gr.save(di);
        } catch (Throwable t) {
            throw new VcloudDiscoveryItemServiceException(t);
        }
    }

    /**
     * Records that the user has just looked at the item.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateLastViewedState(VcloudDiscoveryItem di) throws VcloudDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // The current time replaces any earlier viewed time.
            di.setViewed(DatetimeUtils.getCurrentDatetime());
            gr.save(di);
        } catch (Throwable t) {
            throw new VcloudDiscoveryItemServiceException(t);
        }
    }
}
