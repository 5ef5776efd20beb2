/*
 * Event for an enabled tenant that exposes the tenant's id and the tenant resource type through
 * ParameterAware and keeps the tenant name for getTenantName; the description names the tenant.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * Raised when a tenant was enabled.
 */
@EventObject(
        uuid = "DBB45D01F346BCFC1003519977F45C9F",
        id = "tenant.enabled",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class TenantEnabledEvent extends AbstractEvent implements ParameterAware {

    // Shared by all instances; the right parameter is always the tenant resource type.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long lParam;
    private final String tenantName;

    public TenantEnabledEvent(Tenant tenant) {
        // The id and name are read once at construction, so later setter calls on the Tenant
        // object do not change what the event returns.
        this.lParam = tenant == null ? null : tenant.getId();
        this.tenantName = tenant == null ? null : tenant.getName();

        setL7Title("event.mt.enabled.title");
        // The description takes the tenant's current name, not the desired name that the removal
        // alarm uses.
        setL7Description("event.mt.enabled.text", tenant.getName());
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return R_PARAM;
    }

    public String getTenantName() {
        return tenantName;
    }
}
