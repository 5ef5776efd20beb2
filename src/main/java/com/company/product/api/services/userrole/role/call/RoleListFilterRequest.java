/*
 * Parameter bean for getRolesWithPermissionFilter. All three fields are references, so any of them
 * is null until set.
 */
package com.company.product.api.services.userrole.role.call;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lists the roles of a tenant that a role's users may be moved to: all but the given role.
 */
@Data
@Accessors(chain = true)
public class RoleListFilterRequest {

    private Long roleId;

    private String tid;

    private ApiConstants.TENANT_TYPE tenantType;
}
