/*
 * Maps all slots into one TapeLibrarySlots table, where the integer Type column picks the subclass
 * Hibernate builds for each row. The column is also mapped read-only onto the type field. The
 * subclasses override getType with a constant, so the type is known even for an instance that is
 * not yet saved.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.i18n.Lang;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A storage slot of a library: a normal slot, or a mail slot through which cartridges enter and
 * leave the library. Slot indexes count from 1 within each type.
 */
@Entity
@Table(name = "TapeLibrarySlots")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "Type", discriminatorType = DiscriminatorType.INTEGER)
public abstract class TapeLibrarySlot extends AbstractTapeLibraryCartridgeContainer {

    /**
     * Discriminator values, the ordinals of TYPE.
     */
    public static final String NORMAL_SLOT_TYPE_VALUE = "0";
    public static final String MAIL_SLOT_TYPE_VALUE = "1";

    public enum TYPE {
        NORMAL_SLOT,
        MAIL_SLOT
    }

    /**
     * Written by Hibernate from the discriminator; read only.
     */
    @Column(name = "Type", nullable = false, insertable = false, updatable = false)
    private TYPE type;

    /**
     * Reads the field as Hibernate loaded it; a new, unsaved instance has null here, which is why
     * both subclasses override this.
     */
    public TYPE getType() {
        return type;
    }

    @Override
    public String getName() {
        // Only MAIL_SLOT takes the mail-slot label; any other type, null included, gets the
        // normal-slot label, with the index as the argument.
        return Lang.get(getType() == TYPE.MAIL_SLOT ? "services.tape.library.mail.slot.name" : "services.tape.library.slot.name", getIndex());
    }

    @Override
    public String toString() {
        // Starts with the concrete class name, for example TapeLibraryMailSlot{id=4, index=1,
        // desired=false}.
        return getClass().getSimpleName() + "{id=" + getId() + ", index=" + getIndex() + ", desired=" + getDesired() + '}';
    }
}
