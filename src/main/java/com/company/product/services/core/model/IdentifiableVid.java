/*
 * Single-getter interface that exposes the vid as a String.
 */
package com.company.product.services.core.model;

/**
 * An item that knows its own vid.
 */
public interface IdentifiableVid {

    String getVid();
}
