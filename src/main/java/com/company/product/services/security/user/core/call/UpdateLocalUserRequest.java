/*
 * Update fields for a local user, including login, password and two-factor state with its email
 * status. Flags tell whether the role changed and whether to apply permissions; all are set
 * through chained Lombok setters.
 */
package com.company.product.services.security.user.core.call;

import com.company.product.services.authentication.user.model.TwoFaInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateLocalUserRequest {

    private Long id;
    private String username;
    private String name;
    private String email;
    private String description;
    private Long roleId;
    private String password;
    private boolean twoFaEnabled;
    private TwoFaInfo.TWO_FA_EMAIL_STATUS emailStatus;
    private boolean roleChanged;
    private boolean applyPermissions;
}
