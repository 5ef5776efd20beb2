/*
 * Immutable pair of a step state and a full-backup flag; Lombok builds the constructor with its
 * arguments in field order, state then fullBackup, plus a getter for each.
 */
package com.company.product.services.job.executionStep.dto;

import com.company.product.services.job.executionStep.model.JobExecutionStep;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How the last step of a job for one source ended, and whether it made a full backup.
 */
@AllArgsConstructor
@Getter
public class JobExecutionStepStateAndFullBackupDto {
    private final JobExecutionStep.STATE state;
    private final Boolean fullBackup;
}
