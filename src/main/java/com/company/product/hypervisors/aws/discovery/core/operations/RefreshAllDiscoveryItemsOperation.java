/*
 * Drives refreshes of many AWS discovery items through RefreshDiscoveryItemOperation, one
 * synchronous request per item. run refreshes every item in name order, passing on the caller's
 * error target, silent and lock-skip flags. refreshOrphanedDiscoveryItems instead picks either all
 * items or those in intermediate statuses and sends errors to the alarm target. In both loops a
 * failing item is handed to alerter.error and the loop goes on; only a failure outside the loop,
 * such as loading the items, becomes AwsDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every AWS discovery item, one after the other.
 */
@Component("AwsRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractAwsDiscoveryOperation {

    /**
     * Performs the refresh of a single item for both loops.
     */
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    /**
     * Supplies the items left in intermediate statuses.
     */
    @Autowired
    private AwsDiscoveryItemService awsDiscoveryItemService;

    public void run(RefreshAllDiscoveryItemsRequest request) throws AwsDiscoveryServiceException {
        try {
            doRefreshAll(request);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Refreshes the items left in an intermediate status (a refresh that did not end), or every
     * item after an import.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AwsDiscoveryServiceException {
        try {
            // Example: with reason IMPORT every stored item is refreshed; with any other reason
            // only the items in intermediate statuses are.
            Collection<AwsDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(AwsDiscoveryItem.class)
                    : awsDiscoveryItemService.getInIntermediateStatuses();

            for (AwsDiscoveryItem di : items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Unlike doRefreshAll, items with pending changes are not skipped here, and the
                // flags are fixed: synchronous, errors to ALARM, not silent, and skip when the
                // lock cannot be taken.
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
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Items are refreshed in name order; items whose edit waits to be applied or rolled back are
     * skipped. A failing item does not stop the others.
     */
    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
        Collection<AwsDiscoveryItem> diList = gr.getAllSortedByName(AwsDiscoveryItem.class);

        for (AwsDiscoveryItem di : diList) {
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                continue;
            }

            RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
            // setAsync(false) makes each refresh finish before the next item starts; the other
            // flags are copied from the caller's request.
            discoveryRequest.setAsync(false)
                    .setPreferredErrorTarget(request.getPreferredErrorTarget())
                    .setSilent(request.isSilent())
                    .setSkipOnLockFail(request.isSkipOnLockFail());
            try {
                refreshDiscoveryItemOperation.run(discoveryRequest);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
