/*
 * Immutable hint carrying three uuids set once in the constructor; none is checked, so any of them
 * may be null.
 */
package com.company.product.api.plugin.factory.services.notification.hints;

/**
 * Names the tape library or drive and the cartridge that a notification is about.
 */
public final class TapeHint implements Hint {

    private final String libraryUuid;
    private final String driveUuid;
    private final String cartridgeUuid;

    public TapeHint(String libraryUuid, String driveUuid, String cartridgeUuid) {
        this.libraryUuid = libraryUuid;
        this.driveUuid = driveUuid;
        this.cartridgeUuid = cartridgeUuid;
    }

    public String getLibraryUuid() {
        return libraryUuid;
    }

    public String getDriveUuid() {
        return driveUuid;
    }

    public String getCartridgeUuid() {
        return cartridgeUuid;
    }

    @Override
    public String toString() {
        // Prints the three uuids in constructor order, library, drive and cartridge, as
        // TapeHint{a, b, c}.
        return "TapeHint{" + libraryUuid + ", " + driveUuid + ", " + cartridgeUuid + '}';
    }
}
