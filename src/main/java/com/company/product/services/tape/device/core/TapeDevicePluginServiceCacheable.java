/*
 * Caches one plugin service object per tenant, device id and choice of current or desired values,
 * building it through a subclass hook only on a miss or when the caller forces a rebuild.
 */
package com.company.product.services.tape.device.core;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.tape.core.TapeServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the plugin service of each tape device (per tenant, and apart for the device's current
 * and desired configuration), so the plugin is asked for it once. A new service replaces the
 * kept one when the caller asks for it (after an edit, or when the device is attached again).
 */
public abstract class TapeDevicePluginServiceCacheable {

    private final Map<String, Object> services = new ConcurrentHashMap<>();

    /**
     * The plugin service built from the device's current values.
     */
    protected abstract Object getSpecificService(Long id) throws TapeServiceException;

    /**
     * The plugin service built from the device's desired (edited) values.
     */
    protected abstract Object getDesiredValueSpecificService(Long id) throws TapeServiceException;

    protected Object getService(Long id, boolean useDesiredValues, boolean isNew) throws TapeServiceException {
        // Example: tenant t1, device 5 and desired values give the key t1:5:true, so the
        // current-value service under t1:5:false is kept apart from it.
        String key = MultitenancyInfoService.getTenantIdentifier() + ":" + id + ":" + useDesiredValues;
        // isNew skips the lookup; the rebuilt service then overwrites the kept entry.
        if (!isNew) {
            Object service = services.get(key);
            if (service != null) {
                return service;
            }
        }
        Object service = useDesiredValues ? getDesiredValueSpecificService(id) : getSpecificService(id);
        // ConcurrentHashMap refuses null values, so a hook that returns null fails here with
        // NullPointerException.
        services.put(key, service);
        return service;
    }
}
