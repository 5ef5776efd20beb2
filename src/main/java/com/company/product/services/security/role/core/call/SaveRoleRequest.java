/*
 * Holds a role's name, description, tenant and permissions, with chained Lombok accessors. The
 * list overload of setPermissions stores the list as an array.
 */
package com.company.product.services.security.role.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The fields that creating and updating a role share.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveRoleRequest {

    private String name;
    private String description;
    private String tenantUuid;
    private boolean masterTenant;
    private String[] permissions;

    /**
     * The permissions as the role editor sends them; kept as an array. A null list clears them.
     */
    public SaveRoleRequest setPermissions(List<String> permissions) {
        // toArray(new String[0]) sizes the new array from the list, so an empty list gives an
        // empty array, not null.
        this.permissions = permissions == null ? null : permissions.toArray(new String[0]);
        return this;
    }
}
