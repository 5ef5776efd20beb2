/*
 * Adds the role id and a permissions-edited flag to the shared save fields.
 */
package com.company.product.services.security.role.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateRoleRequest extends SaveRoleRequest {

    private Long id;
    private boolean permissionsChanged;
}
