/*
 * A slot subtype stored in the shared slots table under NORMAL_SLOT_TYPE_VALUE; getType answers
 * from the class, without reading the discriminator column.
 */
package com.company.product.services.tape.device.library.core.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A normal slot of a library.
 */
@Entity
@DiscriminatorValue(TapeLibrarySlot.NORMAL_SLOT_TYPE_VALUE)
public class TapeLibraryNormalSlot extends TapeLibrarySlot {

    @Override
    public TYPE getType() {
        return TYPE.NORMAL_SLOT;
    }
}
