/*
 * Immutable value, built in field order, that names the master transporter and the tenant whose
 * copy is updated, plus a flag for raising a refresh alarm.
 */
package com.company.product.services.multitenancy.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Updates a tenant's copy of a transporter that the master assigned to it.
 */
@Getter
@ToString
@AllArgsConstructor
public class UpdateTenantTransporterRequest {
    private final String transporterMasterVid;
    private final String tenantUuid;
    private final boolean generateRefreshAlarm;
}
