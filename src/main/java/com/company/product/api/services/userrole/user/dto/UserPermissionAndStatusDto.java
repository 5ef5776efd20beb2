/*
 * Returned by getPermissionAndStatusUser. deActive is a boxed Boolean that may be null, while
 * permissionChange defaults to false.
 */
package com.company.product.api.services.userrole.user.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether a user is no longer active, and whether its permissions changed.
 */
@Data
@Accessors(chain = true)
public class UserPermissionAndStatusDto {

    private Boolean deActive;

    private boolean permissionChange;
}
