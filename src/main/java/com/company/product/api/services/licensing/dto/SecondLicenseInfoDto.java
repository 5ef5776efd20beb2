/*
 * Carries the second license's flags and remaining times through chained setters.
 */
package com.company.product.api.services.licensing.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * State of the second license, which a standalone tenant reports to its MSP.
 */
@Data
@Accessors(chain = true)
public class SecondLicenseInfoDto {

    private boolean installed;

    private boolean hasExpiration;

    private long expiresIn;

    private boolean hasMaintenanceEnd;

    private long maintenanceEndsIn;

    /**
     * A nullable Long, unlike the primitive maintenanceEndsIn, so it stays null when no end date
     * was set.
     */
    private Long maintenanceEndDate;

    private boolean limitedMode;

    private boolean perpetualWithSubscriptionLimitedMode;
}
