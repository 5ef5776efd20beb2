/*
 * Shared local-user fields for saving: name, password, email, description, role id and tenant
 * UUID, via chained setters.
 */
package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SaveLocalUserRequest {

    private String name;
    private String password;
    private String email;
    private String description;
    private Long roleId;
    private String tenantUuid;
}
