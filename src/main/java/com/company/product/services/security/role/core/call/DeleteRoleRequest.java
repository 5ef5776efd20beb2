/*
 * Holds two role ids, old and new, with chained setters for fluent building.
 */
package com.company.product.services.security.role.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DeleteRoleRequest {

    private Long oldRoleId;
    private Long newRoleId;
}
