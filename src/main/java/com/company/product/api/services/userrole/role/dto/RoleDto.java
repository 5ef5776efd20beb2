/*
 * Input bean for createRole and updateRole. permissionsChanged is a separate flag beside the
 * permissions list and defaults to false.
 */
package com.company.product.api.services.userrole.role.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A role to create or update.
 */
@Data
@Accessors(chain = true)
public class RoleDto {

    private Long id;

    private String name;

    private String description;

    private String tenantUuid;

    private List<String> permissions;

    private boolean permissionsChanged;
}
