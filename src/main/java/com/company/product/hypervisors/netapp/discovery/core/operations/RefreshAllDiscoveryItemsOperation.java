/*
 * Refreshes NetApp discovery items one after another by passing each to
 * RefreshDiscoveryItemOperation as a synchronous request. run goes through all items in name
 * order, skipping items with pending user changes, and uses the error target, silent and
 * skip-on-lock-fail flags of the caller's request. refreshOrphanedDiscoveryItems takes every item
 * on import or only those in intermediate statuses otherwise, and sends errors to alarms. A
 * failing item is logged through the alerter and the loop moves on, and only failures outside the
 * per-item call end the whole run.
 */
package com.company.product.hypervisors.netapp.discovery.core.operations;

import com.company.product.hypervisors.netapp.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NetAppRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractNetAppDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private NetAppDiscoveryItemService netAppDiscoveryItemService;

    /**
     * Every failure is wrapped once more, including the NetAppDiscoveryServiceException that
     * doRefreshAll already throws.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws NetAppDiscoveryServiceException {
        try {
            doRefreshAll(request);
        } catch (Throwable t) {
            throw new  NetAppDiscoveryServiceException(t);
        }
    }

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NetAppDiscoveryServiceException  {
        try {
            Collection<NetAppDiscoveryItem> items;
            // on import all items are refreshed, otherwise only those in intermediate statuses
            if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)) {
                items = gr.getAll(NetAppDiscoveryItem.class);
            } else {
                items = netAppDiscoveryItemService.getInIntermediateStatuses();
            }

            for (NetAppDiscoveryItem di: items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Each item is refreshed synchronously in this thread, errors go to alarms, output
                // is not silenced, and the request asks to skip an item whose lock can't be taken.
                discoveryRequest.setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                        .setSilent(false)
                        .setSkipOnLockFail(true);
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    // One failing item is logged and does not stop the refresh of the rest.
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) throws NetAppDiscoveryServiceException {
        try {
            // Sorting by name makes items refresh in name order.
            Collection<NetAppDiscoveryItem> diList = gr.getAllSortedByName(NetAppDiscoveryItem.class);

            for (NetAppDiscoveryItem di: diList) {
                // skip discovery items with pending user changes
                if (di.getStateInfo().getChangeStatus().hasChanges()) {
                    continue;
                }
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Unlike the orphan refresh, the error target and the silent and lock-skip flags
                // come from the caller's request.
                discoveryRequest.setAsync(false)
                        .setPreferredErrorTarget(request.getPreferredErrorTarget())
                        .setSilent(request.isSilent())
                        .setSkipOnLockFail(request.isSkipOnLockFail());
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    // log and continue with the next item
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            // Only reached for failures outside the per-item call, such as loading the list or
            // reading an item's state info.
            throw new NetAppDiscoveryServiceException(t);
        }
    }
}
