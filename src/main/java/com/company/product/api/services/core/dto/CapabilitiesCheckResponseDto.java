/*
 * Holds two independent reason strings with chained setters, so one may be set while the other
 * stays null.
 */
package com.company.product.api.services.core.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Why capabilities of a transporter are still in use; a null reason means none is.
 */
@Data
@Accessors(chain = true)
public class CapabilitiesCheckResponseDto {

    private String repositoryReason;
    private String vmwareVsphereSupportReason;
}
