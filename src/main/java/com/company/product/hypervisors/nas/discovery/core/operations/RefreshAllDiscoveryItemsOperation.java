/*
 * Refreshes NAS discovery items in bulk by building one synchronous RefreshDiscoveryItemRequest
 * per item and passing it to the single-item refresh operation. run serves a caller's request and
 * copies its error target, silence and lock-fail flags onto each item request.
 * refreshOrphanedDiscoveryItems serves a state change and always uses the alarm target, no silence
 * and skip on lock fail. In both loops a failing item does not stop the rest, and any outer
 * failure is wrapped in NasDiscoveryServiceException.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NasRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractNasDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    /**
     * Refreshes every item without pending user changes, one at a time in name order. A failing
     * item is logged; only a failure to list the items reaches the caller.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws NasDiscoveryServiceException {
        try {
            Collection<NasDiscoveryItem> diList = gr.getAllSortedByName(NasDiscoveryItem.class);

            for (NasDiscoveryItem di : diList) {
                // Items whose change status reports pending changes are left out, so this refresh
                // does not run over edits that have not been applied.
                if (di.getStateInfo().getChangeStatus().hasChanges()) {
                    continue;
                }
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Each item request is synchronous and takes the caller's error target, silence
                // and lock-fail choice unchanged.
                discoveryRequest.setAsync(false)
                        .setPreferredErrorTarget(request.getPreferredErrorTarget())
                        .setSilent(request.isSilent())
                        .setSkipOnLockFail(request.isSkipOnLockFail());
                // Throwable is caught per item, so the loop moves on. For example, with items A, B
                // and C where B fails, A and C are still refreshed and B's error only goes to
                // alerter.
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            // Only errors outside the per-item catch end up here, such as one from listing the
            // items or from reading an item's change status, and such an error ends the loop.
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * On import every item is refreshed, otherwise only those left in an intermediate status.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NasDiscoveryServiceException {
        try {
            Collection<NasDiscoveryItem> items;
            // The constant is compared first, so a null reason takes the intermediate-status
            // branch instead of throwing.
            if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)) {
                items = gr.getAll(NasDiscoveryItem.class);
            } else {
                items = nasDiscoveryItemService.getInIntermediateStatuses();
            }

            // Unlike run, this loop has no change-status filter, so items with pending changes are
            // refreshed too.
            for (NasDiscoveryItem di : items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Fixed settings for a refresh caused by a state change: errors go to alarms,
                // nothing is silenced, and an item whose lock cannot be taken is skipped.
                discoveryRequest.setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                        .setSilent(false)
                        .setSkipOnLockFail(true);
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }
}
