/*
 * Reads Azure discovery items by status or by storage account, and changes their StateInfo in
 * transactions through GenericResolver. setStatus changes only the status, while setState also
 * resets status and progress and, on OK, applies pending edits. Both log the change through the
 * discovery alerter. Every method but getByStorageAccount wraps its failures in
 * AzureDiscoveryServiceException.
 */
package com.company.product.hypervisors.azure.discovery.core.services;

import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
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
 * Reads and changes the state of the Azure discovery items.
 */
@Service
public class AzureDiscoveryItemService {

    /**
     * The discovery alerter, which logs status and state changes and clears alarms.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * The items whose refresh did not end (status still UPDATING).
     */
    @Transactional(readOnly = true)
    public Collection<AzureDiscoveryItem> getInIntermediateStatuses() throws AzureDiscoveryServiceException {
        try {
            // The alias makes the stateInfo.status path usable. The item matches when its status
            // equals any of the intermediate states.
            return gr.getMultipleByAttribute(AzureDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Does nothing when the status is unchanged. Any status other than NONE clears the alert.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(AzureDiscoveryItem di, StateInfo.STATUS status) throws AzureDiscoveryServiceException {
        try {
            // When reattach yields null, the method does nothing.
            di = gr.reattach(di);
            // Setting the status the item already has writes and logs nothing.
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo info = di.getStateInfo();
                info.setStatus(status);
                // Setting NONE keeps the current alert.
                if (StateInfo.STATUS.NONE != status) {
                    info.setAlert(null);
                }
                // Only the state info is saved here, and it is flushed at once.
                gr.saveAndFlush(info);
                // The log entry is written only when the status really changed.
                alerter.l7info(Options.prefixedBy(di), "azure.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Any state resets the status to NONE and the progress to 0. An OK state also clears the
     * alert, applies the pending edit and, unless asked not to, the item's alarms.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public AzureDiscoveryItem setState(AzureDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms) throws AzureDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            StateInfo info = di.getStateInfo();
            // Every call, whatever the state, sets the status to NONE and the progress to 0.
            info.setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);

            if (state == Stateful.STATE.OK) {
                info.setAlert(null);
                // On OK a pending edit becomes the applied one and the change status returns to
                // NONE. For example, an item left CHANGE_PENDING by an update ends here with its
                // new credentials applied. Any state other than OK leaves the pending edit and the
                // change status as they are.
                di.applyEditChanges();
                info.setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // rollback in ManageDiscoveryItemOperation passes true, so its alarms stay.
                if (!preserveAlarms) {
                    alerter.clearAlarmsForItem(di);
                }
            }

            gr.saveAndFlush(di);
            // The log message key differs for OK and for any other state.
            alerter.l7info(Options.prefixedBy(di), state == Stateful.STATE.OK ? "azure.services.discovery.item.state.change"
                    : "azure.services.discovery.item.state.reset", state);
            return di;
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Can return several items for one account, or none. Failures here are not wrapped.
     */
    public List<AzureDiscoveryItem> getByStorageAccount(String storageAccount) {
        return gr.getMultipleByAttribute(AzureDiscoveryItem.class, null, AzureDiscoveryItem.STORAGE_ACCOUNT_COLUMN, storageAccount);
    }
}
