/*
 * Supplies the two item keys stored as Event.lParam and rParam, which the EventGenerator LR
 * methods take.
 */
package com.company.product.services.event.core.interfaces;

/**
 * An event tied to an item: lParam is usually the item id, rParam its type uuid.
 */
public interface ParameterAware {

    Long getLParam();

    Long getRParam();
}
