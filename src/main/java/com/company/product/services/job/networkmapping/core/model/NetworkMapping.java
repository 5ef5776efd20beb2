/*
 * Entity mapped by field access to the NetworkMappings table, one row per source network. Lombok
 * generates getters and setters, and the setters return this so calls can be chained. The type
 * columns say how the target and test NICs connect; they are required, while the VID columns
 * beside them may be null.
 */
package com.company.product.services.job.networkmapping.core.model;

import com.company.product.services.core.model.Identifiable;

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
 * Where the VMs of a source network are connected on the target: for a real failover or
 * replication (target) and for a test (test). Jobs name the mappings they use in their options.
 */
@Entity
@Table(name = "NetworkMappings")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class NetworkMapping implements Identifiable {

    /**
     * Stored by ordinal: add new constants only at the end.
     */
    public enum NETWORK_TYPE {
        /**
         * The NIC stays unconnected.
         */
        NOT_CONNECT,
        /**
         * The NIC is connected to the network of the given VID.
         */
        NETWORK,
        /**
         * The NIC is connected to a network created for the run and cut off from the others.
         */
        ISOLATED_NETWORK
    }

    /**
     * Generated by the database on insert, so it is null until the entity is first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "SourceNetworkVid", nullable = false)
    private String sourceNetworkVid;

    @Basic
    @Column(name = "TargetNetworkType", nullable = false)
    private NETWORK_TYPE targetNetworkType;

    /**
     * May stay null, e.g. for a NOT_CONNECT NIC, which names no network.
     */
    @Basic
    @Column(name = "TargetNetworkVid", nullable = true)
    private String targetNetworkVid;

    @Basic
    @Column(name = "TestNetworkType", nullable = false)
    private NETWORK_TYPE testNetworkType;

    @Basic
    @Column(name = "TestNetworkVid", nullable = true)
    private String testNetworkVid;

    /**
     * A mapping is named by its source network.
     */
    @Override
    public String getName() {
        // Returns null until the source VID is set, even though the column itself is not nullable.
        return sourceNetworkVid;
    }

    @Override
    public String toString() {
        // NetworkMappingService logs this text when it removes a mapping, so every field appears
        // in that log line.
        return "NetworkMapping{id=" + id + ", sourceNetworkVid=" + sourceNetworkVid + ", targetNetworkType=" + targetNetworkType
            + ", targetNetworkVid=" + targetNetworkVid + ", testNetworkType=" + testNetworkType + ", testNetworkVid=" + testNetworkVid + '}';
    }
}
