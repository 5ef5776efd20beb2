/*
 * A JPA entity for table AlarmTracking, kept in the Hibernate second-level cache with read-write
 * concurrency, that records one tracked alarm. Each row holds its TYPE, the item it concerns, an
 * optional discovery item, the related event id, an optional key and when it was added. The
 * persistence provider reads and writes the fields directly because access is by field, so the
 * fluent setters, each returning this for chaining, are not used when rows load. getName reports
 * itemVid, which is how the entity meets Identifiable.
 */
package com.company.product.services.alarmTracking.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "AlarmTracking")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AlarmTracking implements Identifiable {

    public static final String COLUMN_ITEM_ID = "itemVid";
    public static final String COLUMN_DISCOVERY_ITEM_ID = "discoveryItemVid";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TRACKING_KEY = "key";

    public enum TYPE {
        UNSUPPORTED_VERSION,
        COMPATIBILITY_VERSION
    }

    /**
     * Assigned by the database identity column on insert; null until the entity is first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "DiscoveryItemVid", nullable = true)
    private String discoveryItemVid;

    @Basic
    @Column(name = "ItemVid", nullable = false)
    private String itemVid;

    @Basic
    @Column(name = "EventId", nullable = false)
    private Long eventId;

    @Basic
    @Column(name = "Key", nullable = true)
    private String key;

    /**
     * Converted by the named custom Hibernate type rather than a standard column mapping.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;


    /**
     * No-argument constructor needed by JPA to instantiate loaded rows.
     */
    public AlarmTracking() {
    }

    /**
     * Presets the non-nullable type; itemVid and eventId, also non-nullable columns, must still be
     * set before saving.
     */
    public AlarmTracking(TYPE type) {
        setType(type);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return getItemVid();
    }

    public AlarmTracking setId(Long id) {
        this.id = id;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public AlarmTracking setType(TYPE type) {
        this.type = type;
        return this;
    }

    public String getDiscoveryItemVid() {
        return discoveryItemVid;
    }

    public AlarmTracking setDiscoveryItemVid(String discoveryItemVid) {
        this.discoveryItemVid = discoveryItemVid;
        return this;
    }

    public String getItemVid() {
        return itemVid;
    }

    public AlarmTracking setItemVid(String itemVid) {
        this.itemVid = itemVid;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public AlarmTracking setEventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public String getKey() {
        return key;
    }

    public AlarmTracking setKey(String key) {
        this.key = key;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AlarmTracking setAdded(DateTime added) {
        this.added = added;
        return this;
    }


    /**
     * The rendered text leaves out type.
     */
    @Override
    public String toString() {
        return "AlarmTracking {" +
                "id=" + id +
                ", discoveryItemVid='" + discoveryItemVid + '\'' +
                ", itemVid='" + itemVid + '\'' +
                ", eventId='" + eventId + '\'' +
                ", key='" + key + '\'' +
                ", added='" + added + '\'' +
                '}';
    }

}
