/*
 * An immutable request built by Lombok's all-arguments constructor, taking the job first and then
 * the retention policy DTO; both are exposed through getters only.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.services.job.management.core.model.Job;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Saves the retention policy of a job that keeps its savepoints by schedule retention.
 */
@AllArgsConstructor
@Getter
public class SaveJobRetentionPolicyRequest {
    private final Job job;
    private final RetentionPolicyDto retentionPolicy;
}
