/*
 * Maps a start/stop action's VM selection to one row plus owned child rows. Objects and containers
 * are joined through a not-null column that the details write, they cascade every operation, and
 * they are deleted when dropped from their list. Unlike the failover details, it holds no rule
 * group or power setting. Lombok supplies chained getters and setters.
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
 * Details of a site recovery action that starts or stops VMs: the VMs, chosen one by one or by
 * container.
 */
@Entity
@Table(name = "SiteRecoveryStartStopVmActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryStartStopVmActionDetails implements HasSourceObjects, HasSourceContainers {

    /**
     * Null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The objects chosen one by one. The details own them: removing one from the list deletes it.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryStartStopVmActionDetailsObject> objects = new ArrayList<>();

    /**
     * Loaded sorted by id, not by position. On a loaded entity, change the list in place;
     * Hibernate rejects a replaced orphan-removal collection when it flushes.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryStartStopVmActionDetailsContainer> containers = new ArrayList<>();

    /**
     * VIDs of the objects left out of the chosen containers.
     */
    @ElementCollection(fetch = FetchType.LAZY)
    @CollectionTable(name = "SiteRecoveryStartStopVmActionDetailsExcludedVid", joinColumns = @JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId"))
    @Column(name = "ExcludedVid")
    private List<String> excludedVid = new ArrayList<>();

    /**
     * Any SourceObject that isn't a SiteRecoveryStartStopVmActionDetailsObject fails the cast.
     */
    @Override
    public void addSourceObject(SourceObject sourceObject) {
        // A wrong type throws before add and leaves the list as it was; a null passes the cast and
        // is added.
        objects.add((SiteRecoveryStartStopVmActionDetailsObject) sourceObject);
    }

    @Override
    public SourceObject createNewSourceObject() {
        // Returned unattached: it is saved only after being passed to addSourceObject.
        return new SiteRecoveryStartStopVmActionDetailsObject();
    }
}
