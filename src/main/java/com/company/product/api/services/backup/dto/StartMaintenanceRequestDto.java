/*
 * Request holder in which each task switch is a boxed Boolean, so a task can be true, false or
 * null, and unboxing an unset one throws NullPointerException.
 */
package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Starts maintenance of a repository: which tasks run.
 */
@Data
@Accessors(chain = true)
public class StartMaintenanceRequestDto {

    private Long id;
    private Boolean selfHealing;
    private Boolean spaceReclaim;
    private Boolean verifyBackups;
    private Boolean interruptSpaceReclaim;
}
