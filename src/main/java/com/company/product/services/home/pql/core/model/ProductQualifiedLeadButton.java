/*
 * A JPA entity with field access and Lombok chained accessors; one row per button uuid.
 */
package com.company.product.services.home.pql.core.model;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A product-qualified-lead button whose popup was opened on its own once, so that it is not opened
 * again on page load.
 */
@Entity
@Table(name = CommonConstants.TABLE_PRODUCT_QUALIFIED_LEAD_BUTTONS)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class ProductQualifiedLeadButton {

    /**
     * Filled by the database identity column on insert; null until the entity is saved.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Declared unique, one row per button.
     */
    @Basic @Column(name = "Uuid", nullable = false, unique = true)
    private String uuid;

    @Column(name = "Added") @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;
}
