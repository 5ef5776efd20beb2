/*
 * Maps the columns shared by drive and slot entities as a mapped superclass, so each subclass gets
 * them in its own table. Setters return this for chaining, but typed as this abstract class, so a
 * subclass's own setters must be called before these in a chain. The id is null until the database
 * assigns it on insert, and equals and hashCode both rest on it.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;

import org.hibernate.Hibernate;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The columns that library drives and slots share: their library, their index in it, the
 * cartridge inserted now (this side owns that link) and the desired flag.
 */
@MappedSuperclass
public abstract class AbstractTapeLibraryCartridgeContainer implements TapeLibraryCartridgeContainer {

    /**
     * Assigned by the database identity column on insert; null before that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Owning side of TapeLibrary's drives and slots lists: only this column links a container to
     * its library, so adding to those lists alone writes nothing.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeLibraryId", nullable = true)
    private TapeLibrary library;

    /**
     * Not nullable, so a container must get an index before it is first flushed.
     */
    @Basic
    @Column(name = "IndexNumber", nullable = false)
    private Integer index;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "InsertedCartridgeId", nullable = true)
    private TapeCartridge insertedCartridge;

    /**
     * New instances start false; the setter can still store null, which the column allows.
     */
    @Basic
    @Column(name = "Desired")
    private Boolean desired = false;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public AbstractTapeLibraryCartridgeContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public TapeLibrary getLibrary() {
        return library;
    }

    public AbstractTapeLibraryCartridgeContainer setLibrary(TapeLibrary library) {
        this.library = library;
        return this;
    }

    @Override
    public Integer getIndex() {
        return index;
    }

    public AbstractTapeLibraryCartridgeContainer setIndex(Integer index) {
        this.index = index;
        return this;
    }

    @Override
    public TapeCartridge getInsertedCartridge() {
        return insertedCartridge;
    }

    @Override
    public AbstractTapeLibraryCartridgeContainer setInsertedCartridge(TapeCartridge insertedCartridge) {
        this.insertedCartridge = insertedCartridge;
        return this;
    }

    @Override
    public Boolean getDesired() {
        return desired;
    }

    public AbstractTapeLibraryCartridgeContainer setDesired(Boolean desired) {
        this.desired = desired;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AbstractTapeLibraryCartridgeContainer setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public AbstractTapeLibraryCartridgeContainer setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Identity rests on the entity class and the id, so a drive and a slot with the same id
     * differ; a lazy proxy equals the entity it stands for.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractTapeLibraryCartridgeContainer) || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        // The id is read through getId() on both sides because an uninitialised lazy proxy has
        // empty fields and answers the id only through its accessor; a null id makes two distinct
        // objects unequal, so unsaved entities never merge.
        return getId() != null && getId().equals(((AbstractTapeLibraryCartridgeContainer) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash follows the id, so it changes when the insert assigns one; every unsaved
        // instance hashes as Objects.hashCode(null), which is 0.
        return Objects.hashCode(getId());
    }
}
