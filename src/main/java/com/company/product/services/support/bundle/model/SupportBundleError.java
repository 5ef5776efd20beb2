/*
 * Maps one error recorded against a support bundle, with its type and a free text of up to 4096
 * characters.
 */
package com.company.product.services.support.bundle.model;

import com.company.product.constants.CommonConstants;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An error met while a support bundle was made or sent.
 */
@Entity
@Table(name = CommonConstants.TABLE_SUPPORT_BUNDLE_ERROR)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SupportBundleError {

    /**
     * Stored by ordinal, so constants may only be appended.
     */
    public enum TYPE {
        /**
         * The only type, so both a cancelled making and a failed send record GENERIC.
         */
        GENERIC
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Text", columnDefinition = "VARCHAR(4096)")
    private String text;

    /**
     * Owning side of SupportBundle.errors: the join column holds the bundle id and may not be
     * null, and the bundle is fetched lazily, only when this field is read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SupportBundleId", nullable = false)
    private SupportBundle supportBundle;
}
