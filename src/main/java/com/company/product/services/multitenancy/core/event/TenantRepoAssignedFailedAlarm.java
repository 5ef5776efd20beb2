/*
 * Alarm for a repository assignment or unassignment that failed for a tenant; through
 * ParameterAware it points at the tenant's id and the tenant resource type, and its text lists the
 * repository vids involved.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

/**
 * Raised when repositories could not be assigned to, or unassigned from, a tenant.
 */
@EventObject(
        uuid = "B2521334B104509C113FD87506ACAC50",
        id = "mt.repository.assign.failed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class TenantRepoAssignedFailedAlarm extends AbstractEvent implements ParameterAware {

    // Shared tenant resource type, the right parameter of every instance.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long lParam;
    private final String tenantName;

    public TenantRepoAssignedFailedAlarm(Tenant tenant, boolean assigning, List<String> repositoryVids) {
        this.lParam = tenant == null ? null : tenant.getId();
        // The id and name are taken once here and back getLParam and getTenantName.
        this.tenantName = tenant == null ? null : tenant.getName();

        setL7Title("notification.mt.repository.assign.failed.title", tenant.getName());
        // assigning picks the assigned or unassigned phrase; the vids are joined with a comma and
        // a space, so ["r1", "r2"] becomes "r1, r2", and an empty list gives an empty string.
        setL7Description("notification.mt.repository.assign.failed.text", tenant.getName(), Lang.get(assigning ? "notification.mt.repository.assign.failed.assigned" : "notification.mt.repository.assign.failed.unassigned"), String.join(", ", repositoryVids));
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
