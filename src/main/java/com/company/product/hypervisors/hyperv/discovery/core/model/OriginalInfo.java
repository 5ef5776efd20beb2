/*
 * JPA entity named HypervOriginalInfo in the hyperv_VmOriginalInfo table, held in Hibernate's
 * read-write cache. Class-level Lombok annotations give every field a getter and a setter that
 * returns this. No column sets nullable, so under the JPA default each one may be null.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.job.management.core.model.JobOptions;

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
 * Where a replica came from: the source VM (vid and name), its host and storage path, and the
 * change tracking settings of the replication job. A failback restores the VM there.
 */
@Entity(name = "HypervOriginalInfo")
@Table(name = "hyperv_VmOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OriginalInfo {

    /**
     * Generated by the database on insert, so it is null until the entity is saved.
     */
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

    @Basic
    @Column(name = "LuVid")
    private String luVid;

    @Basic
    @Column(name = "StoragePath")
    private String storagePath;

    /**
     * These three fields use the replication job's own JobOptions types.
     */
    @Basic
    @Column(name = "DifferentialTrackingMode")
    private JobOptions.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;

    @Basic
    @Column(name = "DifferentialTrackingFallbackMode")
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode;

    @Basic
    @Column(name = "DifferentialTrackingFallbackBehavior")
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior;
}
