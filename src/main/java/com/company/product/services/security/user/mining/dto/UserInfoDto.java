/*
 * One row of the user list, filled by property name from the query's projections. The user's type
 * and state, the role's tenant type and the AD group's state keep their model enum types.
 */
package com.company.product.services.security.user.mining.dto;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the user list. The property names are the aliases of the list query's projections.
 */
@Getter
@Setter
public class UserInfoDto {
    private Long id;
    private String username;
    private Boolean isAdministrator;
    private String name;
    private User.TYPE userType;
    private User.STATE state;
    private String roleName;
    private Long roleId;
    private Role.TENANT_TYPE roleTenantType;
    private String roleTenantName;
    private String adGroupName;
    private ADGroup.STATE adGroupState;
    private String tenantUuid;
    private Long tenantId;
    private String tenantName;

    /**
     * Treats a null administrator flag as false.
     */
    public boolean isAdministrator() {
        return Boolean.TRUE.equals(isAdministrator);
    }
}
