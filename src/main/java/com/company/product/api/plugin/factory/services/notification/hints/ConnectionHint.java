/*
 * Immutable hint carrying a single flag that is set once in the constructor.
 */
package com.company.product.api.plugin.factory.services.notification.hints;

/**
 * Tells whether a failed connection ran between two transporters.
 */
public final class ConnectionHint implements Hint {

    /**
     * True when both ends of the failed connection were transporters, false otherwise.
     */
    private final boolean transporterToTransporterConnection;

    public ConnectionHint(boolean transporterToTransporterConnection) {
        this.transporterToTransporterConnection = transporterToTransporterConnection;
    }

    public boolean isTransporterToTransporterConnection() {
        return transporterToTransporterConnection;
    }

    @Override
    public String toString() {
        // Prints only the flag, as in ConnectionHint{true}.
        return "ConnectionHint{" + transporterToTransporterConnection + '}';
    }
}
