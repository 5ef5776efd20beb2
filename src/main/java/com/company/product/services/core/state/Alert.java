/*
 * Maps one alert row to a JPA entity through field access, cached in Hibernate's second-level
 * cache with read-write concurrency. Only the error code must be present. The title and
 * description are bounded text columns, and the database assigns the id.
 */
package com.company.product.services.core.state;

import com.company.product.constants.CommonConstants;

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
 * The problem that an item's state shows: an error code, a title and a description. The state
 * info of an item holds at most one.
 */
@Entity
@Table(name = CommonConstants.TABLE_STATE_ALERT)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Alert {

    /**
     * The database generates the id through an identity column, so it stays null until the alert
     * is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column rejects null, but the public constructor does not check, so a null code surfaces
     * only when the alert is flushed to the database.
     */
    @Basic
    @Column(name = "ErrorCode", nullable = false)
    private Long errorCode;

    /**
     * Titles are limited to 4096 characters and descriptions to 16384.
     */
    @Basic
    @Column(name = "Title", length = 4096)
    private String title;

    @Basic
    @Column(name = "Description", length = 16384)
    private String description;

    /**
     * The protected no-argument constructor exists for Hibernate, and application code uses the
     * three-argument one.
     */
    protected Alert() {
        /* for Hibernate */
    }

    public Alert(Long errorCode, String title, String description) {
        this.errorCode = errorCode;
        this.title = title;
        this.description = description;
    }

    @Override
    public String toString() {
        // The description is left out, which keeps log lines short even for long texts.
        return "Alert{errorCode=" + errorCode + ", title=" + title + "}";
    }
}
