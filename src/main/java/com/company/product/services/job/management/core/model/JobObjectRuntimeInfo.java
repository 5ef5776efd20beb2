/*
 * Lombok generates a getter and a setter for every field, and chain = true makes each setter
 * return this, so values can be set in one chained expression. The id is assigned by the database
 * on insert.
 */
package com.company.product.services.job.management.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Run-time state of a job object between runs: the flash boot state of its VM and the isolated
 * network it was started in. Saved and deleted together with its object.
 */
@Entity
@Table(name = "JobObjectRuntimeInfo")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobObjectRuntimeInfo {

    /**
     * Stored by ordinal: add new constants only at the end.
     */
    public enum STATUS {
        WAITING,
        STARTING,
        RUNNING_VM,
        DISCARDING,
        DISCARDED,
        FAILED
    }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "Id")
    private Long id;
    /**
     * Not nullable, so a status must be set before the row is saved; JPA stores it by ordinal.
     */
    @Basic @Column(name = "Status", nullable = false)
    private STATUS status;
    /**
     * Nullable: it stays null when no isolated network is recorded.
     */
    @Basic @Column(name = "IsolatedNetworkIdentifier", nullable = true)
    private String isolatedNetworkIdentifier;

    @Override
    public String toString() {
        // Lists every field, so it shows the whole saved state.
        return "JobObjectRuntimeInfo{id=" + id + ", status=" + status + ", isolatedNetworkIdentifier=" + isolatedNetworkIdentifier + '}';
    }
}
