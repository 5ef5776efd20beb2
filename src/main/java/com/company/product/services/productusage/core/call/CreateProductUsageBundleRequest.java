/*
 * Carries the inputs for creating a product usage bundle: the requesting user, a transfer type, an
 * uninstall flag and a tenant. Setters return this so a request is built by chaining, and nothing
 * is validated here, so a field left unset reads back as null, or false for the uninstall flag.
 */
package com.company.product.services.productusage.core.call;

import com.company.product.api.support.productUsageBundle.ProductUsageBundleConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.multitenancy.tenant.model.Tenant;

public class CreateProductUsageBundleRequest {

    private User user;
    private ProductUsageBundleConstants.TRANSFER_TYPE transferType;
    private boolean isUninstall;
    private Tenant tenant;

    public User getUser() {
        return user;
    }

    public CreateProductUsageBundleRequest setUser(User user) {
        this.user = user;
        return this;
    }

    public ProductUsageBundleConstants.TRANSFER_TYPE getTransferType() {
        return transferType;
    }

    public CreateProductUsageBundleRequest setTransferType(ProductUsageBundleConstants.TRANSFER_TYPE transferType) {
        this.transferType = transferType;
        return this;
    }

    public boolean isUninstall() {
        return isUninstall;
    }

    /**
     * The parameter drops the is prefix while the field keeps it; isUninstall reads this same
     * field.
     */
    public CreateProductUsageBundleRequest setUninstall(boolean uninstall) {
        isUninstall = uninstall;
        return this;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public CreateProductUsageBundleRequest setTenant(Tenant tenant) {
        this.tenant = tenant;
        return this;
    }
}
