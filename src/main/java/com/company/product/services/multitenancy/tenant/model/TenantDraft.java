/*
 * Keeps one open tenant wizard's pending picks as four JSON text columns, with a name and the time
 * the draft was added, so that other wizards can read the rows. The class neither parses nor
 * checks the JSON, and unlike Tenant it carries no second-level cache annotation, so every read
 * goes to the database.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * What a tenant wizard is about to assign to a new tenant, kept while the wizard is open so that
 * other wizards see those items as taken: the inventory, repositories and new local users, as
 * JSON. Drafts older than an hour are removed.
 */
@Entity
@Table(name = "TenantDraft")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class TenantDraft implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * Stored through the custom Hibernate type named here; nothing in this class sets it, so it is
     * null until the caller does.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Lob
    @Column(name = "JsonInventories")
    private String jsonInventories;

    @Lob
    @Column(name = "JsonRepositories")
    private String jsonRepositories;

    @Lob
    @Column(name = "JsonNewUsernames")
    private String jsonNewUsernames;

    @Lob
    @Column(name = "JsonNewEmails")
    private String jsonNewEmails;
}
