/*
 * Keeps objects in memory under tenant, category and key, and expires those not read within their
 * timeout. Every method builds its Key from the calling thread's tenant, so these methods only
 * ever reach the current tenant's data. A single daemon thread, started by start and stopped by
 * stop, runs removeExpired every 15 seconds, so data can outlive its timeout by up to that much.
 * Request threads and the sweeper share one concurrent map; only getAndProlong and a callback's
 * shouldProlong move an entry's last access time.
 */
package com.company.product.services.util.ephemeral;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Data kept in memory for a while, by category and key, for each tenant apart. Data that was not
 * read for its timeout (in minutes) expires: it is removed and its callback told, unless the
 * callback asks to keep it. Reading it with {@link #getAndProlong} restarts its timeout.
 */
@Service("ephemeralDataServiceImpl")
public class EphemeralDataService implements TenantLifecycleAware {

    private static final long SWEEP_SECONDS = 15;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private final Map<Key, Entry> entries = new ConcurrentHashMap<>();
    private ScheduledExecutorService sweeper;

    @PostConstruct
    public void start() {
        // The thread is a daemon, so the sweeper never keeps the JVM from exiting.
        sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "EphemeralDataService");
            thread.setDaemon(true);
            return thread;
        });
        // The first sweep runs after 15 seconds and each later one 15 seconds after the previous
        // sweep ends; a sweep that threw would cancel all later runs, which is why callback
        // failures are caught below.
        sweeper.scheduleWithFixedDelay(this::removeExpired, SWEEP_SECONDS, SWEEP_SECONDS, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stop() {
        if (sweeper != null) {
            sweeper.shutdownNow();
        }
    }

    /**
     * Stores the data, replacing what was stored under the key.
     *
     * @param timeoutMinutes how long the data is kept without being read
     */
    public void store(String category, String key, Object data, int timeoutMinutes, @N EphemeralCallback callback) {
        // A caller outside a user's account gets null from the failing lookup, and such data is
        // matched by getAllForUser(category, null).
        Long userId = null;
        try {
            userId = BasicAccountInfo.create().getUserId();
        } catch (Throwable t) {
            // stored outside of a user's account
        }
        // The long multiplier keeps the millisecond count from overflowing: 30 minutes gives
        // 1,800,000 ms. A timeout of zero expires at the first sweep after the clock moves.
        // Replacing an entry does not tell the old entry's callback.
        entries.put(new Key(tenant(), category, key), new Entry(data, timeoutMinutes * 60_000L, callback, userId));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String category, String key) {
        Entry entry = entries.get(new Key(tenant(), category, key));
        return entry == null ? null : (T) entry.data;
    }

    /**
     * Reads the data and restarts its timeout.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAndProlong(String category, String key) {
        Entry entry = entries.get(new Key(tenant(), category, key));
        if (entry == null) {
            return null;
        }
        entry.touch();
        return (T) entry.data;
    }

    /**
     * All the data of the category, taken as the type the caller names.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getAll(String category) {
        // The cast is unchecked, so a wrong type only shows as a ClassCastException where the
        // caller uses an element.
        return (List<T>) collect(category, null, false);
    }

    /**
     * The data of the category stored by the user.
     */
    public List<Object> getAllForUser(String category, @N Long userId) {
        // A null userId selects the data stored outside any user's account.
        return collect(category, userId, true);
    }

    /**
     * Takes the data out: it is removed without telling its callback. Null when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T> T reclaim(String category, String key) {
        // Once the entry is out of the map, the sweeper's conditional remove fails for it, so its
        // onAfterRemove is not called.
        Entry entry = entries.remove(new Key(tenant(), category, key));
        return entry == null ? null : (T) entry.data;
    }

    /**
     * Removes all the data of the category, telling each callback.
     */
    public void removeAll(String category) {
        String tid = tenant();
        for (Iterator<Map.Entry<Key, Entry>> it = entries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Key, Entry> e = it.next();
            if (Objects.equals(e.getKey().tid, tid) && e.getKey().category.equals(category)) {
                // Removing through the iterator is allowed on the concurrent map and never throws
                // ConcurrentModificationException; each callback runs after its entry is gone.
                it.remove();
                notifyRemoved(e.getValue());
            }
        }
    }

    private List<Object> collect(String category, Long userId, boolean byUser) {
        String tid = tenant();
        List<Object> result = new ArrayList<>();
        for (Map.Entry<Key, Entry> e : entries.entrySet()) {
            // With byUser false the user test is skipped, so getAll ignores who stored the data.
            if (Objects.equals(e.getKey().tid, tid) && e.getKey().category.equals(category)
                    && (!byUser || Objects.equals(userId, e.getValue().userId))) {
                result.add(e.getValue().data);
            }
        }
        return result;
    }

    void removeExpired() {
        long now = System.currentTimeMillis();
        for (Map.Entry<Key, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            if (!entry.isExpired(now)) {
                continue;
            }
            boolean prolong = false;
            try {
                // A callback that throws counts as not prolonging, so its data is still removed
                // and its onAfterRemove still called.
                prolong = entry.callback != null && entry.callback.shouldProlong(entry.data);
            } catch (Throwable t) {
                alerter.error(t);
            }
            if (prolong) {
                entry.touch();
            } else if (entries.remove(e.getKey(), entry)) {
                notifyRemoved(entry);
            }
        }
    }

    private void notifyRemoved(Entry entry) {
        if (entry.callback == null) {
            return;
        }
        try {
            entry.callback.onAfterRemove(entry.data);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private static String tenant() {
        return MultitenancyInfoService.getTenantIdentifier();
    }

    private static final class Key {
        private final String tid;
        private final String category;
        private final String key;

        private Key(String tid, String category, String key) {
            this.tid = tid;
            this.category = category;
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key that = (Key) o;
            return Objects.equals(tid, that.tid) && Objects.equals(category, that.category) && Objects.equals(key, that.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(tid, category, key);
        }
    }

    private static final class Entry {
        private final Object data;
        private final long timeoutMillis;
        private final EphemeralCallback callback;
        private final Long userId;
        /**
         * Volatile because request threads write it in touch while the sweeper thread reads it in
         * isExpired.
         */
        private volatile long lastAccess = System.currentTimeMillis();

        private Entry(Object data, long timeoutMillis, EphemeralCallback callback, Long userId) {
            this.data = data;
            this.timeoutMillis = timeoutMillis;
            this.callback = callback;
            this.userId = userId;
        }

        private void touch() {
            lastAccess = System.currentTimeMillis();
        }

        private boolean isExpired(long now) {
            // The comparison is strictly greater: with a 60,000 ms timeout, an entry read at 0 is
            // still live at 60,000 and expired at 60,001.
            return now - lastAccess > timeoutMillis;
        }
    }
}
