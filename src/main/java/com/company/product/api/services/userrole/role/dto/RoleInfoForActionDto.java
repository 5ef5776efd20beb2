/*
 * Returned by RoleManagement.getRoleInfoAction. All three counts are primitive ints, so they read
 * 0 when never set.
 */
package com.company.product.api.services.userrole.role.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What refers to a role before it is changed or deleted: its users, AD groups and the roles of its tenant.
 */
@Data
@Accessors(chain = true)
public class RoleInfoForActionDto {

    private int numberUsers;

    private int numberADGroups;

    private int numberRolesInTenant;
}
