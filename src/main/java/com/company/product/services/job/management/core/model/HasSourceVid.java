/*
 * Lets code read the source VID of mixed items through one type.
 */
package com.company.product.services.job.management.core.model;

/**
 * An item that stands for an inventory item, named by its VID.
 */
public interface HasSourceVid {

    String getSourceVid();
}
