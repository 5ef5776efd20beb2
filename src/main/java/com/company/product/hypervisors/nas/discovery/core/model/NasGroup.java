/*
 * Maps the group row that every file share references through NasGroupId. Only the generated id is
 * stored. The name lives only in memory and must be set by whoever shows the group.
 */
package com.company.product.hypervisors.nas.discovery.core.model;

import com.company.product.hypervisors.nas.constants.NasConstants;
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
 * The inventory group that holds every file share (see NasUtils.getNasGroup).
 */
@Entity(name = "NasGroup")
@Table(name = NasConstants.TABLE_GROUP)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NasGroup implements Identifiable {

    /**
     * Generated by the database on insert, so the id is null until the group has been saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not stored: the inventory shows a localized label for the group.
     */
    @Transient
    private String name;

    /**
     * Prints only the id, since the name is not stored and may be unset.
     */
    @Override
    public String toString() {
        return "NasGroup{" + "id=" + id + '}';
    }
}
