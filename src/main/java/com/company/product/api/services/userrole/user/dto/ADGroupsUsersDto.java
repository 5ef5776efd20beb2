/*
 * Input of UserManagement.assignTenantRoleForADGroupsOrUsers. Lombok's equals compares the group
 * id array by content.
 */
package com.company.product.api.services.userrole.user.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Assigns a role of a tenant to AD groups.
 */
@Data
@Accessors(chain = true)
public class ADGroupsUsersDto {

    private String tenantUuid;

    private Long roleId;

    private Long[] adGroupIds;
}
