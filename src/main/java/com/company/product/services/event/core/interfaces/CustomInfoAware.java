/*
 * Exposes an event's extra payload as a raw byte array, matching the binary CustomInfo column of
 * Event.
 */
package com.company.product.services.event.core.interfaces;

/**
 * An event that stores extra data with its record.
 */
public interface CustomInfoAware {

    byte[] getCustomInfo();

    void setCustomInfo(byte[] customInfo);
}
