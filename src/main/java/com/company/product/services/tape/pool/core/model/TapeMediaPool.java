/*
 * JPA entity for a tape media pool, mapped to the TapeMediaPools table with field access and a
 * read-write second-level cache. It implements TargetTapeBackupStorage with fixed answers: no
 * parent, NORMAL condition, OK state and a null location name, and it refuses condition changes.
 * Setters return this so calls can be chained. Equality and hashing rest on the database id alone.
 */
package com.company.product.services.tape.pool.core.model;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.location.core.model.TapeLocation;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "TapeMediaPools")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TapeMediaPool implements TargetTapeBackupStorage {
    /**
     * Matches the name of the defaultOfflineLocation field below, so the association can be
     * referred to by attribute name.
     */
    public static final String LOCATION_FIELD = "defaultOfflineLocation";

    /**
     * The database identity column generates the value, so a new pool keeps a null id until it is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    @Basic
    @Column(name = "AutoAddFreeTapes", nullable = false)
    private Boolean autoAddFreeTapes;

    /**
     * The location is loaded together with the pool, and the nullable join column lets a pool have
     * no default offline location.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TapeLocationId", nullable = true)
    private TapeLocation defaultOfflineLocation;

    /**
     * The custom Hibernate type named here converts the Joda DateTime to and from the column
     * value; the same type is used for updated.
     */
    @Column(name = "Added", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * A pool sits at the root of the hierarchy, so it reports no parent.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return Hierarchical.CONDITION.NORMAL;
    }

    /**
     * The condition is fixed at NORMAL, so every call throws FeatureNotSupportedException whatever
     * the argument.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Stateful.STATE getState() {
        return Stateful.STATE.OK;
    }

    @Override
    public Long getId() {
        return id;
    }

    public TapeMediaPool setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public TapeMediaPool setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public TapeMediaPool setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * A null field, for example on a pool built in memory before the flag is set, reads as false;
     * the setter can still store null.
     */
    public Boolean getAutoAddFreeTapes() {
        return autoAddFreeTapes == null ? false : autoAddFreeTapes;
    }

    public TapeMediaPool setAutoAddFreeTapes(Boolean autoAddFreeTapes) {
        this.autoAddFreeTapes = autoAddFreeTapes;
        return this;
    }

    public TapeLocation getDefaultOfflineLocation() {
        return defaultOfflineLocation;
    }

    public TapeMediaPool setDefaultOfflineLocation(TapeLocation defaultOfflineLocation) {
        this.defaultOfflineLocation = defaultOfflineLocation;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public TapeMediaPool setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    public TapeMediaPool setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String getTypeName() {
        return ResourceConstants.TYPE.TAPE_MEDIA_POOL.getTypeName();
    }

    @Override
    public String getLocationName() {
        return null;
    }

    /**
     * Two pools are equal only when they have the same runtime class and equal ids, so two unsaved
     * pools with null ids compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TapeMediaPool that = (TapeMediaPool) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Matches equals by hashing only the id. A null id hashes to Objects.hash(null) = 31, so the
     * hash changes once the id is assigned on save.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Concatenates every field, and the location is rendered through its own toString.
     */
    @Override
    public String toString() {
        return "TapeMediaPool{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", autoAddFreeTapes=" + autoAddFreeTapes +
                ", defaultOfflineLocation=" + defaultOfflineLocation +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
}
