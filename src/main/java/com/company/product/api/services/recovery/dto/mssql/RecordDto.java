/*
 * Lists a table row by its values. The constructor stores only the array, so name and the other
 * base fields must be set separately.
 */
package com.company.product.api.services.recovery.dto.mssql;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A row of a SQL Server table; it is named by its first value.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class RecordDto extends RecoverableItemDto {

    /**
     * The array is kept as given, not copied, so later changes by the caller show here.
     */
    private String[] values;

    public RecordDto(String[] values) {
        this.values = values;
    }
}
