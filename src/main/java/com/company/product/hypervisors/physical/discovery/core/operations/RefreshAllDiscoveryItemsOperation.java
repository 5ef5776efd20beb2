/*
 * Two entry points walk a set of physical discovery items and hand each one to
 * RefreshDiscoveryItemOperation as a synchronous request built for that item. run refreshes every
 * item a caller asks for, and refreshOrphanedDiscoveryItems picks items by tenant state change
 * reason. gr, physicalDiscoveryItemService and alerter are not declared here and come from
 * AbstractPhysicalDiscoveryOperation. Each item's failure goes to the alerter, and any failure
 * outside the loop is wrapped in PhysicalDiscoveryServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes discovery items one at a time and synchronously. A failure on one item is reported and
 * does not stop the others.
 */
@Component("PhysicalRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractPhysicalDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    public void run(RefreshAllDiscoveryItemsRequest request) throws PhysicalDiscoveryServiceException {
        try {
            // Every Throwable, including runtime errors raised while reading the list, reaches the
            // caller only as PhysicalDiscoveryServiceException. Failures of single items never get
            // here, because doRefreshAll catches them.
            doRefreshAll(request);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * On import every item is refreshed; for any other reason only the items left in an
     * intermediate status.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws PhysicalDiscoveryServiceException {
        try {
            Collection<PhysicalDiscoveryItem> items;
            if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)) {
                // Unlike doRefreshAll, this read sets no order, so items are refreshed in whatever
                // order gr returns them.
                items = gr.getAll(PhysicalDiscoveryItem.class);
            } else {
                // The service decides which statuses count as intermediate.
                items = physicalDiscoveryItemService.getInIntermediateStatuses();
            }

            for (PhysicalDiscoveryItem di : items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // These settings are fixed rather than taken from a caller: errors become alarms,
                // nothing is silenced, and setSkipOnLockFail(true) is passed for every item.
                discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).setSilent(false).setSkipOnLockFail(true);
                try {
                    // The call is synchronous, so the next item starts only after this one has
                    // finished.
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    // Throwable is caught, so even an Error on one item leaves the loop running
                    // for the rest.
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            // Only a failure in fetching the items can reach this point, since each item's failure
            // is caught inside the loop.
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Items with pending changes and items assigned to a tenant are skipped; the others take the
     * error target, silence and lock behaviour from the request.
     */
    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
        // Sorting by name makes the refresh order follow item names.
        Collection<PhysicalDiscoveryItem> diList = gr.getAllSortedByName(PhysicalDiscoveryItem.class);
        for (PhysicalDiscoveryItem di : diList) {
            // For example, an item with pending changes, or one that MultiTenantUtils reports as
            // assigned, is left untouched. An unchanged, unassigned item is refreshed.
            if (!di.getStateInfo().getChangeStatus().hasChanges() && !MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Async is always false here, whatever the request holds; the other three settings
                // pass through from the request.
                discoveryRequest.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget()).setSilent(request.isSilent()).setSkipOnLockFail(request.isSkipOnLockFail());
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    // A failing item is reported and the loop goes on to the next one.
                    alerter.error(t);
                }
            }
        }
    }
}
