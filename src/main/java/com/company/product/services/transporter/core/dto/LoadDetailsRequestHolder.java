/*
 * Collects the units a request asks for, one number per load type, in an EnumMap. setLoadFor
 * replaces the units of a type. convertToLoadDetailsMap restates every entry as held by one job
 * id.
 */
package com.company.product.services.transporter.core.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The load units a request asks of one transporter, by load type.
 */
public class LoadDetailsRequestHolder {

    /**
     * An EnumMap iterates in the enum's declaration order and rejects null keys.
     */
    private final Map<TransporterHost.LOAD_TYPE, Integer> loadMap = new EnumMap<>(TransporterHost.LOAD_TYPE.class);

    public LoadDetailsRequestHolder() {
    }

    public LoadDetailsRequestHolder(Map<TransporterHost.LOAD_TYPE, Integer> loadMap) {
        // Copies the entries, so later changes to the given map don't show here; a null map or a
        // null key throws NullPointerException.
        this.loadMap.putAll(loadMap);
    }

    public Map<TransporterHost.LOAD_TYPE, Integer> getLoadMap() {
        // Returns the live map, not a copy: changes through it change this holder.
        return loadMap;
    }

    public LoadDetailsRequestHolder setLoadFor(TransporterHost.LOAD_TYPE type, int units) {
        loadMap.put(type, units);
        return this;
    }

    /**
     * The same units, held by the given job.
     */
    public Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> convertToLoadDetailsMap(@N Long jobId) {
        Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> result = new EnumMap<>(TransporterHost.LOAD_TYPE.class);
        loadMap.forEach((type, units) -> {
            Map<Long, Integer> byJob = new HashMap<>();
            // Each type gets its own single-entry map keyed by the job id, which may be null since
            // HashMap accepts a null key; for example {T=2} with job 7 becomes {T={7=2}}.
            byJob.put(jobId, units);
            result.put(type, byJob);
        });
        return result;
    }

    @Override
    public String toString() {
        // An empty holder prints "{}".
        return String.valueOf(loadMap);
    }
}
