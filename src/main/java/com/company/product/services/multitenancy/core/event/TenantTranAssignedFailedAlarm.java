/*
 * Links the alarm to the tenant through ParameterAware with the tenant's id and resource type, and
 * lists the affected transporters by name in one string.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

/**
 * Raised when transporters could not be unassigned from a tenant.
 */
@EventObject(
        uuid = "12243969553FA6B276CDC290DB614D71",
        id = "mt.transporter.assign.failed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class TenantTranAssignedFailedAlarm extends AbstractEvent implements ParameterAware {

    // Shared tenant resource type, the right parameter of every instance.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long lParam;
    private final String tenantName;

    public TenantTranAssignedFailedAlarm(Tenant tenant, List<String> transporterNames) {
        this.lParam = tenant == null ? null : tenant.getId();
        // Id and name are fixed at construction for getLParam and getTenantName.
        this.tenantName = tenant == null ? null : tenant.getName();

        setL7Title("notification.mt.transporter.assign.failed.title", tenant.getName());
        // The names are joined as "a, b, c"; a single name stays as it is, and an empty list
        // yields an empty string.
        setL7Description("notification.mt.transporter.assign.failed.text", tenant.getName(), String.join(", ", transporterNames));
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
