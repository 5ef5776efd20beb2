/*
 * Result holder of enableDataConsistencyCheck whose only field is one RESULT. new
 * EnableDataConsistencyCheckResponseDto(RESULT.OK) builds it through the all-args constructor.
 */
package com.company.product.api.services.job.management.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether the data consistency check could be turned on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class EnableDataConsistencyCheckResponseDto {

    private RESULT result;

    public enum RESULT {
        OK,
        CANNOT_LOCK
    }
}
