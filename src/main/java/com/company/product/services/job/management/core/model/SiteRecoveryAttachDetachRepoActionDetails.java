/*
 * Lombok generates chained getters and setters that return this; the id is assigned by the
 * database on insert.
 */
package com.company.product.services.job.management.core.model;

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

/**
 * Details of a site recovery action that attaches or detaches a repository.
 */
@Entity
@Table(name = "SiteRecoveryAttachDetachRepoActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryAttachDetachRepoActionDetails {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not nullable, so a repository VID must be set before the row is saved.
     */
    @Basic
    @Column(name = "RepositoryVid", nullable = false)
    private String repositoryVid;
}
