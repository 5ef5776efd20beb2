/*
 * Describes an enable or disable change for the listed tenant UUIDs, with old and new reasons and
 * whether to fail on error; Lombok supplies chained setters.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class SetEnabledStateRequest {
    private boolean enable;
    private boolean failOnError;
    private MultitenancyConstants.STATE_CHANGE_REASON oldReason;
    private MultitenancyConstants.STATE_CHANGE_REASON reason;

    private List<String> targetTenantUuids;
}
