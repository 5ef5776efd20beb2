/*
 * JPA entity, kept in the second-level cache with read-write concurrency, that stores one row per
 * remote tenant in the RemoteTenantInfo table: a database-generated id, a stUuid string and the
 * last address used. Lombok generates the getters for stUuid and lastUsedAddress, and explicit
 * setters let all three fields be written.
 */
package com.company.product.services.multitenancy.tenant.model;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "RemoteTenantInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RemoteTenantInfo implements Identifiable {

    /**
     * Property name of the stUuid field as a string, for queries that refer to the field by name.
     */
    public static String ST_UUID_FIELD = "stUuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Getter
    @Basic
    @Column(name = "StUuid")
    private String stUuid;

    @Getter
    @Basic
    @Column(name = "LastUsedAddress")
    private String lastUsedAddress;

    @Override
    public String getName() {
        // Identifiable's name is the id rendered as text, so an entity that has not been saved yet
        // yields the string "null".
        return String.valueOf(this.id);
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStUuid(String stUuid) {
        this.stUuid = stUuid;
    }

    public void setLastUsedAddress(String lastUsedAddress) {
        this.lastUsedAddress = lastUsedAddress;
    }
}
