/*
 * Reads and updates persisted NetApp discovery items through GenericResolver and reports state and
 * status changes through the discovery alerter. setState moves an item to a new state and resets
 * its status and progress; when the new state is OK it also applies pending edits, clears the
 * alert and change status, and clears alarms. setStatus changes only the status, in its own
 * transaction. Both methods reattach the item before changing it and flush afterwards, and both
 * wrap any Throwable in NetAppDiscoveryItemServiceException.
 */
package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryItemServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppStateInfo;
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
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NetAppDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Runs in a new read-only transaction, suspending any transaction the caller has open.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<NetAppDiscoveryItem> getInIntermediateStatuses() throws NetAppDiscoveryItemServiceException {
        try {
            // The "stateInfo" alias joins the state info so the filter can reach stateInfo.status;
            // the query returns items whose status is one of the intermediate states.
            return gr.getMultipleByAttribute(NetAppDiscoveryItem.class,
                                             Restriction.withAlias("stateInfo"),
                                             "stateInfo.status",
                                             StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new NetAppDiscoveryItemServiceException(t);
        }
    }

    /**
     * Joins the caller's transaction and rolls back on any Throwable, checked ones included, so
     * the wrapped exception thrown below also undoes the changes.
     */
    @Transactional(readOnly = false, rollbackFor = { Throwable.class })
    public NetAppDiscoveryItem setState(NetAppDiscoveryItem di, Stateful.STATE state)
            throws NetAppDiscoveryItemServiceException {
        try {
            // re-attach to freshest copy
            di = gr.reattach(di);
            // Every state change resets status to NONE and progress to 0, whether or not the new
            // state is OK.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                // All the OK-only changes are made before the saveAndFlush below, so they are
                // written together with the new state.
                di.getStateInfo().setAlert(null);
                // apply pending edit changes
                di.applyEditChanges();

                // we are OK - reset the change status
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                alerter.clearAlarmsForItem(di);
            }
            // use saveAndFlush to get optimistic exception thrown in case of race condition
            gr.saveAndFlush(di);
            // alert about the new state
            alerter.l7info(Options.prefixedBy(di),
                           (state.isOk() ? "netapp.services.discovery.item.state.ok" : "netapp.services.discovery.item.state.change"),
                           state);
        } catch (Throwable t) {
            throw new NetAppDiscoveryItemServiceException(t);
        }
        return di;
    }

    /**
     * REQUIRES_NEW commits the status on its own, so it stays saved even if the caller's
     * transaction later rolls back.
     */
    @Transactional(readOnly = false,
            rollbackFor = { Throwable.class },
            propagation = Propagation.REQUIRES_NEW)
    public void setStatus(NetAppDiscoveryItem di, StateInfo.STATUS status) throws NetAppDiscoveryItemServiceException {
        try {
            // re-attach to freshest copy
            di = gr.reattach(di);
            if (di == null || di.getStateInfo().getStatus() == status) {
                // protect against the items living in the session too long and possibly cleared up in database
                // or against trying to set the same stuff as the current status (massive amount of events)
                return;
            }
            NetAppStateInfo stateInfo = di.getStateInfo();
            stateInfo.setStatus(status);

            // Clear alerts when status != NONE
            if (StateInfo.STATUS.NONE != status) {
                // When the status is NONE, any existing alert is kept.
                stateInfo.setAlert(null);
            }
            // Only the state info entity is saved here, not the whole item.
            gr.saveAndFlush(stateInfo);
            alerter.l7info(Options.prefixedBy(di),
                           "netapp.services.discovery.item.status.change",
                           status);
        } catch (Throwable t) {
            throw new NetAppDiscoveryItemServiceException(t);
        }
    }

    /**
     * Unlike the other methods, this one has no transaction annotation, passes no restriction, and
     * lets resolver exceptions propagate unwrapped.
     */
    public List<NetAppDiscoveryItem> getByHost(String host) {
        return gr.getMultipleByAttribute(NetAppDiscoveryItem.class,
                                         null,
                                         "host",
                                         host);
    }

}
