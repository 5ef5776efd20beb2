/*
 * Two-level map of load units: an EnumMap by load type, then a HashMap by job id whose null key
 * holds units without a job. setLoadFor keeps it sparse, and the read methods sum over jobs.
 */
package com.company.product.services.transporter.loadBalancing.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Load units by load type, and within a type by the job that holds them (a null job for work that
 * is not a job's).
 */
public class LoadDetailsHolder {

    /**
     * getLoadMap hands out this live map, so changes made through it bypass setLoadFor's zero
     * cleanup.
     */
    private final Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> loadMap;

    public LoadDetailsHolder() {
        this.loadMap = new EnumMap<>(TransporterHost.LOAD_TYPE.class);
    }

    public LoadDetailsHolder(Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> loadMap) {
        this();
        // Copies each inner map, so setLoadFor on the copy leaves the source untouched; EnumMap
        // rejects null keys, so the source's types must be non-null.
        loadMap.forEach((type, byJob) -> this.loadMap.put(type, new HashMap<>(byJob)));
    }

    public Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> getLoadMap() {
        return loadMap;
    }

    /**
     * All units of the type, whatever job holds them.
     */
    public int getLoadFor(TransporterHost.LOAD_TYPE type) {
        Map<Long, Integer> byJob = loadMap.get(type);
        // Example: {job 7: 2, null: 3} gives 5; a type with no entry gives 0.
        return byJob == null ? 0 : byJob.values().stream().mapToInt(Integer::intValue).sum();
    }

    public int getLoadForJob(TransporterHost.LOAD_TYPE type, @N Long jobId) {
        Map<Long, Integer> byJob = loadMap.get(type);
        // A null jobId looks up the no-job entry, which HashMap allows as a key.
        Integer units = byJob == null ? null : byJob.get(jobId);
        return units == null ? 0 : units;
    }

    /**
     * Sets the units the job holds of the type; zero removes the entry.
     */
    public LoadDetailsHolder setLoadFor(TransporterHost.LOAD_TYPE type, @N Long jobId, int units) {
        // The inner map is created even for a zero and removed again below when it ends up empty,
        // so no empty type stays behind.
        Map<Long, Integer> byJob = loadMap.computeIfAbsent(type, key -> new HashMap<>());
        if (units == 0) {
            byJob.remove(jobId);
            if (byJob.isEmpty()) {
                loadMap.remove(type);
            }
        } else {
            byJob.put(jobId, units);
        }
        return this;
    }

    public boolean hasLoadFor(TransporterHost.LOAD_TYPE type) {
        return getLoadFor(type) > 0;
    }

    /**
     * Whether any units of another type than the given one are held.
     */
    public boolean hasLoadsOtherThan(TransporterHost.LOAD_TYPE type) {
        return loadMap.keySet().stream().anyMatch(other -> other != type && getLoadFor(other) > 0);
    }

    /**
     * The units by type, summed over the jobs.
     */
    public Map<TransporterHost.LOAD_TYPE, Integer> convertToNonJobIdLoadMap() {
        // A new EnumMap, so changing it does not affect this holder; a type appears only if it has
        // job entries.
        Map<TransporterHost.LOAD_TYPE, Integer> result = new EnumMap<>(TransporterHost.LOAD_TYPE.class);
        for (TransporterHost.LOAD_TYPE type : loadMap.keySet()) {
            result.put(type, getLoadFor(type));
        }
        return result;
    }

    @Override
    public String toString() {
        return String.valueOf(loadMap);
    }
}
