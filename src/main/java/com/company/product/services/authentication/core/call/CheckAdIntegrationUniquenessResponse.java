/*
 * A mutable result with chaining setters; both flags start false, so a response that is never
 * filled in reports not unique.
 */
package com.company.product.services.authentication.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether no other tenant maps the same directory groups, and whether the clash is in the admin
 * groups.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckAdIntegrationUniquenessResponse {
    private boolean unique;
    private boolean adminGroupsNotUnique;
}
