/*
 * Reverts the pending edits of an HPE Nimble discovery item inside a writable transaction that
 * rolls back on any Throwable. run checks the change status first, takes an exclusive rollback
 * lock, reattaches the item, rolls it back and flushes it. Only then does it ask
 * CrudDiscoveryItemOperation to mark the item OK. The lock is handed back in finally on every
 * path.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Undoes the pending edits of an item: the values of the last successful refresh come back and
 * the item is OK again.
 */
@Component("HpeNimbleRollbackDiscoveryItemOperation")
public class RollbackDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private CrudDiscoveryItemOperation crudOperation;

    /**
     * Does nothing when there is nothing to roll back. Every failure, a lock failure too, is
     * wrapped.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(HpeNimbleDiscoveryItem discoveryItem) throws HpeNimbleDiscoveryException {
        // Still null on the early return or if locking throws; finally passes it to unlock all the
        // same.
        LockResult lock = null;
        try {
            HpeNimbleDiscoveryItem item = gr.reattach(discoveryItem);
            if (!item.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            // The lock owner text is localized with the item's device type name.
            lock = lockExclusively(item,
                    LockOwner.create(Lang.get("hpe.nimble.services.discovery.item.lock.rollback", item.getDeviceTypeName())),
                    LockingConstants.LOCK_REASON.ROLLBACK);
            // Reattached again once the lock is held, so the rollback works on the copy gr returns
            // after locking.
            item = gr.reattach(item);
            item.rollbackEditChanges();
            gr.saveAndFlush(item);
            // Runs after the flush, so the state change follows the written rollback.
            crudOperation.changeDiscoveryItemState(item, Stateful.STATE.OK);
        } catch (Throwable t) {
            // Uses the discoveryItem argument for the message, because item is declared inside the
            // try and is out of scope here.
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.CANNOT_UPDATE_DISCOVERY_ITEM, t,
                    Lang.get("hpe.nimble.services.discovery.item.exception.message.rollback.discovery", discoveryItem));
        } finally {
            lockService.unlock(lock);
        }
    }
}
