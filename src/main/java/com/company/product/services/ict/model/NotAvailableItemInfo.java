/*
 * Pairs an item with the Hierarchical condition that makes it unavailable. Lombok supplies a
 * constructor taking the item and then the condition, plus getters and toString.
 */
package com.company.product.services.ict.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * An inventory item that is not available, with its condition.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class NotAvailableItemInfo {
    private final Identifiable item;
    private final Hierarchical.CONDITION condition;
}
