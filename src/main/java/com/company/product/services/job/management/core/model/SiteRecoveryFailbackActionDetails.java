/*
 * Meets HasSourceObjects and HasSourceContainers: Lombok's getters supply getObjects and
 * getContainers, and the two methods below complete the contract. Objects, containers and excluded
 * VIDs are loaded lazily, so they have to be read while the persistence session is still open.
 * Saving or deleting the details is cascaded to the objects and containers.
 */
package com.company.product.services.job.management.core.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.OrderBy;

/**
 * Details of a site recovery failback action: the replicas to fail back and where to.
 */
@Entity
@Table(name = "SiteRecoveryFailbackActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetails implements HasSourceObjects, HasSourceContainers {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Stored by ordinal: add new constants only at the end.
     */
    public enum TARGET_LOCATION_TYPE {
        ORIGINAL_LOCATION,
        NEW_LOCATION
    }

    /**
     * The objects chosen one by one. The details own them: removing one from the list deletes it.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryFailbackActionDetailsObject> objects = new ArrayList<>();

    /**
     * Owned like the objects above: dropping a container from the list deletes its row. The rows
     * carry the SiteRecoveryFailbackActionDetailsId foreign key and are read in id order, which is
     * the order they were saved in.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryFailbackActionDetailsContainer> containers = new ArrayList<>();

    /**
     * VIDs of the objects left out of the chosen containers.
     */
    @ElementCollection(fetch = FetchType.LAZY)
    @CollectionTable(name = "SiteRecoveryFailbackActionDetailsExcludedVid", joinColumns = @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId"))
    @Column(name = "ExcludedVid")
    private List<String> excludedVid = new ArrayList<>();

    /**
     * Whether the replicas are powered off before the failback.
     */
    @Basic
    @Column(name = "PowerSourceVmsOff", nullable = false)
    private boolean powerSourceVmsOff;

    /**
     * Nullable, so the target location may be left unset.
     */
    @Basic
    @Column(name = "TargetLocationType", nullable = true)
    private TARGET_LOCATION_TYPE targetLocationType;

    /**
     * Any SourceObject that isn't a SiteRecoveryFailbackActionDetailsObject fails the cast.
     */
    @Override
    public void addSourceObject(SourceObject sourceObject) {
        // Adds to the owned list, so the new object is saved with the details through the cascade.
        objects.add((SiteRecoveryFailbackActionDetailsObject) sourceObject);
    }

    @Override
    public SourceObject createNewSourceObject() {
        // Gives HasSourceObjects callers an object of the one type that addSourceObject accepts.
        return new SiteRecoveryFailbackActionDetailsObject();
    }
}
