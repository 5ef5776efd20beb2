/*
 * Implemented by per-entity enums such as CertificateFilter; FilterUtils joins field and subField
 * into a dotted path.
 */
package com.company.product.services.core.dao;

/**
 * A field that a list of entities can be filtered and sorted by: its entity attribute, an
 * optional attribute below it, and how a value given as text is turned into the attribute's type.
 */
public interface BasicFilter {

    String getField();

    String getSubField();

    Object castValue(String o) throws NoSuchFieldException;
}
