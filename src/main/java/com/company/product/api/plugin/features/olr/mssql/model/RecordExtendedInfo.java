/*
 * Holds one row as two arrays, with columnNames[i] naming values[i]. Nothing here checks that the
 * arrays are non-null or have the same length.
 */
package com.company.product.api.plugin.features.olr.mssql.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The column names and values of a Microsoft SQL Server table row.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RecordExtendedInfo implements ApplicationItemExtendedInfo {

    private String[] columnNames;
    private String[] values;
}
