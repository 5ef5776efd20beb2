/*
 * Persists one NAS file share as an inventory source item. It hangs under its discovery item
 * through getParent and sits in the NasGroup through nasGroup. isAccessible combines the share's
 * own condition with that of its discovery item. getLicensedUnitIdentifiers reports the uuid for
 * licensing, so the uuid must stay stable once a share is stored.
 */
package com.company.product.hypervisors.nas.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;
import java.util.UUID;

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
 * The file share behind a NAS discovery item: the source that NAS backup jobs protect. Its
 * capacity (in bytes) comes from the transporter that mounts it; a new share gets a random uuid.
 */
@Entity
@Table(name = NasConstants.TABLE_FILE_SHARE)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class NasFileShare implements SourceItem, DiscoveryItemAware<NasDiscoveryItem> {

    /**
     * This is a separate type from NasDiscoveryItem.CONNECTION_TYPE with the same constants.
     * Copying from an item therefore needs a conversion, such as valueOf on the constant's name.
     */
    public enum CONNECTION_TYPE {CIFS, NFS}

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Getter
    @Setter
    @Column(name = "Id")
    private Long id;

    /**
     * Every new instance draws a random uuid, including the ones the persistence provider creates
     * before loading a row. Loading then overwrites it with the stored value.
     */
    @Getter
    @Setter
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid = UUID.randomUUID().toString();

    @Getter
    @Setter
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Getter
    @Setter
    @Basic
    @Column(name = "Path", nullable = false)
    private String path;

    @Getter
    @Setter
    @Basic
    @Column(name = "ConnectionType", nullable = false)
    private CONNECTION_TYPE connectionType;

    /**
     * Nullable, so a share may be stored before its capacity is known. Readers must handle null.
     */
    @Getter
    @Setter
    @Basic
    @Column(name = "Capacity")
    private Long capacity;

    /**
     * Required and lazy. A share cannot be stored without a group, and reading the group may need
     * an open session.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NasGroupId", nullable = false)
    private NasGroup nasGroup;

    /**
     * Required and lazy. It also serves as the parent returned by getParent.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private NasDiscoveryItem discoveryItem;

    /**
     * There is no Lombok setter here, because setCondition below implements the interface
     * signature with a void return.
     */
    @Getter
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Getter
    @Setter
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * There is no Lombok setter here, because the override below returns NasFileShare to satisfy
     * the interface.
     */
    @Getter
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public NasFileShare setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Accessible when its own condition is normal and its discovery item is accessible.
     */
    @Override
    public boolean isAccessible() {
        // Example: a NORMAL share under an item whose state is ERROR is not accessible. A null
        // condition or a missing item also gives false.
        return condition != null && condition.isNormal() && discoveryItem != null && discoveryItem.isAccessible();
    }

    @Override
    public Hierarchical getParent() {
        // Returns the discovery item, and may be null for a share not yet linked. It is lazy, so
        // reading it may hit the database.
        return discoveryItem;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NAS;
    }

    /**
     * One identifier: the share's uuid, under the file share type.
     */
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // Builds a single-element set. The name is read through getName, and the vid is computed
        // from this share by InventoryTypeService.
        return CollectionUtils.set(
                new LicensedUnitIdentifier(CommonConstants.HvType.NAS,
                        NasConstants.TYPE.FILE_SHARE.name(),
                        uuid,
                        getName(),
                        InventoryTypeService.toVid(this)));
    }

    @Override
    public String toString() {
        // The lazy group and discovery item are left out, so printing never reaches into those
        // associations.
        return "NasFileShare{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", connectionType=" + connectionType +
                ", capacity=" + capacity +
                ", condition=" + condition +
                '}';
    }
}
