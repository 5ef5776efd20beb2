/*
 * Result holder of checkCorrectSavepointPassword. The all-args constructor takes successCount,
 * failedCount and successSavepoints in that order; for example, 2 opened and 1 not gives (2, 1, a
 * list of 2).
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * How many savepoints the password opens, how many it does not, and the ones it opens.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class CheckCorrectSavepointPasswordResponseDto {

    private int successCount;
    private int failedCount;
    private List<SavepointDto> successSavepoints;
}
