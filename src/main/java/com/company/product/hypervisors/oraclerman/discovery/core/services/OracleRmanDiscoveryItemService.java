/*
 * Persists state, status, confirmation and last-viewed changes for Oracle RMAN discovery items
 * through a shared GenericResolver, and logs state and status changes through the discovery
 * alerter. Most writers first reattach the passed-in item, change its fields, save it, and wrap
 * any Throwable in OracleRmanDiscoveryItemServiceException. updateLastViewed instead loads the
 * item by a virtual id. Several methods run in their own REQUIRES_NEW transaction, so their change
 * commits apart from the caller's, while setState joins the caller's transaction. The lookup
 * helpers query items by host, by host and SID, or by intermediate status, and checkSupportedOs
 * throws a distinct exception for each failed OS check.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.AboveSupportedServerVersionException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.BelowSupportedServerVersionException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.OsNotSupportedException;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryItemServiceException;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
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
public class OracleRmanDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    /**
     * REQUIRES_NEW runs the query in a separate transaction, so it does not read uncommitted
     * changes made in the caller's transaction.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<OracleRmanDiscoveryItem> getInIntermediateStatuses() throws OracleRmanDiscoveryItemServiceException {
        try {
            // The alias on stateInfo lets the nested path stateInfo.status be used as the filter
            // attribute, matched against the intermediate states defined by StateInfo.STATUS.
            return gr.getMultipleByAttribute(OracleRmanDiscoveryItem.class, Restriction.withAlias("stateInfo"), "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
    }

    /**
     * No propagation is given, so this joins the caller's transaction, and any Throwable rolls
     * that transaction back.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public OracleRmanDiscoveryItem setState(OracleRmanDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms) throws OracleRmanDiscoveryItemServiceException {
        try {
            // Callers must use the returned item, because di is replaced by the reattached
            // instance and that instance is what gets saved and returned.
            di = gr.reattach(di);
            // Every state change resets status to NONE and progress to 0, whether or not the new
            // state is OK.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            // Only an OK state clears the alert, applies pending edit changes and resets the
            // change status. A non-OK state leaves all three as they were.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                if (!preserveAlarms) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);
            // The message key depends on the state: change1 for an OK state and change2 otherwise.
            // It is logged only after the flush has succeeded.
            alerter.l7info(Options.prefixedBy(di), state.isOk() ? "oracle.rman.services.discovery.item.state.change1" : "oracle.rman.services.discovery.item.state.change2", state);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
        return di;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setStatus(OracleRmanDiscoveryItem di, StateInfo.STATUS status) throws OracleRmanDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // An unchanged status returns without saving or logging, and so does a null from
            // reattach.
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Any status other than NONE clears the previous alert.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                // Only the StateInfo is saved here, not the discovery item itself.
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), "oracle.rman.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setConfirmToProceed(OracleRmanDiscoveryItem di, Boolean confirmToProceed, CommonConstants.CONFIRM_REASON confirmReason) throws OracleRmanDiscoveryItemServiceException {

        try {
            di = gr.reattach(di);
            di.setConfirmToProceed(confirmToProceed)
                    .setConfirmReason(confirmReason);
            // Unlike setState and setStatus, this writer calls save without an explicit flush.
            gr.save(di);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        }

    }

    /**
     * These lookups have no transaction annotation and no exception wrapping, and since they
     * declare no checked exceptions, any failure reaches the caller unchecked.
     */
    public List<OracleRmanDiscoveryItem> getByHost(String host) {
        return gr.getMultipleByAttribute(OracleRmanDiscoveryItem.class, null, "host", host);
    }

    public List<OracleRmanDiscoveryItem> getByHostAndDatabaseSid(String host, String databaseSid) {
        return gr.getMultipleByAttribute(OracleRmanDiscoveryItem.class, null, "host", host, "databaseSid", databaseSid);
    }

    public void updateLastViewed(Long id) throws OracleRmanDiscoveryItemServiceException {
        try {
            // The item is found by a virtual id built from the discovery-item type and the numeric
            // id. If nothing is found, the method returns without a save.
            OracleRmanDiscoveryItem di = (OracleRmanDiscoveryItem) InventoryUtils.get(gr, InventoryTypeService.toVid(OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
    }

    /**
     * Checks run in a fixed order: OS support, then the upper version bound for new items only,
     * then the lower bound for every item. For example, an existing item (isNew false) above the
     * maximum version passes, unless it is also below the minimum.
     */
    public void checkSupportedOs(boolean isNew, String osName, String osVersion)
            throws OsNotSupportedException, AboveSupportedServerVersionException, BelowSupportedServerVersionException {
        // Check os support
        if (!OracleRmanUtils.isSupportedOs(osName)) {
            throw new OsNotSupportedException();
        }
        if (isNew && OracleRmanUtils.isAboveMaximumSupportedOsVersion(osName, osVersion)) {
            throw new AboveSupportedServerVersionException();
        }
        if (OracleRmanUtils.isBelowMinimumSupportedOsVersion(osName, osVersion)) {
            throw new BelowSupportedServerVersionException();
        }
    }

}
