/*
 * Persists a virtual machine's fault tolerance settings as one table row: its own instance UUID,
 * its role, and the UUIDs of the synchronous nodes kept as a single semicolon-separated string.
 * Callers pass the nodes as an array to setInstanceUuids, which joins them. They read them back
 * through toInstanceUuidArray or getPrimaryInstanceUuid, which split the stored string again. The
 * copy constructor and update move the three data fields between instances and never touch the
 * generated id.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Fault tolerance configuration info.
 */
@Entity(name = "FaultToleranceInfo")
@Table(name = "vmware_FaultToleranceInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class FaultToleranceConfigInfo implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "InstanceUuid")
    private String instanceUuid;

    @Column(name = "Role")
    private ROLE role;

    /**
     * This string value contains instance UUIDs separated by semicolon of synchronous nodes.
     * The primary virtual machine is always listed first
     */
    @Column(name = "InstanceUuids")
    private String instanceUuids;

    public FaultToleranceConfigInfo() {
    }

    /**
     * The copy leaves id null, so persisting it creates a new row rather than reusing the source's
     * row.
     */
    public FaultToleranceConfigInfo(FaultToleranceConfigInfo ftInfo) {
        this.instanceUuid = ftInfo.getInstanceUuid();
        this.role = ftInfo.getRole();
        this.instanceUuids = ftInfo.getInstanceUuids();
    }

    public FaultToleranceConfigInfo update(FaultToleranceConfigInfo ftInfo) {
        this.instanceUuid = ftInfo.getInstanceUuid();
        this.role = ftInfo.getRole();
        this.instanceUuids = ftInfo.getInstanceUuids();
        return this;
    }

    public ROLE getRole() {
        return role;
    }

    public FaultToleranceConfigInfo setRole(ROLE role) {
        this.role = role;
        return this;
    }

    public String getInstanceUuids() {
        return instanceUuids;
    }

    /**
     * Joins with semicolons, e.g. {"a", "b"} becomes "a;b"; a null array makes String.join throw.
     */
    public FaultToleranceConfigInfo setInstanceUuids(String[] instanceUuids) {
        this.instanceUuids = String.join(";", instanceUuids);
        return this;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public FaultToleranceConfigInfo setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
        return this;
    }

    /**
     * NONE, SECONDARY and an unset role all count as not primary.
     */
    public boolean isPrimary() {
        return getRole() != null && getRole() == ROLE.PRIMARY;
    }

    public String[] toInstanceUuidArray() {
        return getInstanceUuids().split(";");
    }

    /**
     * @return primary virtual machine instance UUID
     */
    public String getPrimaryInstanceUuid() {
        // Takes the first semicolon-separated entry, e.g. "a;b" gives "a"; if instanceUuids was
        // never set, split is called on null and throws.
        return getInstanceUuids().split(";")[0];
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Always null: this entity carries no name.
        return null;
    }

    public enum ROLE {
        NONE, PRIMARY, SECONDARY
    }

    @Override
    public String toString() {
        return "FaultToleranceConfigInfo{" +
                "instanceUuid='" + instanceUuid + '\'' +
                ", role=" + role +
                ", instanceUuids='" + instanceUuids + '\'' +
                '}';
    }
}
