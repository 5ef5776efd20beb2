/*
 * Request holder for postMessage: a job id plus one JOB_MESSAGE value.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A message for a running job.
 */
@Data
@Accessors(chain = true)
public class PostMessageRequestDto {

    private Long jobId;
    private JOB_MESSAGE message;

    public enum JOB_MESSAGE {
        DISCARD
    }
}
