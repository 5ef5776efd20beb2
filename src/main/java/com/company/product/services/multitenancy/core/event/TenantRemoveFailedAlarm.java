/*
 * Alarm for a failed removal, linked through ParameterAware to the tenant's id and the tenant
 * resource type; the message names the tenant by its desired name and adds the reason.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * Raised when a tenant could not be removed.
 */
@EventObject(
        uuid = "4E1B8A222F0D797503C013EFF7F472FF",
        id = "mt.remove.failed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class TenantRemoveFailedAlarm extends AbstractEvent implements ParameterAware {

    // The same tenant resource type for every instance.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long lParam;
    private final String tenantName;

    public TenantRemoveFailedAlarm(Tenant tenant, String reason) {
        this.lParam = tenant == null ? null : tenant.getId();
        // The stored name is the current name, while the title and description below use
        // getNameDesired, so getTenantName and the text can differ.
        this.tenantName = tenant == null ? null : tenant.getName();

        setL7Title("notification.mt.remove.failed.title", tenant.getNameDesired());
        // The reason goes through the inherited getReason before it reaches the description.
        setL7Description("notification.mt.remove.failed.text", tenant.getNameDesired(), getReason(reason));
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
