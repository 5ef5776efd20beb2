/*
 * Counts load units per load type in the very map its constructor receives, without copying it, so
 * updateLoadMap changes the caller's map and getLoadMap hands back that same map.
 */
package com.company.product.services.transporter.core.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Map;

/**
 * The load units a transporter carries (or is asked for), by load type.
 */
public class TransporterDetailedLoad {

    private final Map<TransporterHost.LOAD_TYPE, Integer> loadMap;

    public TransporterDetailedLoad(Map<TransporterHost.LOAD_TYPE, Integer> loadMap) {
        this.loadMap = loadMap;
    }

    public int getLoadFor(TransporterHost.LOAD_TYPE type) {
        Integer units = loadMap.get(type);
        // A type with no entry reads as zero units.
        return units == null ? 0 : units;
    }

    /**
     * Adds the given units to the ones already counted, type by type.
     */
    public TransporterDetailedLoad updateLoadMap(Map<TransporterHost.LOAD_TYPE, Integer> added) {
        // Sums each incoming count into the kept map and inserts types it lacks, so {A=2} plus
        // {A=3, B=1} becomes {A=5, B=1}. The kept map must accept changes.
        added.forEach((type, units) -> loadMap.merge(type, units, Integer::sum));
        return this;
    }

    public Map<TransporterHost.LOAD_TYPE, Integer> getLoadMap() {
        return loadMap;
    }

    @Override
    public String toString() {
        return String.valueOf(loadMap);
    }
}
