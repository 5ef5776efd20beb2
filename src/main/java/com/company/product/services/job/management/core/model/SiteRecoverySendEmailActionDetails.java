/*
 * Keeps the attachments of one email action as a map saved in a collection table, one row per
 * entry, loaded eagerly with the details. Keys are unique, so put("a.pdf", "one.pdf") followed by
 * put("a.pdf", "two.pdf") leaves one row holding two.pdf. The LinkedHashMap order holds only until
 * the entity is reloaded, since the mapping sets no order. Lombok supplies chained accessors.
 */
package com.company.product.services.job.management.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Details of a site recovery action that sends an email with attached files.
 */
@Entity
@Table(name = "SiteRecoverySendEmailActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoverySendEmailActionDetails {

    /**
     * Null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The attached files: the name each is stored under in the site recovery folder, mapped to
     * the name it was uploaded with.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "SiteRecoverySendEmailActionDetailsAttachments",
        joinColumns = @JoinColumn(name = "SiteRecoverySendEmailActionDetailsId"))
    @MapKeyColumn(name = "FileName")
    @Column(name = "OriginalName")
    private Map<String, String> attachments = new LinkedHashMap<>();
}
