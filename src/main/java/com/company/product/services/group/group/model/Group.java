/*
 * A JPA entity for a job group, mapped field by field to the Groups table, with a lazy link to its
 * parent that forms a tree. It exposes that link both directly and as the Hierarchical parent. It
 * reports itself always accessible and in normal condition, orders by name, and gives fluent
 * setters for building instances.
 */
package com.company.product.services.group.group.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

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

/**
 * A folder of jobs. Groups nest: a group belongs to its parent group, a top group to none.
 */
@Entity
@Table(name = "Groups")
@Access(AccessType.FIELD)
public class Group implements Identifiable, Hierarchical, Comparable<Group> {

    /**
     * Filled by the database identity column on insert; null until the group is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The parent group, null for a top group.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GroupId", nullable = true)
    private Group group;

    @Override
    public Long getId() {
        return id;
    }

    public Group setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Group setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * The parent is lazily loaded, so reading its fields needs an open session.
     */
    public Group getGroup() {
        return group;
    }

    /**
     * Making a group its own ancestor forms a cycle; GroupService.collect stops there by skipping
     * groups already listed.
     */
    public Group setGroup(Group group) {
        this.group = group;
        return this;
    }

    /**
     * The parent group, null for a top group.
     */
    @Override
    public Hierarchical getParent() {
        return group;
    }

    @Override
    public boolean isAccessible() {
        // Constant for every group.
        return true;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return Hierarchical.CONDITION.NORMAL;
    }

    /**
     * A group is always reachable, so its condition cannot be set.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Groups sort by name, as jobs do.
     */
    @Override
    public int compareTo(final Group other) {
        // A null name on either side throws a NullPointerException. Equal names compare as 0
        // whatever the ids, so a sorted set keeps only one of them.
        return getName().compareTo(other.getName());
    }

    @Override
    public String toString() {
        // Does not touch the lazy parent, so it can be printed without loading it.
        return "Group{id=" + id + ", name='" + name + "'}";
    }
}
