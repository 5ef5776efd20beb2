package com.company.product.api.services.userrole.user.call;

import com.company.product.ui.api.filter.ListRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Page, filter and sort of the user list; the filter names the tenant, group, status, role and
 * the searched texts.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UserListRequest extends ListRequest {
}
