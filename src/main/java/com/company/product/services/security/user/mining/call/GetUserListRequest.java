/*
 * Filter and paging criteria for the user list, on top of the shared user-and-role request fields.
 * It holds tenant, name, username, email, free-text all, role ids in roldIds, group, local-only
 * flag and allowed states.
 */
package com.company.product.services.security.user.mining.call;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.security.core.call.AbstractUserAndRoleRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetUserListRequest extends AbstractUserAndRoleRequest {

    private boolean masterTenant;
    private String tid;
    private String name;
    private String username;
    private String email;
    private String all;
    private List<Long> roldIds;
    private Long groupId;
    private boolean localUser;
    private List<User.STATE> states;
}
