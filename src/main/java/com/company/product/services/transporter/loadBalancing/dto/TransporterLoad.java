/*
 * Snapshot of one transporter's load: a LoadDetailsHolder of units by type and job plus the ids of
 * the jobs and actions holding them; the copy constructor lets callers change a copy without
 * touching the original.
 */
package com.company.product.services.transporter.loadBalancing.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.HashSet;
import java.util.Set;

/**
 * The load a transporter carries now, and the jobs and actions that hold it.
 */
public class TransporterLoad {

    private final LoadDetailsHolder loadHolder;
    private final Set<Long> jobIds;
    private final Set<Long> actionIds;

    public TransporterLoad() {
        this.loadHolder = new LoadDetailsHolder();
        this.jobIds = new HashSet<>();
        this.actionIds = new HashSet<>();
    }

    public TransporterLoad(TransporterLoad other) {
        // Copies the inner load maps and both id sets, so the new instance shares no mutable state
        // with the one copied.
        this.loadHolder = new LoadDetailsHolder(other.loadHolder.getLoadMap());
        this.jobIds = new HashSet<>(other.jobIds);
        this.actionIds = new HashSet<>(other.actionIds);
    }

    public LoadDetailsHolder getLoadHolder() {
        return loadHolder;
    }

    public Set<Long> getJobIds() {
        return jobIds;
    }

    public Set<Long> getActionIds() {
        return actionIds;
    }

    public int getLoadFor(TransporterHost.LOAD_TYPE type) {
        return loadHolder.getLoadFor(type);
    }

    /**
     * All units of every type.
     */
    public int getTotalLoad() {
        // Sums the per-type totals; e.g. 2 units of one type and 3 of another give 5.
        return loadHolder.convertToNonJobIdLoadMap().values().stream().mapToInt(Integer::intValue).sum();
    }

    @Override
    public String toString() {
        return "TransporterLoad{load=" + loadHolder + ", jobs=" + jobIds + ", actions=" + actionIds + '}';
    }
}
