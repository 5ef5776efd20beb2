/*
 * Adds one flag to the generic operation check; the copy constructor lifts an existing check into
 * this subtype so the flag can then be set with a chained setter.
 */
package com.company.product.api.services.backup.dto;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Whether a backup object or savepoint may be removed, and whether objects that jobs use may be.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class CheckBackupObjectResponseDto extends OperationCheckResponseDto {

    private boolean canRemoveBackupObjectsUsedByJob;

    /**
     * Copies all three inherited fields. The super constructor takes only blocking items and
     * owning job, so checkedItem must be set afterwards or it stays null, and a null check throws
     * NullPointerException.
     */
    public CheckBackupObjectResponseDto(OperationCheckResponseDto check) {
        super(check.getBlockingItems(), check.getOwningJob());
        setCheckedItem(check.getCheckedItem());
    }
}
