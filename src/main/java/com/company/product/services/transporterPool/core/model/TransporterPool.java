/*
 * JPA entity mapped to the transporter pool table with field access: an identity-generated id and
 * a required name. Lombok supplies getters and chained setters that return this, and the entity is
 * marked for Hibernate's read-write second-level cache.
 */
package com.company.product.services.transporterPool.core.model;

import com.company.product.constants.CommonConstants;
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A named group of transporters; a job set to a pool runs only on the transporters of that pool.
 */
@Entity
@Table(name = CommonConstants.TABLE_TRANSPORTER_POOL)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TransporterPool implements Identifiable {

    /**
     * Assigned by the database on insert, so null for a pool not yet persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Override
    public String toString() {
        return "TransporterPool{id=" + id + ", name=" + name + "}";
    }
}
