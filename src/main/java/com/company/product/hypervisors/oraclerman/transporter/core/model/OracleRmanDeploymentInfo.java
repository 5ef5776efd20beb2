/*
 * Persists a deployment record that links to Oracle RMAN discovery items through a join table. The
 * link is many-to-many, loaded lazily, and cascades only refresh. The entity sits in a read-write
 * second-level cache. Adding and removing items match on id rather than object equality, so two
 * instances of the same row count as one item.
 */
package com.company.product.hypervisors.oraclerman.transporter.core.model;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.model.Identifiable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "oraclerman_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class OracleRmanDeploymentInfo implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToMany(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinTable(
        name = "oraclerman_RemoteNodesDeploymentInfoDiscoveryItems",
        joinColumns = {@JoinColumn(name = "Id") },
        inverseJoinColumns = {@JoinColumn(name = "DiscoveryItemId") }
    )
    private List<OracleRmanDiscoveryItem> discoveryItems;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * There is no name column, so the name is always null.
     */
    @Override
    public String getName() {
        return null;
    }

    public void setId(Long id) {
        this.id = id;
    }

    //Getters

    public List<OracleRmanDiscoveryItem> getDiscoveryItems() {
        return discoveryItems;
    }

    //Methods

    public OracleRmanDeploymentInfo addDiscoveryItem(OracleRmanDiscoveryItem discoveryItem) {
        // The list is created on first add, so a new entity can collect items before any were
        // loaded.
        if (discoveryItems == null) {
            discoveryItems = new ArrayList<>();
        }
        // Skips items whose id is already present, which keeps ids unique in the list.
        if (!contains(discoveryItems, discoveryItem)) {
            discoveryItems.add(discoveryItem);
        }
        return this;
    }

    private static boolean contains(List<OracleRmanDiscoveryItem> discoveryItems, OracleRmanDiscoveryItem discoveryItem) {
        for (OracleRmanDiscoveryItem di : discoveryItems) {
            if (di.getId().equals(discoveryItem.getId())) {
                return true;
            }
        }
        return false;
    }

    public void removeDiscoveryItem(OracleRmanDiscoveryItem discoveryItem) {
        // A null item or a list that was never created makes this a no-op.
        if (discoveryItem == null || discoveryItems == null) {
            return;
        }
        remove(discoveryItems, discoveryItem);
    }

    private static void remove(List<OracleRmanDiscoveryItem> discoveryItems, OracleRmanDiscoveryItem candidate) {
        Iterator<OracleRmanDiscoveryItem> iterator = discoveryItems.iterator();
        while (iterator.hasNext()) {
            OracleRmanDiscoveryItem discoveryItem = iterator.next();
            // Only the first match is removed; ids are kept unique by addDiscoveryItem.
            if (discoveryItem.getId().equals(candidate.getId())) {
                iterator.remove();
                break;
            }
        }
    }

    @Override
    public String toString() {
        // Only the id is printed, so this never reads the lazily loaded collection.
        return "OracleRmanDeploymentInfo{" + "id=" + id + '}';
    }
}
