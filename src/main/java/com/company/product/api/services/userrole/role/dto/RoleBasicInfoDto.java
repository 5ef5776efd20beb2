/*
 * Row bean for role lists. The Boolean flags are boxed and may be null, while numberUsers is a
 * primitive int that reads 0 when unset.
 */
package com.company.product.api.services.userrole.role.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A role in a list: its type, tenant, count of users and whether it is disabled.
 */
@Data
@Accessors(chain = true)
public class RoleBasicInfoDto {

    private Long id;

    private String name;

    private ApiConstants.ROLE_TYPE type;

    private ApiConstants.TENANT_TYPE tenantType;

    private Boolean administrator;

    private Boolean disabled;

    private Boolean activeDirectConnect;

    private int numberUsers;

    /**
     * The tenant is carried three ways, by id, uuid and name, each filled on its own.
     */
    private Long tenantId;

    private String tenantUuid;

    private String tenantName;
}
