/*
 * Immutable holder of the job types supported for backup copy; Lombok generates its constructor,
 * getter, equals, hashCode and toString.
 */
package com.company.product.services.job.run.processing.strategy.jobObject.integration;

import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import lombok.Data;

@Data
public class GetSupportedBackupCopyTypesResponse {
    private final List<Job.TYPE> types;

}
