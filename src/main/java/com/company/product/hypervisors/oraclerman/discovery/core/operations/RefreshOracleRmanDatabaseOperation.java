/*
 * Spring component that refreshes one database on request: it reattaches the database and its
 * item, takes the item lock, runs discovery, and always releases the lock. Errors leave as
 * OracleRmanDiscoveryServiceException.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.call.DiscoverOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;

import org.springframework.stereotype.Component;

/**
 * Rediscovers one database (its state, size, version and backups) under the exclusive refresh
 * lock of its discovery item.
 */
@Component("OracleRmanRefreshOracleRmanDatabaseOperation")
public class RefreshOracleRmanDatabaseOperation extends AbstractOracleRmanDiscoveryOperation {

    public void run(RefreshOracleRmanDatabaseRequest request) throws OracleRmanDiscoveryServiceException {
        // Starts as null so the finally block can run even when a failure comes before the lock is
        // taken.
        LockResult lock = null;
        try {
            OracleRmanDatabase database = gr.reattach(request.getOracleRmanDatabase());
            // The item is reached through the database, so the database must be reattached first.
            OracleRmanDiscoveryItem di = gr.reattach(database.getDiscoveryItem());
            // Locking the item rather than the database keeps other work on the same item out
            // during the refresh.
            lock = lockExclusively(di, LockOwner.create(Lang.get("oracle.rman.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            oracleRmanDatabaseService.discover(new DiscoverOracleRmanDatabaseRequest(database), false);
        } catch (OracleRmanDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
