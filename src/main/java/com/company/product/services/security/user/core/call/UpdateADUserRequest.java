/*
 * Update fields for an AD user, with flags telling whether the role changed and whether
 * permissions apply.
 */
package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateADUserRequest {

    private Long id;
    private String description;
    private Long roleId;
    private boolean twoFaEnabled;
    private boolean roleChanged;
    private boolean applyPermissions;
}
