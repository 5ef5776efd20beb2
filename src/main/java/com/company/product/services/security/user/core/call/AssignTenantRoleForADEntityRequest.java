/*
 * Holds a tenant UUID, a role id and the AD group ids that the role applies to.
 */
package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AssignTenantRoleForADEntityRequest {

    private String tenantUuid;
    private Long roleId;
    private Long[] adGroupIds;
}
