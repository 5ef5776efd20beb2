/*
 * Refreshes Backblaze discovery items in bulk by building one synchronous
 * RefreshDiscoveryItemRequest per item and passing it to RefreshDiscoveryItemOperation, which does
 * the locking, discovery and error reporting. run walks every item sorted by name, skips items
 * with pending changes, and copies the caller's error target, silent flag and skip-on-lock-fail
 * flag into each request. refreshOrphanedDiscoveryItems picks all items when the reason is IMPORT,
 * otherwise only those in intermediate statuses, and always reports by alarm and skips locked
 * items. A failure of one item is only logged through the alerter so the loop goes on, while any
 * other failure is wrapped in BackblazeDiscoveryServiceException.
 */
package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p> Operation for refreshing all Backblaze discovery items </p>
 */
@Component("BackblazeRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractBackblazeDiscoveryOperation {

	/**
	 * Per-item worker; this class only builds its requests and never touches item state itself.
	 */
	@Autowired
	private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private BackblazeDiscoveryItemService backblazeDiscoveryItemService;

	
	/**
     * <p> Refresh all discovery items </p>
     * 
     * @throws BackblazeDiscoveryServiceException
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws BackblazeDiscoveryServiceException {
	    try {
	        doRefreshAll(request);
	    }
	    catch (Throwable t) {
            // Per-item failures are already caught inside doRefreshAll, so this mainly wraps
            // failures of loading the item list.
            throw new BackblazeDiscoveryServiceException(t);
        }
	}

    /**
     * <p> Refreshes discovery items in intermediate statuses, or all of them on import </p>
     * 
     * @throws BackblazeDiscoveryServiceException
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws BackblazeDiscoveryServiceException {
        try {
            // if called from import then refresh all, otherwise only in intermediate states
            Collection<BackblazeDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) 
                ? gr.getAll(BackblazeDiscoveryItem.class) 
                : backblazeDiscoveryItemService.getInIntermediateStatuses();
    
            for (BackblazeDiscoveryItem di : items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Skip-on-lock-fail makes the per-item refresh return quietly when another
                // operation holds the item's lock, so an item being edited is passed over instead
                // of raising an alarm.
                discoveryRequest.setAsync(false)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                    .setSilent(false)
                    .setSkipOnLockFail(true);
                
                // enough to log the exception
                try {
                    // Caught per item so that one failing item does not stop the refresh of the
                    // rest.
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                }
                catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
        catch (Throwable t) {
            // Wraps failures of selecting the items, such as the gr or service query; per-item
            // failures never reach here.
            throw new BackblazeDiscoveryServiceException(t);
        }
    }
	
	private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
	    // Name order fixes the order in which items are refreshed, one after another since every
	    // request is synchronous.
	    Collection<BackblazeDiscoveryItem> diList = gr.getAllSortedByName(BackblazeDiscoveryItem.class);

        for (BackblazeDiscoveryItem di : diList) {
            // skip DIs with pending changes (waiting for apply or rollback)
            if (di.getStateInfo().getChangeStatus().hasChanges()) 
                continue;
            
            RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
            
            // The caller's flags apply unchanged to every item; only async is forced to false.
            discoveryRequest.setAsync(false)
                .setPreferredErrorTarget(request.getPreferredErrorTarget())
                .setSilent(request.isSilent())
                .setSkipOnLockFail(request.isSkipOnLockFail());
            
            // enough to log the exception
            try {
                // Same isolation as in refreshOrphanedDiscoveryItems: the exception is logged and
                // the next item is refreshed.
                refreshDiscoveryItemOperation.run(discoveryRequest);
            }
            catch (Throwable t) {
                alerter.error(t);
            }
            
        }
	}
	
}
