/*
 * Holds a repository's summary as plain chained fields. The space figures and flags are boxed and
 * stay null until set, while the two ratios are primitives that read 0 when never set.
 */
package com.company.product.services.job.summary.facade.integration.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The summary of a repository as a job's target: its space in bytes, how it stores data, and
 * where it is.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositorySummaryDto {
    private Long size;
    private Long free;
    private Long allocated;
    private Long consumed;
    private Boolean attached;
    private ApiConstants.COMPRESSION compression;
    private Boolean deduplication;
    private int compressionRatio;
    private int deduplicationRatio;
    private String transporterName;
    private String path;
    private String dataStorageType;
    private String type;
    private String bucket;
    private String storageAccount;
    private String storageContainer;
}
