/*
 * Identifies the tenant and the standalone instance by uuid, as plain strings that start null.
 */
package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks the MSP to remove the remote tenant of a standalone instance.
 */
@Data
@Accessors(chain = true)
public class AskRemoveRemoteTenant {

    private String tenantUuid;

    private String stUuid;
}
