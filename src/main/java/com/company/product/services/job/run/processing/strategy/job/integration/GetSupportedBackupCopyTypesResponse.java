/*
 * Wraps the list of backup copy job types an integration reports; Lombok supplies the constructor
 * for the final field and the accessors.
 */
package com.company.product.services.job.run.processing.strategy.job.integration;

import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import lombok.Data;

/**
 * The backup copy job types an integration runs with the job run strategy.
 */
@Data
public class GetSupportedBackupCopyTypesResponse {
    private final List<Job.TYPE> types;
}
