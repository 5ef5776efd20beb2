/*
 * Persists the platform group a physical machine belongs to; only the id is stored in the table,
 * and the display name is set at runtime.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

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
 * The group a physical machine sits in, by platform: id 1 holds the Linux machines, id 2 the
 * Windows machines (see PhysicalUtils.getMachineGroup).
 */
@Entity(name = "PhysicalMachineGroup")
@Table(name = "physical_MachineGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalMachineGroup implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not stored: the name is the localized platform label that the inventory sets for display.
     */
    @Transient
    private String name;

    @Override
    public String toString() {
        // The transient name is printed too; on a group just loaded from the database it is null
        // until something sets it.
        return "PhysicalMachineGroup{" + "id=" + id + ", name='" + name + '\'' + '}';
    }
}
