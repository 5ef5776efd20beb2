/*
 * Adds no fields. The text and value constructor passes straight to SelectListItem, and the
 * annotation supplies the empty constructor.
 */
package com.company.product.api.hypervisors.backblaze.inventory.dto;

import com.company.product.api.model.SelectListItem;

import lombok.NoArgsConstructor;

/**
 * A Backblaze account or bucket in a selection list.
 */
@NoArgsConstructor
public class BackblazeSelectListItem extends SelectListItem {

    public BackblazeSelectListItem(String text, String value) {
        super(text, value);
    }
}
