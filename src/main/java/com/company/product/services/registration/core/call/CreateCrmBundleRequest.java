/*
 * Input for building a user's registration bundle: the user plus two CrmBundleConstants choices,
 * set through chained setters.
 */
package com.company.product.services.registration.core.call;

import com.company.product.api.support.crmBundle.CrmBundleConstants;
import com.company.product.services.authentication.user.model.User;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for the registration (CRM) bundle of a user.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateCrmBundleRequest {

    /**
     * The user the bundle registers.
     */
    private User user;

    /**
     * Passed on as given; it is null when not set, since no default is assigned.
     */
    private CrmBundleConstants.TRANSFER_TYPE transferType;

    private CrmBundleConstants.ORDER_TYPE orderType;
}
