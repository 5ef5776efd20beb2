/*
 * Maps a storage location in the TapeLocations table, cached in Hibernate's second-level cache
 * with read-write concurrency. Lombok generates its getters and its setters, which return the
 * instance for chaining.
 */
package com.company.product.services.tape.location.core.model;

import com.company.product.services.core.model.Identifiable;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A named place where cartridges are kept: next to a device while online, or a shelf or vault
 * once they are taken out.
 */
@Entity
@Table(name = "TapeLocations")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TapeLocation implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not nullable, so a location must get a name before it is first flushed.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description")
    private String description;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Equality rests on the id alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof alone, so a Hibernate proxy subclass of TapeLocation passes this check
        // too.
        if (!(o instanceof TapeLocation)) return false;
        // The other side is read through getId(), which a lazy proxy answers, while its fields
        // stay empty; a null id is equal only to the same object.
        return id != null && id.equals(((TapeLocation) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash follows the id, so it changes when the insert assigns one.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Prints only id and name.
        return "TapeLocation{id=" + id + ", name='" + name + "'}";
    }
}
