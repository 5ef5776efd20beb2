/*
 * run builds one or two lock requests and hands them to the lock service in one call. The first is
 * the source item, with the mode, owner, thread binding and reason taken from the request. The
 * second is added when the item knows its discovery item: that item, locked shared with the same
 * settings. getDiscoveryItem finds the discovery item by reattaching the source item in a resolver
 * read block. Any failure, whether in the lookup or in locking, is rethrown as a
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Locks a source item for a job or a recovery: the item itself, exclusively or shared as asked,
 * and the discovery item it was found through shared, so that the discovery item is not removed
 * while the item is processed. All locks are granted or none.
 */
@Component
public class LockSourceItemForProcessingOperation {

    @Autowired
    private LockService lockService;

    @Autowired
    private GenericResolver gr;

    public LockContainer run(LockSourceItemForProcessingRequest request) throws HypervisorDiscoveryServiceException {
        try {
            Identifiable item = request.getSourceObject();
            // The capacity of 2 covers the most this list ever holds: the item and its discovery
            // item.
            List<LockRequest> lockRequests = new ArrayList<>(2);
            lockRequests.add(request.isExclusive()
                    ? LockRequest.exclusive(item, request.getLockOwner(), request.isBindToThread(), request.getLockReason())
                    : LockRequest.shared(item, request.getLockOwner(), request.isBindToThread(), request.getLockReason()));

            DiscoveryItem discoveryItem = getDiscoveryItem(item);
            // An item that is not DiscoveryItemAware, or whose discovery item is null, gets only
            // its own lock.
            if (discoveryItem != null) {
                lockRequests.add(LockRequest.shared(discoveryItem, request.getLockOwner(), request.isBindToThread(), request.getLockReason()));
            }
            // Passing both requests in a single call is what binds the two locks together. The
            // second argument is null.
            return lockService.lock(lockRequests, null);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    private DiscoveryItem getDiscoveryItem(Identifiable item) throws Exception {
        if (!(item instanceof DiscoveryItemAware)) {
            return null;
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                // Reattached inside the read block so that its discovery item can be read. The
                // cast holds because of the instanceof check made before the block.
                DiscoveryItemAware<?> aware = (DiscoveryItemAware<?>) gr.reattach(item);
                DiscoveryItem discoveryItem = aware.getDiscoveryItem();
                // The discovery item is reattached as well. A missing one comes back as null and
                // does not raise an error.
                return (T) (discoveryItem == null ? null : gr.reattach(discoveryItem));
            }
        });
    }
}
