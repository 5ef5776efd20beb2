/*
 * Alarm for a failed create or update, tied through ParameterAware to the tenant's id and the
 * tenant resource type; the constructor picks the create or update wording and puts the given name
 * and reason into the message.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * Raised when a tenant could not be created or updated.
 */
@EventObject(
        uuid = "2B3FD9588B0F11BC5CA3F8D82CD5CD13",
        id = "mt.create.update.failed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class TenantCreateUpdateFailedAlarm extends AbstractEvent implements ParameterAware {

    // The tenant resource type is the same for every instance, so it is read once for the class.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long lParam;
    private final String tenantName;

    public TenantCreateUpdateFailedAlarm(Tenant tenant, String name, String reason, boolean isNew) {
        // A null tenant is allowed here: both fields stay null, and the message still uses the
        // name parameter.
        this.lParam = tenant == null ? null : tenant.getId();
        this.tenantName = tenant == null ? null : tenant.getName();

        // isNew true selects the create wording and false the update wording, looked up through
        // Lang before it becomes a title argument.
        setL7Title("notification.mt.create.update.failed.title", Lang.get(isNew ? "notification.mt.create.update.failed.create" : "notification.mt.create.update.failed.update"), name);
        // The reason goes through the inherited getReason before it reaches the description.
        setL7Description("notification.mt.create.update.failed.text", name, getReason(reason));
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
