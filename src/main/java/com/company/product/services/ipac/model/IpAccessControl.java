/*
 * JPA entity for one IP access-control entry, kept in table IpAccessControl with field access and
 * a read-write second-level cache. It holds a generated id plus address, subnet mask and
 * description, all strings and all non-nullable columns. Its setters return this so callers can
 * chain them when building or updating.
 */
package com.company.product.services.ipac.model;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "IpAccessControl")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class IpAccessControl implements Identifiable {

    /**
     * This attribute name is what the service passes to getMultipleByAttribute when looking up
     * entries by address.
     */
    public static final String IP_ADDRESS = "ipAddress";

    public enum CATEGORY{
        ACTIVE_DIRECT_CONNECT
    }

    /**
     * With IDENTITY generation the database assigns the id on insert, so a new instance has a null
     * id until it is saved.
     */
    @Id @GeneratedValue(strategy=GenerationType.IDENTITY) @Column(name="Id")
    private Long id;

    @Basic
    @Column(name="IpAddress", nullable = false)
    private String ipAddress;

    @Basic
    @Column(name="SubnetMask", nullable = false)
    private String subnetMask;

    /**
     * The column default only applies to inserts that omit the column.
     */
    @Basic @Column(name="Description", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String description;


    @Override
    public Long getId() {
        return id;
    }

    /**
     * Always null, because the entry has no name of its own.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Unlike the other setters, this returns void and cannot be chained.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public IpAccessControl setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public IpAccessControl setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public IpAccessControl setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public String toString() {
        return "IpAccessControl{" +
                "id=" + id +
                ", ipAddress='" + ipAddress + '\'' +
                ", subnetMask='" + subnetMask + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
