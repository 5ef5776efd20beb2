/*
 * Both the Lombok no-argument constructor and the text-and-value constructor defer to
 * SelectListItem; the class adds nothing else.
 */
package com.company.product.api.hypervisors.s3compatible.inventory.dto;

import com.company.product.api.model.SelectListItem;

import lombok.NoArgsConstructor;

/**
 * An S3 compatible account or bucket in a selection list.
 */
@NoArgsConstructor
public class S3CompatibleSelectListItem extends SelectListItem {

    public S3CompatibleSelectListItem(String text, String value) {
        super(text, value);
    }
}
