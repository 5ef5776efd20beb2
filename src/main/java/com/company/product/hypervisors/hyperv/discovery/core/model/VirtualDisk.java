package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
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
 * The explicit entity name is what queries must use instead of VirtualDisk.
 */
@Entity(name = "HypervVirtualDisk")
@Table(name = "hyperv_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class VirtualDisk implements DiscoveryItemAware<HypervDiscoveryItem>, VmVirtualDisk {
    /**
     * These hold field names used as query property paths, not the database column names.
     */
    public static final String COLUMN_VM = "installedInVm";
    public static final String COLUMN_STORAGE = "storage";

    @Getter
    @Setter
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Getter
    @Setter
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Getter
    @Setter
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Getter
    @Setter
    @Basic
    @Column(name = "CapacityInKb", nullable = false)
    private Long capacityInKb;

    @Getter
    @Setter
    @Basic
    @Column(name = "AllocatedInKb", nullable = false)
    private Long allocatedInKb;

    /**
     * The storage is loaded together with the disk every time.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "StorageId", nullable = false)
    private HypervStorage storage;

    /**
     * This uses the default eager fetch. Parent, accessibility, condition and discovery item are
     * all taken from this VM, so it must be set.
     */
    @Getter
    @Setter
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    @Getter
    @Setter
    @Basic
    @Column(name = "Valid", nullable = false)
    private Boolean valid;

    @Getter
    @Setter
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getDiskIdentifier() {
        return getUuid();
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    /**
     * A disk has no state of its own; it is exactly as accessible as its VM.
     */
    @Override
    public boolean isAccessible() {
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    /**
     * The condition comes from the VM, so it cannot be set on the disk and any attempt throws.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * This unboxes valid, so it throws NullPointerException if valid was never set.
     */
    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String toString() {
        return "VirtualDisk{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", capacityInKb=" + capacityInKb +
                ", allocatedInKb=" + allocatedInKb +
                ", valid=" + valid +
                ", updated=" + updated +
                '}';
    }
}
