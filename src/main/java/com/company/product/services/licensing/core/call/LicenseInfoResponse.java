/*
 * Mutable holder for installed license details, filled through Lombok-generated setters that each
 * return this instance for chaining.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.api.licensing.LicensingConstants;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@NoArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
public class LicenseInfoResponse {
    boolean installed;
    String serial;
    String client;
    LicensingConstants.TYPE type;
    LicensingConstants.PURPOSE purpose;
    LicensingConstants.VENDOR vendor;
    LicensingConstants.MAINTENANCE_MODE maintenanceMode;
    boolean hasExpiration;
    long expiresIn;
    long gracePeriodEndsIn;
    boolean hasMaintenanceEnd;
    long maintenanceEndsIn;
    /**
     * Boxed, unlike the other long fields, so it can stay null when unset.
     */
    Long maintenanceEndDate;
    /**
     * For boolean fields already starting with "is", Lombok drops the prefix: isLimitedMode() and
     * setLimitedMode().
     */
    boolean isLimitedMode;
    boolean isPerpetualWithSubscriptionLimitedMode;
}
