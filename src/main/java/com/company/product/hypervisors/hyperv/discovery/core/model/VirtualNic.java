package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A VM's network card. Accessibility, condition and discovery item all come from that VM.
 */
@Entity(name = "HypervVirtualNic")
@Table(name = "hyperv_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
public class VirtualNic implements VmVirtualNic, DiscoveryItemAware<HypervDiscoveryItem> {

    public static final String NETWORK_COLUMN = "network";
    /**
     * This must equal the installedInVm field name, because VirtualMachine's mappedBy for
     * virtualNics uses this constant.
     */
    public static final String VM_COLUMN = "installedInVm";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    String uuid;

    @Basic
    @Column(name = "Mac", nullable = false)
    String mac;

    /**
     * JPA's default eager fetch loads the VM with each NIC.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    VirtualMachine installedInVm;

    /**
     * Nullable: a NIC may exist without a network.
     */
    @ManyToOne
    @JoinColumn(name = "NetworkId")
    Network network;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime updated;

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Condition always follows the owning VM, so setting it directly is refused.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Network getNetwork() {
        return network;
    }

    @Override
    public String getNicIdentifier() {
        // The MAC address serves as this NIC's identifier.
        return getMac();
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        // Resolved through the VM and then its host.
        return installedInVm.getDiscoveryItem();
    }
}
