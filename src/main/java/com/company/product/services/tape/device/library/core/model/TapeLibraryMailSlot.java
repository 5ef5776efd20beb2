/*
 * A slot subtype stored in the shared slots table under MAIL_SLOT_TYPE_VALUE; getType answers from
 * the class, without reading the discriminator column.
 */
package com.company.product.services.tape.device.library.core.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A mail slot of a library.
 */
@Entity
@DiscriminatorValue(TapeLibrarySlot.MAIL_SLOT_TYPE_VALUE)
public class TapeLibraryMailSlot extends TapeLibrarySlot {

    @Override
    public TYPE getType() {
        return TYPE.MAIL_SLOT;
    }
}
