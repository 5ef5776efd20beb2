/*
 * Persists a container row with a name and a caller-chosen id, and implements Identifiable with
 * plain chained accessors.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A source container that stands for no inventory item: the objects of a job chosen by its policy
 * rules sit under it. Its ids are fixed (CommonConstants.VIRTUAL_CONTAINER_ID).
 */
@Entity
@Table(name = "VirtualContainers")
@Access(AccessType.FIELD)
public class VirtualContainer implements Identifiable {

    @Id
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Override
    public Long getId() {
        return id;
    }

    public VirtualContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualContainer setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        // Prints both fields as they are, nulls included.
        return "VirtualContainer{id=" + id + ", name=" + name + '}';
    }
}
