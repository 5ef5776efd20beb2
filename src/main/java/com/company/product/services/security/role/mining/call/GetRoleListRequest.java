/*
 * Carries the filters of a role list query; a non-empty tids list overrides tid, and numberOfUsers
 * left at -1 disables the exact user-count filter.
 */
package com.company.product.services.security.role.mining.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.security.core.call.AbstractUserAndRoleRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetRoleListRequest extends AbstractUserAndRoleRequest {

    /**
     * Tenant that role is assigned to
     */
    private String tid;

    /**
     * Each entry is a tenant uuid, "-1" or "0", also read as tenant types by the DAO.
     */
    private List<String> tids;

    /**
     * Part of role name
     * Optional
     */
    private String roleName;

    /**
     * Optional
     */
    private String name;
    private ApiConstants.TENANT_TYPE tenantType;
    private String tenantName;

    /**
     * Optional
     */
    private long numberOfUsers = -1L;
}
