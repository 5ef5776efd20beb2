/*
 * JPA entity for a database group whose only stored column is its generated id; the name is filled
 * in at runtime and lives only in memory.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The group a database sits in, by the platform of its host: id 1 holds the Linux databases, id 2
 * the Windows ones (see OracleRmanUtils.getDatabaseGroup).
 */
@Entity(name = "OracleRmanDatabaseGroup")
@Table(name = "oraclerman_DatabaseGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabaseGroup implements Identifiable {

    /**
     * The id itself carries the platform meaning, so ids must not be renumbered.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not stored: the name is the localized platform label shown in the inventory.
     */
    @Transient
    private String name;

    @Override
    public String toString() {
        // Only the id is printed because it is the only persistent state.
        return "OracleRmanDatabaseGroup{" + "id=" + id + '}';
    }
}
