package com.company.product.services.security.role.core.call;

/**
 * A new role: only the fields shared with updates.
 */
public class CreateRoleRequest extends SaveRoleRequest {
}
