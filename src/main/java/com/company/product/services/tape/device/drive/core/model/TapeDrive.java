/*
 * Persists a standalone tape device that also acts as a Drive: it stores the one cartridge inside
 * it and a serial number. Its setters return the drive itself so that calls can be chained.
 */
package com.company.product.services.tape.device.drive.core.model;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * A standalone tape drive: the device is itself the drive that holds one cartridge.
 */
@Entity
@DiscriminatorValue(TapeDevice.TAPE_STANDALONE_DRIVE_TYPE_VALUE)
public class TapeDrive extends TapeDevice implements Drive {

    /**
     * The join column is nullable, so a drive with no cartridge keeps null here.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "InsertedCartridgeId", nullable = true)
    private TapeCartridge insertedCartridge;

    @Basic
    @Column(name = "SerialNumber")
    private String serialNumber;

    @Override
    public TapeCartridge getInsertedCartridge() {
        return insertedCartridge;
    }

    @Override
    public TapeDrive setInsertedCartridge(TapeCartridge insertedCartridge) {
        this.insertedCartridge = insertedCartridge;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public TapeDrive setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    @Override
    public String toShortString() {
        // Reuses the parent's text and swaps its first ten characters for the class name: if the
        // parent returned TapeDevice[id=7], this returns TapeDrive[id=7]. The parent's text must
        // be at least ten characters long, or substring throws.
        return "TapeDrive" + super.toShortString().substring("TapeDevice".length());
    }
}
