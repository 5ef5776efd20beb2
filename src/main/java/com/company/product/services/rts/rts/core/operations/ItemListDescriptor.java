package com.company.product.services.rts.rts.core.operations;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One page of the items listed under an application path, and their total.
 */
@Getter
@AllArgsConstructor
@ToString
public class ItemListDescriptor<T> {

    /**
     * The items of the page asked for.
     */
    private final List<T> items;

    /**
     * How many items there are in all.
     */
    private final int total;
}
