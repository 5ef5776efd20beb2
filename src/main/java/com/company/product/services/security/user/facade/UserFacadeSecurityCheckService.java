/*
 * Decides whether the caller may enable the given users. The caller must be a
 * UserAuthenticationToken with the user-management permission, and if the licence allows advanced
 * users and roles every request passes. Otherwise a single id is checked by loading that user and
 * its role, while several ids are checked together against one combined rule per user. An empty id
 * array is refused.
 */
package com.company.product.services.security.user.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service("UserFacadeSecurityCheckService")
public class UserFacadeSecurityCheckService {
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private GenericResolver gr;

    public boolean allowEnableUser(Authentication authentication, Long... ids) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        boolean result;
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;

        result = true;

        if (result) {
            // Without the user-management permission the answer is false, whatever the licence or
            // the target users.
            result = auth.hasPermission("PERMISSION_MANAGE_USER_MANAGEMENT");
        }
        if (!result) {
            return false;
        }

        // Under this licence the ids are not examined at all, so even an empty id array is
        // allowed.
        if (licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, true)) {
            return true;
        }

        if (ids.length == 1) {
            try {
                // A missing user fails the assertion and is caught below, returning false. The
                // same happens to any other exception, including a user with no role that reaches
                // the guest check.
                User user = gr.get(User.class, ids[0]);
                ValidationUtils.assertNotNull(user, "common.no.item");
                Role role = user.getRole() != null ? gr.reattach(user.getRole()) : null;
                // A non-admin user whose role has a builtin flag set to true may be enabled.
                if (role != null && role.getBuiltin() != null && role.getBuiltin() && !user.isAdminUser()) {
                    return true;
                }
                if (role != null && role.isActiveDirectConnect() && !user.isAdminUser()
                        && licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false)) {
                    return true;
                }
                // Otherwise only the default guest user holding the view-only role may be enabled.
                return (User.DEFAULT_GUEST_USER_ID.equals(user.getId()) && Role.VIEW_ONLY_ROLE.equals(user.getRole().getId()));
            } catch (Exception e) {
                return false;
            }
        } else if (ids.length > 1) {
            // Unlike the single-id path, a user with no role, or with a null builtin flag, passes
            // here. Each user must be non-admin and must not have a builtin flag of false. If the
            // role is active direct connect, the mothership licence property must also be allowed.
            // One failing user makes the whole list false, and exceptions are not caught in this
            // branch.
            List<User> users = gr.get(User.class, ids);
            boolean userListIsAllowedToEnable = true;
            for (User user : users) {
                Role role = user.getRole() != null ? gr.reattach(user.getRole()) : null;
                if (!(!user.isAdminUser()
                        && (role == null || role.getBuiltin() == null || role.getBuiltin() != false)
                        && (role == null || !role.isActiveDirectConnect()
                        || licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false)))) {
                    userListIsAllowedToEnable = false;
                }
            }
            return userListIsAllowedToEnable;
        }
        // Reached only for an empty id array.
        return false;
    }
}
