/*
 * Holds a row as two parallel arrays, so columnNames[i] names values[i]. Callers must keep both
 * arrays the same length.
 */
package com.company.product.api.services.recovery.dto.mssql;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * The columns and values of a row of a SQL Server table, in the same order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class RecordExtendedInfoDto extends OlrExtendedInfoDto {

    private String[] columnNames;

    private String[] values;
}
