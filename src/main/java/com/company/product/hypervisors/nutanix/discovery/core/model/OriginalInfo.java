/*
 * Stores a replica's origin as plain string columns, with no association mapped from this side.
 * Every column is nullable, so a partly known origin can still be saved. Lombok generates chaining
 * setters, so a row can be filled in one expression.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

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
 * Where a replica came from: the source VM (vid and name) and the cluster and storage container
 * it ran on. Queries must use the entity name NutanixOriginalInfo.
 */
@Entity(name = "NutanixOriginalInfo")
@Table(name = "nutanix_VmOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OriginalInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Vid")
    private String vid;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * Holds vids as text, not foreign keys, so these values are not checked against any other
     * table.
     */
    @Basic
    @Column(name = "LuVid")
    private String luVid;

    @Basic
    @Column(name = "StorageVid")
    private String storageVid;
}
