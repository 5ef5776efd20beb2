/*
 * Returns the items of a listed path as an array, with a separate total. The total is an Integer
 * counted apart from the array, so it need not equal items.length. The no-argument constructor
 * leaves both fields null.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The items under a listed path, and how many there are in all.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class OlrListResult implements Result {

    private ApplicationItem[] items;
    private Integer total;

    public OlrListResult(ApplicationItem[] items, Integer total) {
        this.items = items;
        this.total = total;
    }
}
