/*
 * Grants collection only on the caller's authentication: the request argument plays no part in the
 * decision.
 */
package com.company.product.services.inventory.facade;

import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Decides who may collect an inventory view: a signed-in user allowed to see the inventory, as for
 * the other inventory calls.
 */
@Service("InventoryFacadeSecurityCheckService")
public class InventoryFacadeSecurityCheckService {

    public boolean canCollect(Authentication authentication, CollectInventoryRequest request) {
        // Any other Authentication type, or a null one, fails the instanceof test, so
        // hasPermission is never reached for it and the caller is refused.
        return authentication instanceof UserAuthenticationToken
                && ((UserAuthenticationToken) authentication).hasPermission("PERMISSION_VIEW_BASIC_INVENTORY");
    }
}
