/*
 * Persists one vCenter found under a vCloud Director discovery item, with the login the user
 * entered for it, and places it in the inventory tree below its director or, failing that, below
 * the discovery item. The host string is parsed on demand into a short host name and a port, so
 * callers never split it themselves. Its own condition, together with the discovery item's
 * accessibility, decides whether it counts as accessible.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

import java.net.URI;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A vCenter attached to a vCloud Director. Its host is the URL vCloud reports, such as
 * "https://vc.example.local:443"; the credentials are those the user gave for it, since vCloud
 * does not hand them out. Queries must use the entity name VcloudVirtualCenter.
 */
@Entity(name = "VcloudVirtualCenter")
@Table(name = "vcloud_VirtualCenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualCenter implements Identifiable, Hierarchical, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * Entity attribute names, not column names, for attribute queries such as the lookup by
     * discovery item in MarkInventoryItemsOperation.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_INSTANCE_UUID = "instanceUuid";

    /**
     * Port returned when the host string names none or cannot be parsed.
     */
    private static final int DEFAULT_PORT = 443;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    /**
     * The vCenter's own instance uuid.
     */
    @Basic
    @Column(name = "InstanceUuid", nullable = false)
    private String instanceUuid;

    /**
     * The id vCloud Director knows the vCenter by.
     */
    @Basic
    @Column(name = "VcloudUuid", nullable = true)
    private String vcloudUuid;

    @Basic
    @Column(name = "Username", nullable = true)
    private String username;

    /**
     * Mapped through a custom Hibernate type rather than as a plain string column.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    /**
     * Nullable, so getParent falls back to the discovery item when no director is linked.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VcloudDirectorId", nullable = true)
    private VcloudDirector vcloudDirector;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The host name without scheme and port, e.g. "vc.example.local" for
     * "https://vc.example.local:443".
     */
    public String getShortHostName() {
        URI uri = toUri();
        // Falls back to the raw host string when parsing fails or the URI has no server-based
        // host; for "vc01:8443" the result is "vc01".
        return uri != null && uri.getHost() != null ? uri.getHost() : host;
    }

    /**
     * The port of the host URL; 443 when the URL names none.
     */
    public Integer getPort() {
        URI uri = toUri();
        // URI.getPort is -1 when no port is named, so "vc01" gives 443 while "vc01:8443" gives
        // 8443.
        return uri == null || uri.getPort() <= 0 ? DEFAULT_PORT : uri.getPort();
    }

    private URI toUri() {
        if (host == null) {
            return null;
        }
        try {
            // A scheme is added when missing because without it "vc01:8443" would parse with
            // "vc01" as the scheme and yield neither host nor port.
            return URI.create(host.contains("://") ? host : "https://" + host);
        } catch (IllegalArgumentException e) {
            // Unparsable text, such as a host containing spaces, yields null so both callers fall
            // back instead of throwing.
            return null;
        }
    }

    @Override
    public Hierarchical getParent() {
        return vcloudDirector != null ? vcloudDirector : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // The condition is checked first, so the discovery item is consulted only when this
        // vCenter itself is normal.
        return getCondition() != null && getCondition().isNormal() && discoveryItem.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Leaves out the credentials and both lazy associations, so printing neither shows the
        // password nor initialises a proxy.
        return "VirtualCenter{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", instanceUuid='" + instanceUuid + '\'' +
                ", vcloudUuid='" + vcloudUuid + '\'' +
                ", enabled=" + enabled +
                ", condition=" + condition +
                '}';
    }
}
