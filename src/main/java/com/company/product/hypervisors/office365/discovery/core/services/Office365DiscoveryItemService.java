/*
 * Reads and changes the state record of Microsoft 365 discovery items inside Spring transactions.
 * Writes roll back on any Throwable, and reads are marked read-only. The two setters reattach the
 * item first, change its StateInfo, then save and flush before logging the change.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Updates the state and status of Microsoft 365 discovery items. Every method wraps any failure in
 * Office365DiscoveryServiceException.
 */
@Service
public class Office365DiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public Collection<Office365DiscoveryItem> getInIntermediateStatuses() throws Office365DiscoveryServiceException {
        try {
            // The alias joins stateInfo so that its status column can be filtered; an item matches
            // when its status is any one of the intermediate states.
            return gr.getMultipleByAttribute(Office365DiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The items that sign in with the client certificate of this vid.
     */
    @Transactional(readOnly = true)
    public List<Office365DiscoveryItem> getByClientCertificateVid(String certificateVid) throws Office365DiscoveryServiceException {
        try {
            // Matches the stored certificate vid exactly; a vid no item uses gives an empty
            // result.
            return gr.getMultipleByAttribute(Office365DiscoveryItem.class, null, "clientCertificateVid", certificateVid);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Sets the state on the reattached instance, which is returned. An ok state also clears the
     * alert, applies the held edits and, unless isPreserveAlarm, clears the item's alarms.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Office365DiscoveryItem setState(Office365DiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm)
            throws Office365DiscoveryServiceException {
        try {
            // From here on only the reattached instance is changed, and it is the instance
            // returned, so callers should continue with the return value.
            di = gr.reattach(di);
            // Every state, ok or not, resets the status to NONE and the progress to 0.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                // The held edits are applied before the change status is cleared, so the cleared
                // status describes the item with its edits applied.
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                if (!isPreserveAlarm) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            // The flush writes the change before the log line, so a failed write never logs a
            // state change.
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk()
                            ? "office365.services.discovery.item.state.change1"
                            : "office365.services.discovery.item.state.change2",
                    state);
            return di;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * An unchanged status is a no-op. Any status other than NONE drops the current alert.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(Office365DiscoveryItem di, StateInfo.STATUS status) throws Office365DiscoveryServiceException {
        try {
            // A null from reattach is skipped without error, as is a status equal to the current
            // one.
            di = gr.reattach(di);
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Setting NONE keeps the current alert; every other status clears it.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                // Only the StateInfo record is saved here, not the item itself.
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
