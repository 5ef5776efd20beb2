/*
 * Row holder returned by getListJobs and held in MergeJobResponseDto.mergeJobDtos. storages is
 * typed as Collection, so any list or set can be stored, and every boolean flag is a primitive
 * that defaults to false.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A job that takes part in a merge or blocks it.
 */
@Data
@Accessors(chain = true)
public class MergeJobDto {

    private Long id;
    private String vid;
    private String name;
    private ApiConstants.JOB_TYPE jobType;
    private String mergeJobSlot;
    private ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType;
    private boolean fromBackup;
    private boolean editingJob;
    private Collection<StorageInfoDto> storages;
    private boolean usingBackupEncryption;
    private boolean hasLatestSavepointEncrypted;
}
