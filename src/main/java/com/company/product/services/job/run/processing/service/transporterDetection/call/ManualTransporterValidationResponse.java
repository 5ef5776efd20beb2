/*
 * Holds three yes/no results of checking a transporter chosen by hand. All three are set once in
 * the constructor and only read afterwards, so an instance never changes once built.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

/**
 * Whether a transporter set by hand can be used: whether it answered at all, whether it reaches the
 * host, and whether it reaches the transporter on the other end.
 */
public class ManualTransporterValidationResponse {

    private final boolean fromTransporterAvailable;
    private final boolean hostAccessAvailable;
    private final boolean toTransporterAccessAvailable;

    /**
     * The arguments follow the field order: the transporter itself, then host access, then access
     * to the other transporter. Swapping two of these booleans still compiles, so callers must
     * keep this order.
     */
    public ManualTransporterValidationResponse(boolean fromTransporterAvailable, boolean hostAccessAvailable,
                                               boolean toTransporterAccessAvailable) {
        this.fromTransporterAvailable = fromTransporterAvailable;
        this.hostAccessAvailable = hostAccessAvailable;
        this.toTransporterAccessAvailable = toTransporterAccessAvailable;
    }

    public boolean isFromTransporterAvailable() {
        return fromTransporterAvailable;
    }

    public boolean isHostAccessAvailable() {
        return hostAccessAvailable;
    }

    public boolean isToTransporterAccessAvailable() {
        return toTransporterAccessAvailable;
    }

    @Override
    public String toString() {
        // Prints all three flags by name, for example "...{fromTransporterAvailable=true,
        // hostAccessAvailable=false, toTransporterAccessAvailable=true}".
        return "ManualTransporterValidationResponse{fromTransporterAvailable=" + fromTransporterAvailable
                + ", hostAccessAvailable=" + hostAccessAvailable
                + ", toTransporterAccessAvailable=" + toTransporterAccessAvailable + "}";
    }
}
