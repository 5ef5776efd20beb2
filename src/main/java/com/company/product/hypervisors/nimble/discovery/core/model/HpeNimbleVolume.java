/*
 * Persists one storage volume found on a discovery item, with its API id, name, serial number and
 * snapshot count. Parent, accessibility and condition all come from the linked discovery item, so
 * a volume is inaccessible exactly when its device is. The device type is fixed to HPE_NIMBLE.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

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
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "hpenimble_Volumes")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class HpeNimbleVolume implements StorageSnapshotVolume {
    /**
     * Names the entity field discoveryItem, for property-based queries that select the volumes of
     * one device.
     */
    public static final String DISCOVERY_ITEM_COLUMN = "discoveryItem";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "ApiVolumeId", nullable = false)
    private String apiVolumeId;

    @Column(name = "Name", nullable = false)
    private String name;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId")
    private HpeNimbleDiscoveryItem discoveryItem;

    @Column(name = "SerialNumber", nullable = false)
    private String serialNumber;

    @Column(name = "SnapshotCount", nullable = false)
    private Integer snapshotCount = 0;

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        return discoveryItem.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return getParent().getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) { }

    @Override
    public String getVolumeName() {
        return name;
    }

    @Override
    public CommonConstants.StorageSnapshotDeviceType getDeviceType() {
        // Returned for every volume, whatever the parent item's own device type.
        return CommonConstants.StorageSnapshotDeviceType.HPE_NIMBLE;
    }
}
