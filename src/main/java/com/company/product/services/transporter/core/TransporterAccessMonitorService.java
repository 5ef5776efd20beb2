/*
 * Keeps an in-memory map from transporter id to the last time a lock on it was released. The
 * master tenant's startup registers the unlock listener. The listener filters lock events and
 * writes the map, and getLastAccessTime reads it. The map is neither stored nor cleared, so after
 * a restart every transporter reads null until its next unlock.
 */
package com.company.product.services.transporter.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.event.ObjectUnlockedEvent;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Remembers when each transporter was last used: every released lock on a transporter counts as
 * an access, except the lock that powering the transporter off holds itself. The power manager
 * reads the time to leave recently used transporters running.
 */
@Service
public class TransporterAccessMonitorService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * A ConcurrentHashMap because event handlers write while other threads read; each id keeps
     * only its latest time, and entries are never removed.
     */
    private final Map<Long, DateTime> lastAccessTimes = new ConcurrentHashMap<>();

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);
        }
    }

    /**
     * @return the time the transporter's last lock was released, or null when none was seen since start
     */
    public DateTime getLastAccessTime(TransporterHost th) {
        // An unsaved host, with a null id, or a null host answers null, the same as a transporter
        // not yet seen.
        if (th == null || th.getId() == null) {
            return null;
        }
        return lastAccessTimes.get(th.getId());
    }

    @EventListener
    private void onObjectUnlocked(ObjectUnlockedEvent event) {
        // Catches Throwable so a malformed event, such as one with null lock metadata, is logged
        // and never reaches the event dispatcher.
        try {
            LockResult lockResult = event.getLockMetadata().getLockResult();
            if (lockResult.getType() != ResourceConstants.TYPE.TRANSPORTER || lockResult.getId() == null) {
                return;
            }
            // Skipping this reason keeps the power-off itself from counting as use, which would
            // otherwise make a transporter just switched off look recently used.
            if (lockResult.isOneOf(LockingConstants.LOCK_REASON.STOP_TRANSPORTER)) {
                return;
            }
            lastAccessTimes.put(lockResult.getId(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
