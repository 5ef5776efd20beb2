/*
 * Reads and updates physical discovery items through the generic resolver. Each setter reattaches
 * the passed item first so it works on the managed instance, then saves. Most methods wrap any
 * Throwable in PhysicalDiscoveryItemServiceException. Several run with REQUIRES_NEW, so their work
 * commits or fails apart from the caller's transaction; a status change stays even if the caller
 * later rolls back. setState with an OK state applies pending edits, clears the change status and
 * alert, and can clear alarms, which the rollback operation relies on.
 */
package com.company.product.hypervisors.physical.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryItemServiceException;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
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
public class PhysicalDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Matches items whose joined state info has any of the intermediate statuses, read in its own
     * read-only transaction.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<PhysicalDiscoveryItem> getInIntermediateStatuses() throws PhysicalDiscoveryItemServiceException {
        try {
            return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class,
                    Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public PhysicalDiscoveryItem setState(PhysicalDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm, Class... preserveAlarms)
            throws PhysicalDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // Every call resets status to NONE and progress to 0, whatever the new state.
            di.getStateInfo().setState(state)
                .setStatus(StateInfo.STATUS.NONE)
                .setProgress(0);
            // Only an OK state commits pending edits and ends the change; a non-OK state leaves
            // them pending.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // true skips all alarm clearing; false clears every alarm, or keeps events of the
                // given classes when any are passed.
                if (!isPreserveAlarm) {
                    if (preserveAlarms != null && preserveAlarms.length > 0) {
                        alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);
                    } else {
                        alerter.clearAlarmsForItem(di);
                    }
                }
            }
            gr.saveAndFlush(di);
            // The message key depends on whether the state is OK, and the state itself is passed
            // as the message argument.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                    state.isOk()
                            ? "physical.services.discovery.item.state.change1" : "physical.services.discovery.item.state.change2", state);
        return di;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setStatus(PhysicalDiscoveryItem di, StateInfo.STATUS status) throws PhysicalDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // Skips everything when the item is gone or the status is unchanged: no save, no log
            // entry.
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Moving to any status but NONE drops the old alert, for example when work starts;
                // returning to NONE keeps it.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                // Only the state info row is written here.
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "physical.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }
    
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setConfirmToProceed(PhysicalDiscoveryItem di, Boolean confirmToProceed, CommonConstants.CONFIRM_REASON confirmReason) throws PhysicalDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setConfirmToProceed(confirmToProceed).setConfirmReason(confirmReason);
            gr.save(di);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    /**
     * Not wrapped in the service exception; resolver errors reach the caller unchanged.
     */
    public List<PhysicalDiscoveryItem> getByHost(String host) {
        return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class, null, "host", host);
    }

    public List<PhysicalDiscoveryItem> getByCredentialVid(String credentialVid) {
        // Disjunction: an item matches when either its current or its previous credential vid
        // equals the one given.
        return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class, Restriction.useDisjunction(),
                "credentialVid", credentialVid,
                "credentialVidPrevious", credentialVid
        );
    }

    /**
     * Uses the stored credential when a vid is set, read as the master system for assigned items,
     * and otherwise builds one from the item's own login.
     */
    public Credential getCredentials(final PhysicalDiscoveryItem di) {
        if (di.getCredentialVid() != null && MultiTenantUtils.isAssignedDiscoveryItem(di)) {
            try {
                // Copied into a final local so the anonymous closure can capture it.
                final String credentialMasterVid = di.getCredentialVid();
                return new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        return InventoryUtils.getExisting(gr, credentialMasterVid);
                    }
                }.runAsMasterSystem();
            }
            catch(Exception t) {
                alerter.error(t);
                throw new ItemNoLongerExistsException(
                        Lang.get("services.inventory.cannot.find", di.getCredentialVid()));
            }
        }
        else if (di.getCredentialVid() != null) {
            return InventoryUtils.getExisting(gr, di.getCredentialVid());
        }
        // The credential built here is new and unsaved, of PASSWORD type.
        return new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername(di.getUsername()).setPassword(di.getPassword());
    }
    
    /**
     * The id is turned into a vid of the physical discovery item type; an id with no item is
     * silently ignored.
     */
    public void updateLastViewed(Long id) throws PhysicalDiscoveryItemServiceException {
        try {
            PhysicalDiscoveryItem di = InventoryUtils.get(gr,
                    InventoryTypeService.toVid(PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setError326Shown(PhysicalDiscoveryItem di, Boolean error326Shown) throws PhysicalDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setError326Shown(error326Shown);
            gr.save(di);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }
    
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<PhysicalDiscoveryItem> getByProxyTransporter(TransporterHost proxyTransporter) throws PhysicalDiscoveryItemServiceException {
        try {
            // Items are matched on the vid derived from the transporter, the form stored in
            // proxyTransporterVid.
            return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class, null, "proxyTransporterVid",
                    InventoryTypeService.toVid(proxyTransporter));
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    /**
     * Plain lookup by primary key, with no transaction settings or exception wrapping of its own.
     */
    public PhysicalDiscoveryItem getById(long id) {
        return gr.get(PhysicalDiscoveryItem.class, id);
    }

}
