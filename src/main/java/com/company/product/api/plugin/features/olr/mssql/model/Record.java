/*
 * Table row model whose name is computed from its values, not stored.
 */
package com.company.product.api.plugin.features.olr.mssql.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A row of a Microsoft SQL Server table; its name is the value of its first column.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Record implements ApplicationItem {

    private String uuid;
    private String[] values;

    @Override
    public String getName() {
        // Values {"7", "Ann"} give "7". A null or empty array gives an empty string instead of an
        // exception.
        return values != null && values.length > 0 ? values[0] : "";
    }
}
