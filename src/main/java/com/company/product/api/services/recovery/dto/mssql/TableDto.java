/*
 * Lists a table beside the base fields, with the name of its database in dbName. The implicit
 * no-argument constructor and chained setters build it.
 */
package com.company.product.api.services.recovery.dto.mssql;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A table of a SQL Server database.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TableDto extends RecoverableItemDto {

    private String dbName;
}
