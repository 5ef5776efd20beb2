/*
 * With callSuper, Lombok's equals, hashCode and toString include the fields inherited from
 * ListRequest as well as the two below.
 */
package com.company.product.api.services.userrole.role.call;

import com.company.product.ui.api.filter.ListRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Page, filter and sort of the role list, with a range of the count of users; -1 leaves an end of
 * the range open.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class RoleListRequest extends ListRequest {

    /**
     * Both ends start at -1, so a request that never sets them asks for no bound on the user
     * count.
     */
    private int numberUserFrom = -1;

    private int numberUserTo = -1;
}
