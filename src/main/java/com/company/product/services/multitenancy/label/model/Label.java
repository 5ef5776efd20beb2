/*
 * JPA entity for a tenant label in table Label, with field access and the Hibernate second-level
 * cache in read-write mode. Chained setters let a label be built in one expression, as the label
 * service does.
 */
package com.company.product.services.multitenancy.label.model;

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
 * A label that tenants can carry, shown in the order of its position.
 */
@Entity
@Table(name = "Label")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Label implements Identifiable {

    /**
     * Generated by the database on insert, so it stays null until the entity is saved and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Nullable. The label service fills in a missing position when it creates a label, but not
     * when it updates one.
     */
    @Basic
    @Column(name = "Position")
    private Integer position;

    @Override
    public String toString() {
        // Prints only the three columns.
        return "Label{id=" + id + ", name='" + name + "', position=" + position + '}';
    }
}
