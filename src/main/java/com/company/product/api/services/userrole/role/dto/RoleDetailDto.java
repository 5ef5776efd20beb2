/*
 * Detail bean returned by RoleManagement.getRole. Lombok's equals and hashCode compare the
 * permissions array by content.
 */
package com.company.product.api.services.userrole.role.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A role with its permissions, its tenant and what refers to it.
 */
@Data
@Accessors(chain = true)
public class RoleDetailDto {

    private Long id;

    private String name;

    private String description;

    private ApiConstants.TENANT_TYPE tenantType;

    private boolean administrator;

    private String[] permissions;

    private String tenantUuid;

    private String tenantName;

    private int numberUsers;

    private int numberADGroups;

    /**
     * Primitive flag, so Lombok names its getter isHasReferenceFromMultiTenants.
     */
    private boolean hasReferenceFromMultiTenants;
}
