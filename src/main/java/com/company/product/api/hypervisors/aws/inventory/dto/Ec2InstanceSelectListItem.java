/*
 * Adds one flag to the shared select list item. An item can be built empty or from text, value and
 * flag in a single call.
 */
package com.company.product.api.hypervisors.aws.inventory.dto;

import com.company.product.api.model.SelectListItem;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An EC2 instance in a selection list; local marks the instance this product runs on.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class Ec2InstanceSelectListItem extends SelectListItem {

    /**
     * Lombok names the accessors isLocal and setLocal. Because of callSuper, equality compares
     * this flag as well as the inherited fields.
     */
    private boolean local;

    public Ec2InstanceSelectListItem(String text, String value, boolean local) {
        super(text, value);
        this.local = local;
    }
}
