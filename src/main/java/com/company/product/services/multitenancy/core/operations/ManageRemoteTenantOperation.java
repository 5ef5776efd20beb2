/*
 * Decides whether a remote user's login request may proceed and builds the
 * CheckUserAuthenticationResponse. Checks run in a fixed order: user existence, state and
 * password; cleanup for deleted users without a tenant; tenant type and requested tenant UUID;
 * tenant enabled; tenant already used from another host and session; role type. The first failing
 * check returns a failure, usually after an alert on alerterMSPConnection. Any Throwable is
 * reported on the inherited alerter and returned as failOthers carrying its message.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ManageRemoteTenantOperation extends AbstractTenantOperation {
    @Autowired
    private UserService userService;
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerterMSPConnection;

    public CheckUserAuthenticationResponse checkUserAuthentication(CheckUserAuthenticationRequest request) {
        try {
            String username = request.getUsername();
            String password = request.getPassword();
            String stUuid = request.getStUuid();

            // Check user and tenant
            User user = userService.getByUsername(username);
            // A deleted user passes this gate only when an stUuid is supplied, leaving the next
            // block to handle it.
            if (user == null || user.isDisabled() || user.isSystemUser() || !user.isCorrectPassword(password) || (user.getDeleted() && StringUtils.isEmpty(stUuid))) {
                alerterMSPConnection.l7error("services.remote.tenant.bad.user", username, stUuid);
                // Only a missing user yields CREDENTIAL_NOT_EXIST. Disabled, system,
                // wrong-password and deleted-without-UUID cases all report INVALID_CREDENTIAL.
                return user == null ? CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.CREDENTIAL_NOT_EXIST) :
                        CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.INVALID_CREDENTIAL);
            }


            // A deleted user who still has a tenant skips this block and continues through the
            // tenant checks.
            if (user.getDeleted() && user.getTenant() == null && StringUtils.isNotEmpty(stUuid)) {
                RemoteTenantInfo remoteTenantInfo = gr.getSingleByAttribute(RemoteTenantInfo.class, null, RemoteTenantInfo.ST_UUID_FIELD, stUuid);
                if (remoteTenantInfo != null) {
                    //Cleanup the remoteTenantInfo if it exists but the user is deleted and has no tenant
                    gr.remove(new Identifiable[]{remoteTenantInfo});
                    // The stored info for this session UUID is removed before TENANT_DELETED is
                    // returned. A deleted user whose UUID matches nothing gets INVALID_CREDENTIAL
                    // instead.
                    return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.TENANT_DELETED);
                }
                return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.INVALID_CREDENTIAL);
            }

            Tenant tenant = user.getTenant() != null ? gr.reattach(user.getTenant()) : null;
            if (tenant == null || Tenant.TYPE.REMOTE_TENANT != tenant.getType() ||
                    (StringUtils.isNotEmpty(request.getTenantUuid()) && !tenant.getUuid().equals(request.getTenantUuid()))) {
                // One case only alerts and continues: the user's tenant is a valid remote tenant,
                // the requested tenant UUID differs, and no tenant has that UUID. Example: the
                // user's tenant is T1 and the request names T9, which does not exist, so checks go
                // on with T1. If T9 exists, CREDENTIAL_NOT_EXIST is returned.
                if (!(tenant == null || Tenant.TYPE.REMOTE_TENANT != tenant.getType()) && StringUtils.isNotEmpty(request.getTenantUuid())
                        && gr.getByUuid(Tenant.class, request.getTenantUuid()) == null) {
                    alerterMSPConnection.l7error("services.remote.tenant.new", request.getTenantUuid(), tenant.getUuid());
                } else {
                    alerterMSPConnection.l7error("services.remote.tenant.not.valid.user", username);
                    return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.CREDENTIAL_NOT_EXIST);
                }
            }

            // The tenant is non-null here, because every path with a null tenant has already
            // returned.
            if (!tenant.getStateInfo().getEnabled()) {
                alerterMSPConnection.l7error("services.remote.tenant.disabled", tenant.getName(), tenant.getUuid());
                return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.TENANT_DISABLED);
            }

            // The request fails only when both the source host and the session UUID differ from
            // the stored ones. Matching either one lets the request pass.
            if (tenant.getRemoteTenantInfo() != null && !StringUtils.equals(tenant.getRemoteTenantInfo().getLastUsedAddress(), request.getSourceHost()) &&
                    !StringUtils.equals(tenant.getRemoteTenantInfo().getStUuid(), request.getStUuid())) {
                alerterMSPConnection.l7error("services.remote.tenant.used.by.other", tenant.getName(), tenant.getUuid());
                return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.TENANT_USED);
            }

            // Check role
            Role role = user.getRole() !=null ? gr.reattach(user.getRole()) : null;
            if (role == null || Role.TYPE.REMOTE_TENANT != role.getType()) {
                // A role failure returns a localized message through failOthers and raises no
                // connection alert.
                return CheckUserAuthenticationResponse.failOthers(Lang.get("services.remote.tenant.not.remote.tenant.role"));
            }
            return CheckUserAuthenticationResponse.successAuthorization(tenant.getId(), tenant.getUuid(), user.getId(), user.getEmail());
        } catch (Throwable t) {
            // The inherited "AlerterMt" alerter is used here, not the connection alerter.
            alerter.error(t);
            return CheckUserAuthenticationResponse.failOthers(t.getMessage());
        }
    }
}
