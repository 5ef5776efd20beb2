/*
 * Spring bean, named so that security expressions can reference it, that decides save and remove
 * access for transporters. Both entry points reduce to isAllowed on an id. The user's permission
 * is checked first. Only with multitenancy on and a valid id is the stored transporter's tenant
 * placement checked.
 */
package com.company.product.services.transporter.facade;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * The checks the transporter facades name in their @PreAuthorize rules: a user may save or
 * remove a transporter when the user manages transporters and, with multitenancy, owns it: the
 * master tenant the transporters that are not given to a tenant, a tenant its own ones but not
 * those the master tenant assigned to it.
 */
@Service("TransporterFacadeSecurityCheckService")
public class TransporterFacadeSecurityCheckService {

    @Autowired
    private GenericResolver gr;

    public boolean canSave(Authentication authentication, TransporterHostDto dto) {
        // A null DTO is checked as a null id.
        return isAllowed(authentication, dto == null ? null : dto.getId());
    }

    public boolean canRemove(Authentication authentication, Long id) {
        return isAllowed(authentication, id);
    }

    private boolean isAllowed(Authentication authentication, Long id) {
        // Any other kind of Authentication, or a user without the manage permission, is refused
        // before the id is looked at.
        if (!(authentication instanceof UserAuthenticationToken)
                || !((UserAuthenticationToken) authentication).hasPermission("PERMISSION_MANAGE_TRANSPORTERS")) {
            return false;
        }
        // With no valid id, or with multitenancy off, the permission alone decides.
        if (!ValidationUtils.isValidId(id) || !MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return true;
        }
        TransporterHost transporterHost = gr.get(TransporterHost.class, id);
        // An id with no stored transporter fails here through assertNotNull instead of returning
        // false.
        ValidationUtils.assertNotNull(transporterHost, "common.no.item");
        if (AuthenticationInfoService.isCurrentUserMasterTenant()) {
            // A master-tenant user passes when isMasterTenant holds; otherwise the user passes
            // only for a transporter with no master tenant vid.
            return MultitenancyInfoService.isMasterTenant() || transporterHost.getMasterTenantVid() == null;
        }
        // Any other user passes unless MultiTenantUtils reports the transporter as assigned.
        return !MultiTenantUtils.isAssignedTransporter(transporterHost);
    }
}
