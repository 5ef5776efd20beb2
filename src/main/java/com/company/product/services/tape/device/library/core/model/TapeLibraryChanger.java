/*
 * Maps a library's changer as its own entity in the TapeLibraryChangers table, tied one-to-one to
 * its library. It is identified by a database id and compared like the container entities: by
 * unproxied class and id.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.Hibernate;

/**
 * The robot of a library that moves cartridges between slots and drives. One move at a time: a
 * move locks it exclusively.
 */
@Entity
@Table(name = "TapeLibraryChangers")
@Access(AccessType.FIELD)
public class TapeLibraryChanger implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not nullable: every changer row must name its library, set before the first flush.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeLibraryId", nullable = false)
    private TapeLibrary library;

    @Override
    public Long getId() {
        return id;
    }

    public TapeLibraryChanger setId(Long id) {
        this.id = id;
        return this;
    }

    public TapeLibrary getLibrary() {
        return library;
    }

    public TapeLibraryChanger setLibrary(TapeLibrary library) {
        this.library = library;
        return this;
    }

    @Override
    public String getName() {
        // Every changer has the same localized name, with no index or id in it.
        return Lang.get("services.tape.library.changer.name");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Hibernate.getClass unwraps a lazy proxy to its entity class, so a proxy and the loaded
        // changer with the same id compare equal; a null id never equals anything but the same
        // object.
        if (!(o instanceof TapeLibraryChanger) || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        return getId() != null && getId().equals(((TapeLibraryChanger) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        // Prints only the id, so it never touches the lazy library.
        return "TapeLibraryChanger{id=" + id + '}';
    }
}
