/*
 * Refreshes S3 compatible discovery items one at a time by handing each to
 * RefreshS3CompatibleDiscoveryItemOperation, always synchronously. run serves a refresh of all
 * items in name order and passes on the caller's error target, silent and lock flags.
 * refreshOrphanedDiscoveryItems serves a state change and uses fixed settings. On IMPORT it picks
 * every item; otherwise it picks only the items the item service reports in intermediate statuses.
 * A failing item is reported through alerter and the loop goes on, while any failure outside the
 * per-item catch is wrapped in S3CompatibleDiscoveryServiceException.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every S3 compatible discovery item, one after the other.
 */
@Component("S3CompatibleRefreshAllDiscoveryItemsOperation")
public class RefreshAllS3CompatibleDiscoveryItemsOperation extends AbstractS3CompatibleDiscoveryOperation {

    /**
     * Runs the refresh of a single item; both loops below call it once per item.
     */
    @Autowired
    private RefreshS3CompatibleDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private S3CompatibleDiscoveryItemService s3CompatibleDiscoveryItemService;

    /**
     * Catches Throwable, errors included, so callers only ever see
     * S3CompatibleDiscoveryServiceException from this entry point.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            doRefreshAll(request);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Refreshes the items left in an intermediate status (a refresh that did not end), or every
     * item after an import.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws S3CompatibleDiscoveryServiceException {
        try {
            // Only the IMPORT constant selects every item; any other reason, including null
            // (equals on the constant then returns false), selects the items in intermediate
            // statuses.
            Collection<S3CompatibleDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(S3CompatibleDiscoveryItem.class)
                    : s3CompatibleDiscoveryItemService.getInIntermediateStatuses();

            for (S3CompatibleDiscoveryItem di : items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Fixed settings with the alarm as error target, not silent, and lock failures
                // skipped. Unlike doRefreshAll, items with pending edits are not filtered out
                // here.
                discoveryRequest.setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                        .setSilent(false)
                        .setSkipOnLockFail(true);
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    // One item's failure is reported and the loop moves to the next item instead
                    // of aborting.
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Items are refreshed in name order; items whose edit waits to be applied or rolled back are
     * skipped. A failing item does not stop the others.
     */
    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
        Collection<S3CompatibleDiscoveryItem> diList = gr.getAllSortedByName(S3CompatibleDiscoveryItem.class);

        for (S3CompatibleDiscoveryItem di : diList) {
            // Items with pending edits are skipped so a refresh does not run on an item whose edit
            // is not yet applied or rolled back.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                continue;
            }

            RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
            // Always synchronous, whatever the incoming request says, so items finish one after
            // the other; the other flags come from the caller's request.
            discoveryRequest.setAsync(false)
                    .setPreferredErrorTarget(request.getPreferredErrorTarget())
                    .setSilent(request.isSilent())
                    .setSkipOnLockFail(request.isSkipOnLockFail());
            try {
                refreshDiscoveryItemOperation.run(discoveryRequest);
            } catch (Throwable t) {
                // Reported per item, so one failure never stops the remaining refreshes or reaches
                // run's wrapper.
                alerter.error(t);
            }
        }
    }
}
