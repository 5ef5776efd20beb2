/*
 * Refreshes one account in three steps under an exclusive REFRESH lock. First, a short write
 * transaction marks the account UPDATING. Next, the remote discovery runs outside any transaction.
 * Finally, a second write transaction compares the result with the stored regions and buckets and
 * saves the difference. Only that last step applies the edit baseline and resets the state to OK.
 * Any failure after the lock is taken raises an alert, marks the account INACCESSIBLE and
 * rethrows. A lock that was acquired is always released in finally.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiStateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.util.DiscoveryUtils;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiComparedContext;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiDiscoveryContext;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Discovers the regions and buckets of a Wasabi account and brings the stored ones in step: new
 * ones are added, changed ones updated, vanished ones removed. A pending edit is applied once the
 * account was discovered with it; a failure leaves the account inaccessible.
 */
@Component("WasabiRefreshDiscoveryItemOperation")
public class WasabiRefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * @param skipOnLockFail return quietly when another operation holds the account
     */
    public void run(WasabiDiscoveryItem item, boolean skipOnLockFail) throws HypervisorDiscoveryServiceException {
        LockResult lock = null;
        try {
            // Taken before any state change, so another locked operation on the same account
            // cannot interleave its writes with this refresh.
            lock = lockExclusively(item, LockOwner.create(Lang.get("wasabi.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
        } catch (LockServiceException e) {
            // When skipOnLockFail is set, a busy account is skipped without an exception and
            // without touching its state.
            if (skipOnLockFail) {
                return;
            }
            throw new HypervisorDiscoveryServiceException(e);
        } catch (Throwable t) {
            // Any other failure of the lock call is wrapped as well. Nothing has changed at this
            // point, so no state reset is needed.
            throw new HypervisorDiscoveryServiceException(t);
        }
        try {
            // One timestamp is taken up front and used both for discovery and for the Updated
            // column.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            WasabiDiscoveryItem di = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // The item passed in may come from another session, so it is reattached inside
                    // the transaction before it is changed.
                    WasabiDiscoveryItem local = gr.reattach(item);
                    local.getStateInfo().setStatus(WasabiStateInfo.STATUS.UPDATING);
                    // Element collections are lazy by default, so the regions are copied into a
                    // plain ArrayList while the session is open. This lets discovery read them
                    // from di outside the transaction.
                    local.setRegions(local.getRegions() == null ? null : new ArrayList<>(local.getRegions()));
                    gr.save(local);
                    return (T) local;
                }
            });
            // Runs between the two write transactions, so no database transaction stays open
            // during the remote calls. Only the lock guards the account meanwhile.
            WasabiDiscoveryContext discovered = DiscoveryUtils.discover(di, di.getRegions(), hypervisorDiscoveryService, now, alerter);
            gr.write(() -> {
                WasabiDiscoveryItem local = gr.reattach(di);
                List<WasabiRegion> regions = gr.getMultipleByAttribute(WasabiRegion.class, null, "discoveryItem", local);
                // With no stored regions there can be no stored buckets, so the query is skipped
                // and an empty list is used.
                List<WasabiBucket> buckets = regions.isEmpty() ? new ArrayList<>()
                        : gr.getMultipleByAttribute(WasabiBucket.class, null, "region", regions);
                WasabiComparedContext compared = DiscoveryUtils.compare(discovered,
                        new WasabiDiscoveryContext().setRegions(new ArrayList<>(regions)).setBuckets(new ArrayList<>(buckets)));
                // Regions are saved before buckets, so new buckets reference regions that already
                // have ids.
                gr.save(compared.getUpdateContext().getRegions());
                gr.save(compared.getInsertContext().getRegions());
                gr.save(compared.getUpdateContext().getBuckets());
                gr.save(compared.getInsertContext().getBuckets());
                // Buckets are removed before regions because every bucket row holds a non-null
                // RegionId.
                gr.remove(compared.getDeleteContext().getBuckets());
                gr.remove(compared.getDeleteContext().getRegions());
                // The baseline advances only here, after discovery with the edited keys and
                // regions has succeeded. On failure the previous values stay, and
                // areCriticalChanges keeps reporting the edit.
                local.applyEditChanges().setUpdated(now);
                local.getStateInfo().setStatus(WasabiStateInfo.STATUS.NONE)
                        .setChangeStatus(WasabiStateInfo.CHANGE_STATUS.NONE)
                        .setState(Stateful.STATE.OK)
                        .setProgress(100)
                        .setAlert(null);
                gr.save(local);
            });
        } catch (Throwable t) {
            // The error is reported first, so it is recorded even if the state reset below also
            // fails.
            alerter.error(t);
            try {
                gr.write(() -> {
                    // Uses item because di is not in scope here and may never have been assigned
                    // if the first transaction failed.
                    WasabiDiscoveryItem local = gr.reattach(item);
                    // Status returns to NONE so the account no longer shows as updating. State
                    // INACCESSIBLE makes the account, and through the parent chain its regions and
                    // buckets, report inaccessible. changeStatus and the baseline are left alone,
                    // so a pending edit stays pending.
                    local.getStateInfo().setStatus(WasabiStateInfo.STATUS.NONE).setState(Stateful.STATE.INACCESSIBLE);
                    gr.save(local);
                });
            } catch (Throwable inner) {
                // A failing reset is only reported, so the exception rethrown below is still the
                // original one.
                alerter.error(inner);
            }
            throw new HypervisorDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
