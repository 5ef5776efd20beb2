/*
 * Caches, per tenant, the values of the setting names a subclass lists in getMonitoredSettings,
 * reading them all in one SettingsService call on first use. After injection the instance
 * registers itself with the EventService. From then on, a change to a listed setting drops the
 * current tenant's cached map, and the next read loads it again. A failed load is reported to the
 * alerter and yields an uncached empty map.
 */
package com.company.product.services.settings.util;

import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Keeps the values of a few system settings, read once for each tenant and read again when one
 * of them changes.
 */
public abstract class AbstractSettingResolver {

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected EventService eventService;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    /**
     * The values by tenant.
     */
    private final Map<String, Map<String, Object>> valuesByTenant = new ConcurrentHashMap<>();

    /**
     * The settings this resolver keeps.
     */
    protected abstract Set<String> getMonitoredSettings();

    @PostConstruct
    private void initSettingResolver() {
        // Runs after the fields are injected, so eventService is already set; it registers this
        // instance's private onSettingChanged listener.
        eventService.addListenersForInstance(this);
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (getMonitoredSettings().contains(event.getName())) {
            // Drops only the entry of the tenant the event is delivered in; other tenants keep
            // their cached values until a change event reaches them.
            valuesByTenant.remove(tenant());
        }
    }

    /**
     * The value of one of the kept settings, null when it has none.
     */
    protected Object getSettingValue(String key) {
        return getRawSettings().get(key);
    }

    /**
     * Whether any of the given kept settings has a value.
     */
    protected Boolean hasNonNullValue(Set<String> keys) {
        Map<String, Object> values = getRawSettings();
        // Stops at the first key with a value; an empty key set, or the empty map from a failed
        // load, gives false.
        for (String key : keys) {
            if (values.get(key) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The values of the kept settings of the current tenant.
     */
    protected Map<String, Object> getRawSettings() {
        String tid = tenant();
        Map<String, Object> values = valuesByTenant.get(tid);
        if (values == null) {
            values = load();
            if (values == null) {
                // not kept, so the next call reads them again
                return Collections.emptyMap();
            }
            valuesByTenant.put(tid, values);
        }
        return values;
    }

    private Map<String, Object> load() {
        // Copies the set into a list to fix an order, because getValues answers by position: keys
        // [a, b] with result [x, null] give {a=x, b=null}.
        List<String> keys = new ArrayList<>(getMonitoredSettings());
        Map<String, Object> values = new HashMap<>();
        try {
            List<String> loaded = settingsService.getValues(keys);
            for (int i = 0; i < keys.size(); i++) {
                values.put(keys.get(i), loaded.get(i));
            }
        } catch (SettingServiceException e) {
            alerter.error(e);
            // Null tells getRawSettings not to cache anything, so the next call tries the load
            // again.
            return null;
        }
        return Collections.unmodifiableMap(values);
    }

    private static String tenant() {
        String tid = MultitenancyInfoService.getTenantIdentifier();
        // ConcurrentHashMap rejects null keys, so calls without a tenant identifier share one
        // substitute key instead.
        return tid == null ? "" : tid;
    }
}
