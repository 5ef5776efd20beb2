/*
 * Describes one storage target with its space figures, online state, kind and location;
 * GroupInfoDto and JobInfoDto hold collections of these.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A storage that jobs write to: its space, state, kind and location.
 */
@Data
@Accessors(chain = true)
public class StorageInfoDto {

    private String vid;
    private String name;
    /**
     * free, size and used are boxed and can be null; infiniteSize marks a storage whose size is
     * not bounded.
     */
    private Long free;
    private Long size;
    private boolean infiniteSize;
    private Long used;
    private boolean online;
    private ApiConstants.STATE state;
    private String type;
    private String location;
}
