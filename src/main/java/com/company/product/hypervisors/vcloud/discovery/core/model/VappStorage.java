/*
 * Persists the storage used by a vApp and presents it as a virtual disk of that vApp. It keeps no
 * condition of its own. Condition, accessibility, parent and discovery item all come from the
 * required usedInVapp link, and setCondition refuses any change. Capacity and allocation are
 * stored in KB, and validity is a stored flag that reads as false when absent.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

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
 * The storage a vApp uses as a whole, as the one "disk" of the vApp seen as a source item. Its
 * condition follows the vApp.
 */
@Entity
@Table(name = "vcloud_VappStorages")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VappStorage implements Identifiable, VmVirtualDisk, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * Property name matching the usedInVapp field, used for queries.
     */
    public static final String COLUMN_VAPP = "usedInVapp";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VappId", nullable = false)
    private Vapp usedInVapp;

    /**
     * Both sizes are in KB and required.
     */
    @Basic
    @Column(name = "CapacityInKb", nullable = false)
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb", nullable = false)
    private Long allocatedInKb;

    /**
     * Boxed flag; isValid treats null as false.
     */
    @Basic
    @Column(name = "Valid", nullable = false)
    private Boolean valid;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * A vApp has one storage, so its name identifies it.
     */
    @Override
    public String getDiskIdentifier() {
        return getName();
    }

    @Override
    public boolean isValid() {
        // Boolean.TRUE.equals maps both null and false to false, so an unset flag never counts as
        // valid.
        return Boolean.TRUE.equals(valid);
    }

    @Override
    public Hierarchical getParent() {
        return usedInVapp;
    }

    @Override
    public boolean isAccessible() {
        // There is no condition of its own to check; accessibility is the vApp's.
        return usedInVapp.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return usedInVapp.getCondition();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Condition is always read from the vApp, so it cannot be set here; every call throws.
        throw new FeatureNotSupportedException();
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        // Delegates to the vApp, so the storage always shares its vApp's discovery item.
        return usedInVapp.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Prints scalar fields only and skips the lazy vApp link.
        return "VappStorage{id=" + id + ", name='" + name + "', capacityInKb=" + capacityInKb + ", allocatedInKb="
                + allocatedInKb + ", valid=" + valid + '}';
    }
}
