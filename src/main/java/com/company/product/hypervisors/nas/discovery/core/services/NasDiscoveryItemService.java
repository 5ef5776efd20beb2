/*
 * Reads and updates NAS discovery items through the GenericResolver, and wraps every failure in a
 * service exception. The queries find items by intermediate status, by current or previous
 * transporter, or by path. Each mutator reattaches the item it is given, changes it and saves it.
 * setState and setStatus also log the change through the discovery alerter.
 * getInIntermediateStatuses, getByTransporter, setStatus and setConfirmToProceed run in a new
 * transaction of their own, so their result does not depend on the caller's transaction.
 */
package com.company.product.hypervisors.nas.discovery.core.services;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryItemServiceException;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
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

@Service
public class NasDiscoveryItemService {
    /**
     * Discovery-specific alerter, selected by qualifier; used to log state and status changes and
     * to clear an item's alarms.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    /**
     * Loads NAS Discovery Items in intermediate status
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<NasDiscoveryItem> getInIntermediateStatuses()
            throws NasDiscoveryItemServiceException {

        try {
            // The alias lets the query reach the nested stateInfo.status field, and the match is
            // against the whole set from getIntermediateStates. Catching Throwable means errors as
            // well as exceptions come back as NasDiscoveryItemServiceException.
            return gr.getMultipleByAttribute(
                    NasDiscoveryItem.class,
                    Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates()
            );

        }
        catch (Throwable t) {

            throw new NasDiscoveryItemServiceException(t);
        }
    }

    /**
     * Loads items managed by transporter passed
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<NasDiscoveryItem> getByTransporter(TransporterHost th)
            throws NasDiscoveryItemServiceException {

        try {
            // The disjunction turns the two conditions into an OR, so an item matches when th is
            // its current transporterHost or its transporterHostPrevious; items that th used to
            // manage are included.
            return gr.getMultipleByAttribute(
                    NasDiscoveryItem.class,
                    Restriction.useDisjunction(),
                    "transporterHost", th,
                    "transporterHostPrevious", th
            );
        }
        catch (Throwable t) {

            throw new NasDiscoveryItemServiceException(t);
        }
    }

    /**
     * Uses the default propagation, so it joins the caller's transaction when there is one, unlike
     * setStatus; it rolls back on any Throwable.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NasDiscoveryItem setState(NasDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms) throws NasDiscoveryItemServiceException {

        try {
            // Every later change goes to this reattached instance, and this instance is what gets
            // returned. Status NONE and progress 0 are applied for every target state, not only
            // OK.
            di = gr.reattach(di);

            //State change
            di.getStateInfo()
                    .setState(state)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setProgress(0);

            //Discovery / re-discovery successful
            if (state.isOk()) {
                //Clean up alert
                di.getStateInfo().setAlert(null);

                //Apply edit changes
                di.applyEditChanges();

                //Reset change status
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);

                //Remove alarms for item
                if (!preserveAlarms) {

                    // This runs only for an OK state with preserveAlarms false; a non-OK state
                    // never clears alarms here.
                    alerter.clearAlarmsForItem(di);
                }
            }

            //Save
            gr.saveAndFlush(di);

            //Alerter
            alerter.l7info(
                    Options.prefixedBy(di),
                    (state.isOk() ? "nas.services.discovery.item.state.change1" : "nas.services.discovery.item.state.change2"),
                    state
            );

            // Example: setState(di, OK, false) clears the alert, applies the edit changes, resets
            // the change status, clears the alarms, saves and logs change1; a non-OK state only
            // resets status and progress, saves and logs change2.
            return di;
        }
        catch (Throwable t) {

            throw new NasDiscoveryItemServiceException(t);
        }
    }

    /**
     * Sets new discovery item status
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setStatus(NasDiscoveryItem di, StateInfo.STATUS status) throws NasDiscoveryItemServiceException {

        try {
            // If reattach yields null, the check below skips everything and nothing is saved or
            // logged.
            di = gr.reattach(di);
            // Setting the current status again is a no-op: there is no save and no log entry.
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);

                //Clean up alert when status is changed to something other than NONE
                if (StateInfo.STATUS.NONE != status) {

                    // The existing alert is kept only when the new status is NONE; every other
                    // status wipes it.
                    stateInfo.setAlert(null);
                }

                // Only the StateInfo is saved and flushed, not the item as a whole.
                gr.saveAndFlush(stateInfo);

                alerter.l7info(
                        Options.prefixedBy(di),
                        "nas.services.discovery.item.status.change",
                        status
                );
            }
        }
        catch (Throwable t) {

            throw new NasDiscoveryItemServiceException(t);
        }
    }

    /**
     * The new transaction lets the flag be committed independently of any surrounding transaction;
     * rollback covers any Throwable.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setConfirmToProceed(NasDiscoveryItem di, Boolean confirmToProceed) throws NasDiscoveryItemServiceException {

        try {
            di = gr.reattach(di);
            di.setConfirmToProceed(confirmToProceed);

            // Calls save rather than saveAndFlush, unlike setState and setStatus.
            gr.save(di);
        }
        catch (Throwable t) {

            throw new NasDiscoveryItemServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateLastViewedState(NasDiscoveryItem di) throws NasDiscoveryItemServiceException {

        try {
            di = gr.reattach(di);
            // Stamps the current time as the moment the item was last viewed.
            di.setViewed(DatetimeUtils.getCurrentDatetime());

            gr.save(di);
        }
        catch (Throwable t) {

            throw new NasDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<NasDiscoveryItem> getByPath(String path){
        // The comparison ignores case, so paths that differ only in letter case all match; no
        // exception wrapping is done here.
        return gr.getMultipleByAttribute(
                NasDiscoveryItem.class,
                Restriction.ignoreCaseEq(),
                "path",
                path
        );
    }

    public void updateLastViewed(Long id) throws NasDiscoveryServiceException {

        try {
            // InventoryUtils resolves the built id to the item through the same resolver.
            NasDiscoveryItem di = InventoryUtils.get(gr, InventoryTypeService.toVid(NasConstants.TYPE.NAS_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        }
        catch (Throwable t) {

            throw new NasDiscoveryServiceException(t);
        }
    }
}
