/*
 * Drives RefreshDiscoveryItemOperation over many discovery items. run refreshes, in name order,
 * every item with no pending state changes that is not assigned, and copies the error target,
 * silence and lock-skip settings from the request. refreshOrphanedDiscoveryItems picks items by a
 * state-change reason and forces fixed settings instead. Both build one synchronous
 * RefreshDiscoveryItemRequest per item and hand a per-item failure to the alerter. So only a
 * failure outside the per-item calls, such as listing the items, reaches the caller as
 * HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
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
@Component("HypervRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractHypervDiscoveryOperation {

	@Autowired
	private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

	@Autowired
	private HypervDiscoveryItemService hypervDiscoveryItemService;

	/**
	 * Refresh all discovery items.
	 * 
	 * @throws HypervDiscoveryServiceException if the refresh fails
	 */
	public void run(RefreshAllDiscoveryItemsRequest request) throws HypervDiscoveryServiceException {
		// Per-item failures are caught inside doRefreshAll, so what gets wrapped here is a failure
		// outside them, such as listing the items or the alerter itself.
		try {
			doRefreshAll(request);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Refresh orphaned discovery items.
	 * @param reason import if orphaned items need to be refreshed on import.
	 * 
	 * @throws HypervDiscoveryServiceException if the refresh fails
	 */
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervDiscoveryServiceException {
		try {
			Collection<HypervDiscoveryItem> items;

			// Only IMPORT refreshes every item. Any other reason, null included, refreshes only
			// items in intermediate statuses.
			if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)) {
				// on import all discovery items are refreshed
				items = gr.getAll(HypervDiscoveryItem.class);
			} else {
				// otherwise deal with discovery items in intermediate statuses
				items = hypervDiscoveryItemService.getInIntermediateStatuses();
			}

			for(HypervDiscoveryItem di : items) {
				// A new request is built for each item, so the settings of one item never carry
				// over to the next.
				RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
				// These runs always report errors to alarms, are not silent, and skip an item
				// whose lock cannot be taken.
				discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).setSilent(false).setSkipOnLockFail(true);
				try {
					refreshDiscoveryItemOperation.run(discoveryRequest);
				} catch (Throwable t) {
					// Errors are caught per item so the loop continues.
					alerter.error(t);
				}
			}

		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Declares no checked exception. Every per-item throwable is reported, and the loop goes on
	 * with the next item.
	 */
	private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
		// get all discovery instances - sorted by name
		Collection<HypervDiscoveryItem> diList = gr.getAllSortedByName(HypervDiscoveryItem.class);
		for(HypervDiscoveryItem di : diList) {

			// Items with pending state changes or assigned items are skipped. The rest take error
			// target, silence and lock behaviour from the request.
			if (!di.getStateInfo().getChangeStatus().hasChanges() && !MultiTenantUtils.isAssignedDiscoveryItem(di)) {
				RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
				// setAsync(false) is fixed here as well; only the other three settings come from
				// the request.
				discoveryRequest.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget()).setSilent(request.isSilent()).setSkipOnLockFail(request.isSkipOnLockFail());
				try {
					refreshDiscoveryItemOperation.run(discoveryRequest);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

		}
	}
}
