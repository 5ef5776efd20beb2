/*
 * Persists a LUN found on a storage item, identified by its API id, SVM id and serial number, and
 * exposes it as a snapshot-capable volume of type NETAPP. Parent, accessibility and condition all
 * delegate to the owning NetAppDiscoveryItem. A LUN is therefore accessible exactly when its
 * item's state is neither INACCESSIBLE nor ERROR and the item has state info.
 */
package com.company.product.hypervisors.netapp.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "netapp_Luns")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class NetAppLun implements StorageSnapshotVolume {

    /**
     * Entity property name for queries that filter LUNs by their owning item.
     */
    public static final String DISCOVERY_ITEM_COLUMN = "discoveryItem";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "ApiLunId", nullable = false)
    private String apiLunId;

    @Column(name = "Name", nullable = false)
    private String name;

    @Column(name = "SvmId", nullable = false)
    private String svmId;

    @Column(name = "SerialNumber", nullable = false)
    private String serialNumber;

    /**
     * The join column may be null, but isAccessible and getCondition dereference this field
     * directly, so it must be set before either is called.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId")
    private NetAppDiscoveryItem discoveryItem;

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        return discoveryItem.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return getParent().getCondition();
    }

    /**
     * Condition comes from the parent, so this silently ignores the call, whereas
     * NetAppDiscoveryItem throws.
     */
    @Override
    public void setCondition(CONDITION condition) {
        //setter is not allowed
    }

    @Override
    public String getVolumeName() {
        return name;
    }

    @Override
    public CommonConstants.StorageSnapshotDeviceType getDeviceType() {
        return CommonConstants.StorageSnapshotDeviceType.NETAPP;
    }
}
