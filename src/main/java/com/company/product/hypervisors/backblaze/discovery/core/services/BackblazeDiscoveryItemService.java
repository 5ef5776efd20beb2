package com.company.product.hypervisors.backblaze.discovery.core.services;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryItemServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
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
import org.springframework.transaction.annotation.Transactional;

/**
 * A service for accessing the discovery items
 */
@Service
public class BackblazeDiscoveryItemService {

    /** Alerter for sending messages, l7 events, alarms */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /** The generic resolver which allows us to interact with the persistence layer */
    @Autowired
    private GenericResolver gr;

    /**
     * Get the discovery items that are in intermediate execution statuses.
     *
     * @return the collection of discovery items that are in the discovery process
     */
    @Transactional (readOnly = true)
    public Collection<BackblazeDiscoveryItem> getInIntermediateStatuses() throws BackblazeDiscoveryItemServiceException {
        // Runs in a read-only transaction; any failure is rethrown as
        // BackblazeDiscoveryItemServiceException.
        try {
            // The alias on stateInfo lets the query filter on the nested stateInfo.status path; an
            // item matches if its status is any of the intermediate statuses.
            return gr.getMultipleByAttribute(BackblazeDiscoveryItem.class, Restriction.withAlias("stateInfo"), "stateInfo.status", BackblazeStateInfo.STATUS.getIntermediateStates());
        } catch(Throwable t) {
            throw new BackblazeDiscoveryItemServiceException(t);
        }
    }

    /**
     * Sets the status of the discovery item to the input status.
     *
     * @param di the discovery item whose status is to be changed
     * @param status the status to set
     * @throws BackblazeDiscoveryItemServiceException if the change fails
     */
    @Transactional (readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(BackblazeDiscoveryItem di, BackblazeStateInfo.STATUS status) throws BackblazeDiscoveryItemServiceException {
        try {
            // fetch again in the same transaction, avoid l1 caching issues
            di = gr.reattach(di);

            // set the status and clear any error the was there
            if (di != null && di.getStateInfo().getStatus() != status) {
                BackblazeStateInfo info = di.getStateInfo();
                info.setStatus(status);

                // clear the alert if the status is non NONE, so that logic can decide what
                // state lock the system is in
                if (BackblazeStateInfo.STATUS.NONE != status) {
                    info.setAlert(null);
                }

                // Only the state info is saved; flushing writes the change within this transaction
                // before the event is sent.
                gr.saveAndFlush(info);

                // The event carries the new status and is sent only when the status actually
                // changed.
                alerter.l7info(Options.prefixedBy(di), "backblaze.services.discovery.item.status.change", status);
            }
        } catch(Throwable t) {
            throw new BackblazeDiscoveryItemServiceException(t);
        }
    }

    /**
     * Set the state for the discovery item. If this state is OK, we can assume for safety that the
     * state was reset or came from creation and thus.. the status should be also reset and any locks
     * removed.
     *
     * @param di the discovery item which we are updating
     * @param state the state to set, along with the flags
     * @param preserveAlarms if the alarms should be preserved, or they should be cleared per item
     * @return the discovery instance (reattached)
     * @throws BackblazeDiscoveryItemServiceException if the update fails
     */
    @Transactional (readOnly = false, rollbackFor = Throwable.class)
    public BackblazeDiscoveryItem setState(BackblazeDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms) throws BackblazeDiscoveryItemServiceException {
        // Every call resets the status to NONE and the progress to 0, whatever state is being set.
        try {
            di = gr.reattach(di);
            BackblazeStateInfo backblazeStateInfo = di.getStateInfo();
            backblazeStateInfo.setState(state);
            backblazeStateInfo.setStatus(BackblazeStateInfo.STATUS.NONE);   // reset execution status to None
            backblazeStateInfo.setProgress(0);

            // clear the stale data flags if we are being reset
            if (state.isOk()) {
                // Only an OK state clears the alert, applies pending edit changes and resets the
                // change status; any other state leaves them as they were.
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();

                // reset status for the state, nothing to do
                di.getStateInfo().setChangeStatus(BackblazeStateInfo.CHANGE_STATUS.NONE);

                // since we are clearing state -> clear alarms too!
                if (!preserveAlarms) {
                    alerter.clearAlarmsForItem(di);
                }
            }

            // Saved and flushed in the same transaction as the changes above, so a failure
            // anywhere rolls all of them back.
            gr.saveAndFlush(di);

            // send event
            alerter.l7info(Options.prefixedBy(di), state.isOk() ? "backblaze.services.discovery.item.state.change" : "backblaze.services.discovery.item.state.reset", state);
            // Callers should continue with this reattached instance, not the one they passed in.
            return di;
        } catch(Throwable t) {
            throw new BackblazeDiscoveryItemServiceException(t);
        }
    }

    /**
     * Returns the list of discovery items that use this particular Backblaze access key.
     *
     * @param accessKey the access key to look for
     * @return the list of discovery items
     */
    public List<BackblazeDiscoveryItem> getByAccessKey(String accessKey) {
        // Neither transactional nor wrapped, so persistence errors reach the caller unconverted.
        return gr.getMultipleByAttribute(BackblazeDiscoveryItem.class, null, "accessKey", accessKey);
    }

    /**
     * Set the last time when the item was viewed, to now.
     *
     * @param id the id of the discovery item to update
     * @throws BackblazeDiscoveryItemServiceException if an error occurs
     */
    public void updateLastViewed(Long id) throws BackblazeDiscoveryItemServiceException {
        try {
            // Looks the item up by a virtual id built from the Backblaze discovery item type and
            // the numeric id; an unknown id leaves nothing to update.
            BackblazeDiscoveryItem di = (BackblazeDiscoveryItem)InventoryUtils.get(gr, InventoryTypeService.toVid(BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                // Saved without a flush, and this method declares no transaction of its own.
                gr.save(di);
            }
        } catch(Throwable t) {
            throw new BackblazeDiscoveryItemServiceException(t);
        }
    }

    /**
     * Returns the total number of buckets tracked by the discovery item - managed or unmanaged.
     *
     * @param di the discovery item to count for
     * @return the number of buckets
     * @throws BackblazeDiscoveryItemServiceException if an error occurs
     */
    public int getBucketCount(BackblazeDiscoveryItem di) throws BackblazeDiscoveryItemServiceException {
        try {
            // Counts every bucket pointing at the item with no restriction, so managed and
            // unmanaged buckets alike.
            return gr.getInstanceCount(BackblazeBucket.class, null, "discoveryItem", di);
        } catch (Throwable t) {
            throw new BackblazeDiscoveryItemServiceException(t);
        }
    }
}
