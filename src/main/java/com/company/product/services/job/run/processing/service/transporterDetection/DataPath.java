/*
 * A value type pairing two transporter hosts with a float cost, ordered by cost alone through
 * compareTo, so sorting a list of paths puts the cheapest first. Neither host is checked for null.
 */
package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A way to move data from a source transporter to a target transporter, with its cost: the sum
 * of the fitness values along the way. Paths order by cost, the cheapest first.
 */
public class DataPath implements Comparable<DataPath> {

    private final TransporterHost source;
    private final TransporterHost target;
    /**
     * Paths with equal cost compare as 0 even when their hosts differ.
     */
    private final float cost;

    public DataPath(TransporterHost source, TransporterHost target, float cost) {
        this.source = source;
        this.target = target;
        this.cost = cost;
    }

    public TransporterHost getSource() {
        return source;
    }

    public TransporterHost getTarget() {
        return target;
    }

    public float getCost() {
        return cost;
    }

    @Override
    public int compareTo(DataPath other) {
        // Float.compare gives a total order: 1.5 against 2.0 returns a negative value, and NaN
        // sorts after every number. equals is not overridden, so compareTo is not consistent with
        // equals, and a TreeSet would keep only one of two paths with the same cost.
        return Float.compare(cost, other.cost);
    }

    @Override
    public String toString() {
        // A missing host prints as null, e.g. "null -> hostB (2.5)".
        return (source == null ? null : source.getName()) + " -> " + (target == null ? null : target.getName()) + " (" + cost + ")";
    }
}
