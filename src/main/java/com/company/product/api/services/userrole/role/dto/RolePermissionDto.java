/*
 * Returned by getRolePermission, and as a list by getRoleByType. It holds both the role type and
 * the tenant type.
 */
package com.company.product.api.services.userrole.role.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A role with its permissions.
 */
@Data
@Accessors(chain = true)
public class RolePermissionDto {

    private Long id;

    private String name;

    private String[] permissions;

    private ApiConstants.ROLE_TYPE roleType;

    private ApiConstants.TENANT_TYPE tenantType;
}
