/*
 * Returns the SAVE_JOB_RESULT of a save and the job's id. Lombok supplies the empty and
 * two-argument constructors.
 */
package com.company.product.api.services.job.management.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The outcome of saving a job and the job's id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class SaveJobResponseDto {

    private SAVE_JOB_RESULT result;
    private Long jobId;

    public enum SAVE_JOB_RESULT {
        OK,
        JOB_NOT_RUNNING,
        JOB_NOT_SAME_EXECUTION
    }

    /**
     * Adds a one-argument form next to Lombok's two-argument one. It sets only the result and
     * leaves jobId null.
     */
    public SaveJobResponseDto(SAVE_JOB_RESULT result) {
        this.result = result;
    }
}
