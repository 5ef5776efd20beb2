/*
 * Returned by isMatchedPassword. The all-arguments constructor takes the two counts and then the
 * list, in declared order; the counts are int and read 0 until set.
 */
package com.company.product.api.services.selfbackup.dto;

import com.company.product.api.services.job.management.dto.SavepointDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How many of the savepoints the password opened and how many it didn't.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckCorrectSavepointPasswordResponse {

    private int matchedCount;

    private int notMatchedCount;

    private List<SavepointDto> successSavepoints;
}
