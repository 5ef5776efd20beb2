/*
 * Maps a failover action's settings to one row plus owned child rows. Objects and containers hang
 * off the details through a not-null join column that the details write, and the optional rule
 * group hangs off them through its own key column. All three cascade every operation and delete
 * any child dropped from its list or reference. Lombok generates getters and setters for each
 * field, and each setter returns the details so calls can be chained.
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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.OrderBy;

/**
 * Details of a site recovery failover action: the VMs to fail over, chosen one by one, by
 * container or by policy rules, and their targets.
 */
@Entity
@Table(name = "SiteRecoveryFailoverActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailoverActionDetails implements HasSourceObjects, HasSourceContainers, HasPolicyRuleGroup {

    /**
     * Assigned by the database on insert, so it stays null until the details are first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The objects chosen one by one. The details own them: removing one from the list deletes it.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryFailoverActionDetailsObject> objects = new ArrayList<>();

    /**
     * Owned like objects, and loaded sorted by id rather than by each container's position. On a
     * loaded entity, change this list in place; Hibernate rejects an orphan-removal collection
     * that was replaced through the setter when it flushes.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryFailoverActionDetailsContainer> containers = new ArrayList<>();

    /**
     * VIDs of the objects left out of the chosen containers.
     */
    @ElementCollection(fetch = FetchType.LAZY)
    @CollectionTable(name = "SiteRecoveryFailoverActionDetailsExcludedVid", joinColumns = @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId"))
    @Column(name = "ExcludedVid")
    private List<String> excludedVid = new ArrayList<>();

    /**
     * Whether the source VMs are powered off before the failover.
     */
    @Basic
    @Column(name = "PowerSourceVmsOff", nullable = false)
    private boolean powerSourceVmsOff;

    /**
     * Optional; saved and deleted with the details.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = true)
    private PolicyRuleGroup policyRuleGroup;

    /**
     * Any SourceObject that isn't a SiteRecoveryFailoverActionDetailsObject fails the cast.
     */
    @Override
    public void addSourceObject(SourceObject sourceObject) {
        // The cast runs before add, so a wrong type leaves the list unchanged; a null passes the
        // cast and is added.
        objects.add((SiteRecoveryFailoverActionDetailsObject) sourceObject);
    }

    @Override
    public SourceObject createNewSourceObject() {
        // The new object is not put in objects; it is kept only once it is passed to
        // addSourceObject.
        return new SiteRecoveryFailoverActionDetailsObject();
    }
}
