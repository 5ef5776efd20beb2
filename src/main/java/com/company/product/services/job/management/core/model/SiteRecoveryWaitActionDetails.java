/*
 * Maps a wait action's details to a row that holds only its generated key; Lombok supplies chained
 * accessors.
 */
package com.company.product.services.job.management.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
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
 * Details of a site recovery wait action. The action's own settings say how long it waits; the
 * details hold nothing more.
 */
@Entity
@Table(name = "SiteRecoveryWaitActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryWaitActionDetails {

    /**
     * Assigned by the database on insert, so it stays null until the details are saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

}
