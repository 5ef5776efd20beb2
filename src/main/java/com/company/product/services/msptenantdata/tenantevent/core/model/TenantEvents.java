/*
 * Maps each row of the TenantEvents table to a JPA entity that holds one event collected for a
 * tenant, with a lazily loaded link to its Tenant. Lombok supplies getters on each mapped field
 * and chained setters that return this, so updates can be written as one expression. The string
 * constants are property paths that queries and TenantEventsFilter use to name fields; the dotted
 * ones reach through the tenant association. Added and Updated are stored as millisecond longs
 * through a custom Hibernate type, and the enum columns hold ordinals.
 */
package com.company.product.services.msptenantdata.tenantevent.core.model;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.msptenantdata.core.model.TenantDataCollectModel;
import com.company.product.services.multitenancy.tenant.model.Tenant;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "TenantEvents")
@Access(AccessType.FIELD)
@Setter
@Accessors(chain = true)
public class TenantEvents implements TenantDataCollectModel {

    /**
     * Maximum title length; setTitle cuts longer titles down to this many characters.
     */
    public static final int TITLE_LEN = 255;
    /**
     * Used as the declared length of the Description column.
     */
    public static final int DESCRIPTION_LEN = 8192;

    /**
     * Entity property names rather than column names, so they match the Java fields (for example
     * "eventId", not "EventId") and can be used in criteria or HQL paths.
     */
    public static final String ID = "id";
    public static final String TENANT_UUID = "tenant.uuid";
    public static final String TENANT_ID = "tenant.id";
    public static final String EVENT_LOCAL_ID = "eventId";
    public static final String TENANT_FIELD = "tenant";
    public static final String L_PARAM = "lParam";
    public static final String R_PARAM = "rParam";
    public static final String TYPE = "type";
    public static final String SEVERITY = "severity";
    public static final String SOURCE = "source";
    public static final String EVENT_NAME = "eventName";
    public static final String DISMISSED_FIELD = "dismissed";
    public static final String CONNECTED_UUID = "connected";
    public static final String ADDED = "added";

    /**
     * The database generates the id on insert; BatchInsertTenantEventService does not insert but
     * rewrites existing rows located by this id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    private Long id;

    @Basic
    @Column(name = "EventId", nullable = true)
    @Getter
    private Long eventId;

    @Basic
    @Column(name = "EventName", nullable = true)
    @Getter
    private String eventName;

    @Basic
    @Column(name = "Title", nullable = true)
    @Getter
    private String title;

    @Basic
    @Column(name = "Description", nullable = true, length = TenantEvents.DESCRIPTION_LEN)
    @Getter
    private String description;

    @Basic
    @Column(name = "Type", nullable = true)
    @Getter
    private PlatformEventConstants.TYPE type;

    @Basic
    @Column(name = "Severity", nullable = true)
    @Getter
    private PlatformEventConstants.SEVERITY severity;

    /**
     * Holds the ordinal of EventConstants.SOURCE rather than an enum, as the batch update and the
     * filter conversion both do.
     */
    @Basic
    @Column(name = "Source", nullable = true)
    @Getter
    private Integer source;

    @Basic
    @Column(name = "Dismissed", nullable = true)
    @Getter
    private Boolean dismissed;

    @Basic
    @Column(name = "Dismissible", nullable = true)
    @Getter
    private Boolean dismissible;

    @Basic
    @Column(name = "InitiatedById", nullable = true)
    @Getter
    private Long initiatedById;

    /**
     * Persisted as epoch milliseconds, the same form the batch update writes with getMillis().
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime updated;

    /**
     * Loaded lazily; the TenantId column is filled by the batch update from the collect request's
     * id.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId", nullable = true)
    @Getter
    private Tenant tenant;

    @Basic
    @Column(name = "LParam", nullable = true)
    @Getter
    private Long lParam;

    @Basic
    @Column(name = "RParam", nullable = true)
    @Getter
    private Long rParam;

    /**
     * Gives the event name as the model's name for TenantDataCollectModel.
     */
    @Override
    public String getName() {
        return eventName;
    }

    public TenantEvents setTitle(String title) {
        // Replaces the Lombok setter so titles are cut to TITLE_LEN; a 300-character title keeps
        // its first 255 characters, a shorter one is stored unchanged, and null stays null.
        this.title = title == null ? null : StringUtils.substring(title, 0, TenantEvents.TITLE_LEN);
        return this;
    }

    @Override
    public String toString() {
        // Prints every field, including the full description, which may run to DESCRIPTION_LEN
        // characters.
        return new StringBuilder("TenantEvents{").append("id=").append(id).append(", eventId=").append(eventId).
                append(", eventName='").append(eventName).append('\'').append(", title='").append(title).append('\'').
                append(", description='").append(description).append('\'').append(", type=").append(type).
                append(", severity=").append(severity).append(", source=").append(source).
                append(", dismissed=").append(dismissed).append(", dismissible=").append(dismissible).
                append(", initiatedById=").append(initiatedById).append(", added=").append(added).
                append(", updated=").append(updated).append(", tenant=").append(tenant).
                append(", lParam=").append(lParam).append(", rParam=").append(rParam).append('}').toString();
    }

}
