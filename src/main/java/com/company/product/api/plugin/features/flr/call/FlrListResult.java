/*
 * Result of listing a path: the returned entries and a separate total. Lombok adds a no-argument
 * constructor, getters, chainable setters and toString.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.call.Result;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The files and folders under a listed path, and how many there are in all.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class FlrListResult implements Result {

    private FlrFile[] files;
    /**
     * The full count, kept apart from files.length; it is 0 after the no-argument constructor.
     */
    private int total;

    public FlrListResult(FlrFile[] files, int total) {
        this.files = files;
        this.total = total;
    }
}
