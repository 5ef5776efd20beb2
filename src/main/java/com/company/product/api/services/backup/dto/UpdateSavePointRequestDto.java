/*
 * Request holder for changing one savepoint: its id, a protection policy from SavepointDto, an
 * expiry as a Joda DateTime and a free-text description, all settable in a chain.
 */
package com.company.product.api.services.backup.dto;

import com.company.product.api.services.job.management.dto.SavepointDto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * How a savepoint is protected and described.
 */
@Data
@Accessors(chain = true)
public class UpdateSavePointRequestDto {

    private Long savePointId;
    private SavepointDto.PROTECTED_POLICY protectedPolicy;
    private DateTime expired;
    private String description;
}
