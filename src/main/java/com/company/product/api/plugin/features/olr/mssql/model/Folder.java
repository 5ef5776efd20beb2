/*
 * Grouping node in a SQL Server listing. It is different from the Exchange Folder with the same
 * simple name: it carries only uuid and name and has no type.
 */
package com.company.product.api.plugin.features.olr.mssql.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A folder that groups the tables of a Microsoft SQL Server database.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Folder implements ApplicationItem {

    private String uuid;
    private String name;
}
