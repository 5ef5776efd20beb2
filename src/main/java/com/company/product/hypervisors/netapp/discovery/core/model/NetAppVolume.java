/*
 * Persists a storage volume found on a discovery item, with its API id, name, snapshot count and a
 * free-text state. Unlike NetAppLun it implements only Identifiable and has no parent or condition
 * logic.
 */
package com.company.product.hypervisors.netapp.discovery.core.model;

import com.company.product.services.core.model.Identifiable;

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

@Entity(name = "netapp_Volumes")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class NetAppVolume implements Identifiable {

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
    private NetAppDiscoveryItem discoveryItem;

    /**
     * Defaults to 0 for new instances, so the non-null column holds a value even if the count is
     * never set.
     */
    @Column(name = "SnapshotCount", nullable = false)
    private Integer snapshotCount = 0;

    /**
     * A plain nullable string, not the Stateful.STATE enum used by the state info.
     */
    @Column(name = "State")
    private String state;
}
