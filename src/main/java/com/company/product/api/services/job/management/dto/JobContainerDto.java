/*
 * Container holder used in JobDto.containers. targetVid is an array while targetStorageVid is one
 * String, and position and launchIntoEc2Classic are boxed, so they can be null.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A container of a job, such as a vApp, and where it goes.
 */
@Data
@Accessors(chain = true)
public class JobContainerDto {

    private Long id;
    private String sourceVid;
    private Integer position;
    private String targetInstanceType;
    private Boolean launchIntoEc2Classic;
    private String targetPath;
    private String[] targetVid;
    private String targetStorageVid;
}
