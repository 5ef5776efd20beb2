/*
 * Reports the outcome of a job removal. The Lombok constructors allow both an empty instance and
 * one built directly from a REMOVE_JOB_RESULT.
 */
package com.company.product.api.services.job.management.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether the job was removed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class RemoveJobResponseDto {

    private REMOVE_JOB_RESULT result;

    public enum REMOVE_JOB_RESULT {
        OK,
        CANNOT_LOCK
    }
}
