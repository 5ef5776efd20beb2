/*
 * Maps the library as a TapeDevice subtype, told apart in the device hierarchy by
 * TapeDevice.TAPE_LIBRARY_TYPE_VALUE. Its drive and slot lists are the lazy inverse side of each
 * container's library column.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.device.core.model.TapeDevice;

import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

/**
 * A tape library: a changer that moves cartridges between its slots and drives. Its drives and
 * slots are kept twice while an edit is pending: the current ones and the desired ones.
 */
@Entity
@DiscriminatorValue(TapeDevice.TAPE_LIBRARY_TYPE_VALUE)
public class TapeLibrary extends TapeDevice {

    /**
     * Both lists hold current and desired containers together; callers tell them apart by
     * getDesired().
     */
    @OneToMany(mappedBy = "library", fetch = FetchType.LAZY)
    private List<TapeLibraryDrive> drives;

    @OneToMany(mappedBy = "library", fetch = FetchType.LAZY)
    private List<TapeLibrarySlot> slots;

    public List<TapeLibraryDrive> getDrives() {
        return drives;
    }

    public TapeLibrary setDrives(List<TapeLibraryDrive> drives) {
        this.drives = drives;
        return this;
    }

    public List<TapeLibrarySlot> getSlots() {
        return slots;
    }

    public TapeLibrary setSlots(List<TapeLibrarySlot> slots) {
        this.slots = slots;
        return this;
    }

    @Override
    public String toShortString() {
        // Cuts the first "TapeDevice".length() characters of the parent's text and puts the type
        // name in their place, so for a parent text of "TapeDevice{id=3}" the result is
        // "TapeLibrary{id=3}".
        return "TapeLibrary" + super.toShortString().substring("TapeDevice".length());
    }
}
