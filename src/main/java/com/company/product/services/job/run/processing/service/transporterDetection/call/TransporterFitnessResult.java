/*
 * Pairs a transporter with its score and the address checked for it, and never changes after
 * construction. Sorting a list of these in natural order, as detection does for its best-first
 * lists, puts the lowest score first.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter that reaches a host or another transporter, with how well (the fitness value; the
 * lower, the better) and the address it reached. Results order by fitness value, the best first.
 */
public class TransporterFitnessResult implements Comparable<TransporterFitnessResult> {

    private final TransporterHost transporterHost;
    private final Float fitnessValue;
    private final String ipChecked;

    public TransporterFitnessResult(TransporterHost transporterHost, Float fitnessValue, String ipChecked) {
        this.transporterHost = transporterHost;
        this.fitnessValue = fitnessValue;
        this.ipChecked = ipChecked;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    /**
     * A missing fitness counts as 0.
     */
    public Float getFitnessValue() {
        // Only the getter substitutes 0; the field and toString keep the null.
        return fitnessValue == null ? 0f : fitnessValue;
    }

    public String getIpChecked() {
        return ipChecked;
    }

    @Override
    public int compareTo(TransporterFitnessResult other) {
        // Compares through the getter, so a null fitness sorts as 0. For example, values 2.5, null
        // and 1.0 sort as null, 1.0, 2.5. Float.compare also places NaN after every number.
        return Float.compare(getFitnessValue(), other.getFitnessValue());
    }

    @Override
    public String toString() {
        return (transporterHost == null ? null : transporterHost.getName()) + "/" + ipChecked + "=" + fitnessValue;
    }
}
