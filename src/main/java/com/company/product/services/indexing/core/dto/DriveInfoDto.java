/*
 * Pairs a drive UUID with its mount point; Lombok generates chainable setters that return this.
 */
package com.company.product.services.indexing.core.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Drive info DTO
 *
 */
@Data
@Accessors(chain = true)
public class DriveInfoDto {
    private String driveUuid;
    private String mountPoint;
}
