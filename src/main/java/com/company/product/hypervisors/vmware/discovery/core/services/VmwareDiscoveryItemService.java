/*
 * Reads and updates VmwareDiscoveryItem records and their StateInfo for VMware discovery. Queries
 * find items by host, by proxy transporter vid or by intermediate status, and
 * VmwareDiscoveryItemDao supplies a count and progress updates. Each set method first passes the
 * item to gr.reattach and then works on the returned object, so the caller's instance may not be
 * the one that is saved. setState and setStatus also change alert data and log through the
 * discovery alerter. Every method except getDiscoveredItemCount wraps any Throwable in
 * VmwareDiscoveryItemServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryItemServiceException;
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
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VmwareDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private VmwareDiscoveryItemDao vmwareDiscoveryItemDao;

    @Transactional(readOnly = true)
    public Collection<VmwareDiscoveryItem> getInIntermediateStatuses()
            throws VmwareDiscoveryItemServiceException {
        try {
            // The stateInfo alias restriction lets the query use the dotted path stateInfo.status.
            // It is compared against the whole set of intermediate states rather than a single
            // value.
            return gr.getMultipleByAttribute(VmwareDiscoveryItem.class, Restriction.withAlias("stateInfo"), new Object[]{"stateInfo.status", StateInfo.STATUS.getIntermediateStates()});
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public long getDiscoveredItemCount() {
        return vmwareDiscoveryItemDao.getDiscoveredItemCount();
    }

    @Transactional(readOnly = true)
    public VmwareDiscoveryItem getByHost(String hostname)
            throws VmwareDiscoveryItemServiceException {
        try {
            // Asks for a single result, so the host attribute is expected to identify at most one
            // item.
            return gr.getSingleByAttribute(VmwareDiscoveryItem.class, null, new Object[]{"host", hostname});
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false)
    public void setLicensedEditions(VmwareDiscoveryItem di, Set<String> licenseEditions)
            throws VmwareDiscoveryItemServiceException {
        try {
            // The reassigned di is what gets modified and saved, not necessarily the caller's
            // object.
            di = gr.reattach(di);
            di.setLicenseEditions(licenseEditions);
            gr.saveAndFlush(di);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    /**
     * Always sets the state, resets the status to NONE and resets progress to 0. rollbackFor
     * Throwable makes checked exceptions roll back too, which Spring otherwise would not do.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setState(VmwareDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm, Class... preserveAlarms)
            throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.getStateInfo().setState(state)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setProgress(0);

            // Only an OK state clears the alert, applies pending edits and resets the change
            // status. A non-OK state leaves all of these, and the alarms, as they were.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);

                // Alarms are cleared only when isPreserveAlarm is false. If alarm classes are
                // given, events of those classes are kept; otherwise every alarm for the item is
                // deleted.
                if (!isPreserveAlarm) {
                    if (preserveAlarms != null && preserveAlarms.length > 0) {
                        alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);   // clear vmwareDiscoveryItem alarms, keeping the preserved event types
                    } else {
                        alerter.clearAlarmsForItem(di);   // delete all vmwareDiscoveryItem AlarmInfo
                    }
                }
            }
            gr.saveAndFlush(di);
            // The log key depends on whether the new state is OK, and the item supplies the
            // message prefix.
            alerter.l7info(Options.prefixedBy(di), state.isOk() ? "vmware.services.discovery.item.state.change1" : "vmware.services.discovery.item.state.change2", new Object[]{state});
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(VmwareDiscoveryItem di, StateInfo.STATUS status)
            throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // Nothing is saved or logged when reattach returns null or the status is unchanged, so
            // repeating a call is harmless.
            if (di != null && (di.getStateInfo().getStatus() != status)) {

                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Moving to any status other than NONE clears the alert. Moving to NONE keeps
                // whatever alert is present.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                // Only the StateInfo is saved here, not the item itself.
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), "vmware.services.discovery.item.status.change", new Object[]{status});
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setConfirmToProceed(VmwareDiscoveryItem di, Boolean confirmToProceed)
            throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setConfirmToProceed(confirmToProceed);
            // Uses save rather than saveAndFlush, unlike setState and setLicensedEditions.
            gr.save(di);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setEsx5plusIsManagedByVcAlarmShown(VmwareDiscoveryItem di, Boolean esx5plusIsManagedByVcAlarmShown)
            throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setEsx5plusIsManagedByVcAlarmShown(esx5plusIsManagedByVcAlarmShown);
            gr.save(di);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setType(VmwareDiscoveryItem di, VmwareDiscoveryItem.TYPE type)
            throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setType(type);
            gr.save(di);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    public void updateLastViewed(Long id) throws VmwareDiscoveryItemServiceException {
        try {
            VmwareDiscoveryItem di = (VmwareDiscoveryItem) InventoryUtils.get(gr, InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateProgress(StateInfo stateInfo, int progress) throws VmwareDiscoveryItemServiceException {
        try {
            // Only the StateInfo id reaches the DAO, so the progress field of the passed stateInfo
            // object is left as it was.
            vmwareDiscoveryItemDao.updateProgress(stateInfo.getId(), progress);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    /**
     * Has no transaction annotation of its own, and any failure is wrapped.
     */
    public VmwareDiscoveryItem getById(long id) throws VmwareDiscoveryItemServiceException {
        try {
            return gr.get(VmwareDiscoveryItem.class, id);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    /**
     * REQUIRES_NEW runs the query in its own read-only transaction and suspends the caller's. It
     * therefore does not see that transaction's uncommitted changes.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<VmwareDiscoveryItem> getByProxyTransporter(TransporterHost proxyTransporter)
            throws VmwareDiscoveryItemServiceException {
        try {
            // Items are matched by the vid built from the transporter, not by the entity itself.
            return gr.getMultipleByAttribute(VmwareDiscoveryItem.class, null, new Object[]{"proxyTransporterVid", InventoryTypeService.toVid(proxyTransporter)});
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }


}
