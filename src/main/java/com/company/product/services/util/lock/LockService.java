/*
 * Grants and releases locks on string keys built from the current tenant, a type name and an id.
 * Every grant is stored in two maps: by key, for conflict checks and status queries, and by uuid,
 * for release. Both maps change only inside code synchronized on this service. lock retries
 * tryLock with sleeps taken outside the monitor, and the collection variant builds on it with
 * all-or-nothing rollback. unlock removes the entry from both maps and then raises an unlock
 * event.
 */
package com.company.product.services.util.lock;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.util.lock.event.ObjectUnlockedEvent;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Locks of items and names, held in memory by this process. Each tenant has its own locks. An
 * exclusive lock excludes any other lock of the same thing; shared locks exclude only an
 * exclusive one. A lock bound to a thread does not block the requests of that same thread that
 * are bound too.
 */
@Service("lockServiceImpl")
public class LockService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Held locks by their key.
     */
    private final Map<String, List<LockMetadata>> locksByKey = new HashMap<>();
    /**
     * Held locks by their uuid.
     */
    private final Map<String, LockMetadata> locksByUuid = new HashMap<>();

    /**
     * Tries the request, and again after each delay while it is refused. A thread interrupted
     * while it waits gets the refused result.
     */
    public LockResult lock(LockRequest request) {
        // Uses the request's own stop listener; the collection variant may replace it.
        return lock(request, request.getStopListener());
    }

    private LockResult lock(LockRequest request, @N StopListener stopListener) {
        // The first try always happens, even with a retry count of zero or a listener that has
        // already stopped.
        LockResult result = tryLock(request);
        // With a retry count of 3 and a delay of 100 ms there are at most 4 tries over about 300
        // ms. The monitor is held only inside each tryLock, never while sleeping, so other threads
        // can release their locks in the meantime.
        for (int attempt = 0; result.notGranted() && attempt < request.getRetryCount(); attempt++) {
            if (stopListener != null && stopListener.isStopped()) {
                break;
            }
            try {
                Thread.sleep(request.getRetryDelay());
            } catch (InterruptedException e) {
                // The interrupt flag is set again so callers still see it, and the last refused
                // result is returned.
                Thread.currentThread().interrupt();
                break;
            }
            result = tryLock(request);
        }
        if (result.notGranted()) {
            // Only refusals are logged, naming the first lock that blocked the request.
            alerter.info("Lock of {} not granted to {} ({}), blocked by {}", result.getKey(), request.getOwner(), request.getLockReason(),
                    result.getFirstBlockingLockInfo());
        }
        return result;
    }

    /**
     * Locks all or nothing: when one request is refused, the locks granted before it are released
     * and the container holds the refused result.
     *
     * @param stopListener ends the waiting of a retried request, may be null
     */
    public LockContainer lock(Collection<LockRequest> requests, @N StopListener stopListener) {
        LockContainer container = new LockContainer();
        for (LockRequest request : requests) {
            // A non-null stopListener argument overrides every request's own listener; with null,
            // each request keeps its own.
            LockResult result = lock(request, stopListener != null ? stopListener : request.getStopListener());
            if (result.notGranted()) {
                // Requests are granted one at a time in collection order, so other threads may
                // take locks in between. On a refusal, the locks already in the container are
                // released before returning.
                unlock(container);
                // The returned container holds only the refused result. An empty request
                // collection instead yields an empty container.
                return new LockContainer().add(result);
            }
            container.add(result);
        }
        return container;
    }

    /**
     * Locks the item exclusively, in one try.
     */
    public LockResult lock(Object target, @N LockOwner owner, @N LockingConstants.LOCK_REASON lockReason) {
        return lock(LockRequest.exclusive(target, owner, lockReason));
    }

    /**
     * Locks the items of the type with the ids exclusively, all or nothing.
     */
    public LockContainer lock(HasTypeId type, List<Long> ids, @N LockOwner owner, @N LockingConstants.LOCK_REASON lockReason) {
        List<LockRequest> requests = new ArrayList<>();
        for (Long id : ids) {
            requests.add(LockRequest.exclusive(type, id, owner, lockReason));
        }
        return lock(requests, null);
    }

    public void unlock(@N List<LockResult> locks) {
        if (locks != null) {
            for (LockResult lock : locks) {
                unlock(lock);
            }
        }
    }

    public void unlock(@N LockResult lock) {
        // Refused results are skipped, so whole lists and containers that contain refusals can be
        // passed here.
        if (lock != null && lock.granted()) {
            unlock(lock.getUuid());
        }
    }

    public void unlock(@N LockContainer locks) {
        if (locks != null) {
            for (LockResult lock : locks.getLocks()) {
                unlock(lock);
            }
        }
    }

    /**
     * Releases the lock with the uuid; an unknown uuid is ignored.
     */
    public void unlock(@N String lockUuid) {
        if (lockUuid == null) {
            return;
        }
        LockMetadata removed;
        // Both maps change under one monitor, so they never disagree. The event is raised after
        // the monitor is left, so alerting does not hold up other lock calls.
        synchronized (this) {
            removed = locksByUuid.remove(lockUuid);
            if (removed != null) {
                List<LockMetadata> held = locksByKey.get(removed.getLockResult().getKey());
                if (held != null) {
                    held.remove(removed);
                    // An emptied list is dropped from the map, so a key with no holders has no
                    // entry at all.
                    if (held.isEmpty()) {
                        locksByKey.remove(removed.getLockResult().getKey());
                    }
                }
            }
        }
        if (removed != null) {
            // Raised only when a lock was actually removed; a second unlock of the same uuid
            // raises nothing.
            alerter.eventInfo(EventConstants.SOURCE.LOCK_SERVICE, new ObjectUnlockedEvent(removed, true));
        }
    }

    public boolean isLocked(Identifiable item) {
        return getLockedStatus(item).isLocked();
    }

    public boolean isLocked(HasTypeId type, Long id) {
        return getLockedStatus(type, id).isLocked();
    }

    public boolean isLockedExclusive(Identifiable item) {
        return getLockedStatus(item).isExclusive();
    }

    public LockedStatus getLockedStatus(Identifiable item) {
        return getLockedStatus(keyOf(item));
    }

    public LockedStatus getLockedStatus(HasTypeId type, Long id) {
        return getLockedStatus(keyOf(type, id));
    }

    /**
     * The first lock held on the item, null when it is not locked.
     */
    public LockResult getLockedResult(Identifiable item) {
        return getLockedResult(keyOf(item));
    }

    public LockResult getLockedResult(HasTypeId type, Long id) {
        return getLockedResult(keyOf(type, id));
    }

    // internals

    private synchronized LockResult tryLock(LockRequest request) {
        // The key is built from the type and id and prefixed with the calling thread's tenant, so
        // the same item locked from two tenants never conflicts.
        String key = keyOf(request.getType(), request.getId());
        Long threadId = Thread.currentThread().getId();
        List<LockMetadata> held = locksByKey.get(key);
        List<BlockingLockInfo> blocking = new ArrayList<>();
        if (held != null) {
            for (LockMetadata metadata : held) {
                LockResult other = metadata.getLockResult();
                // Another thread's lock never counts as the same thread, and neither does a lock
                // not bound to a thread, whose thread id is null.
                boolean sameThread = request.isBindToThread() && threadId.equals(other.getThreadId());
                // For example, an exclusive lock bound to thread 7 blocks a shared request from
                // thread 8. A bound shared request from thread 7 is granted, and both locks are
                // then held.
                if (!sameThread && (request.isExclusive() || other.isExclusive())) {
                    blocking.add(new BlockingLockInfo(other.getOwner(), other.getLockReason(), other.isExclusive()));
                }
            }
        }
        // Any blocking lock refuses the request and nothing is stored. The refused result carries
        // no uuid and lists every blocker.
        if (!blocking.isEmpty()) {
            return new LockResult(null, key, request.getType(), request.getId(), request.getIdentifier(), request.isExclusive(),
                    request.getOwner(), request.getLockReason(), false, null, blocking);
        }
        LockResult result = new LockResult(UUID.randomUUID().toString(), key, request.getType(), request.getId(), request.getIdentifier(),
                request.isExclusive(), request.getOwner(), request.getLockReason(), true,
                request.isBindToThread() ? threadId : null, null);
        LockMetadata metadata = new LockMetadata(result, DateTime.now());
        // Appended to the key's list, so the list stays in grant order.
        locksByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(metadata);
        locksByUuid.put(result.getUuid(), metadata);
        return result;
    }

    private synchronized LockedStatus getLockedStatus(String key) {
        boolean exclusive = false;
        boolean shared = false;
        Set<LockingConstants.LOCK_REASON> reasons = new LinkedHashSet<>();
        List<LockMetadata> held = locksByKey.get(key);
        if (held != null) {
            for (LockMetadata metadata : held) {
                LockResult lock = metadata.getLockResult();
                // With same-thread locks both flags can be true at once. A key with no holders
                // gives both flags false and no reasons.
                if (lock.isExclusive()) {
                    exclusive = true;
                } else {
                    shared = true;
                }
                if (lock.getLockReason() != null) {
                    // Each reason is kept once, in first-seen order, and null reasons are left
                    // out.
                    reasons.add(lock.getLockReason());
                }
            }
        }
        return new LockedStatus(exclusive, shared, reasons);
    }

    private synchronized LockResult getLockedResult(String key) {
        List<LockMetadata> held = locksByKey.get(key);
        // Lists only grow by appending, so the first element is the oldest lock still held.
        return held == null || held.isEmpty() ? null : held.get(0).getLockResult();
    }

    private static String tenantPrefix() {
        String tenant = MultitenancyInfoService.getTenantIdentifier();
        // With no tenant the prefix is just the separator, so a key looks like |Device:42 rather
        // than t1|Device:42 for tenant t1.
        return (tenant == null ? "" : tenant) + "|";
    }

    private static String keyOf(Identifiable item) {
        // The type is taken from the instance's type info, so locking an object matches locking
        // its type and id.
        return keyOf(InventoryTypeService.getTypeInfoFromInstance(item).getType(), item.getId());
    }

    private static String keyOf(HasTypeId type, Long id) {
        return tenantPrefix() + type.getTypeName() + ":" + id;
    }
}
