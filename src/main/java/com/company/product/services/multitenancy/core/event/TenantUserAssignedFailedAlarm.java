/*
 * Alarm that ties a failed user change to the tenant through ParameterAware with the tenant's id
 * and resource type; its text names the users and, through FAILED_TYPE, which kind of change
 * failed.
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
 * Raised when users of a tenant could not be added, edited or deleted while the tenant was saved.
 */
@EventObject(
        uuid = "49E0E4605D932696F021A1E14D0A7083",
        id = "mt.user.assign.failed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class TenantUserAssignedFailedAlarm extends AbstractEvent implements ParameterAware {

    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long lParam;
    // Both fields are set once in the constructor for getLParam and getTenantName.
    private final String tenantName;

    // Which user change failed; the constant's lower-cased name completes the message key for the
    // phrase, so each constant needs a matching key.
    public enum FAILED_TYPE {
        ADDED,
        EDITED,
        DELETED
    }

    public TenantUserAssignedFailedAlarm(Tenant tenant, List<String> usernames, FAILED_TYPE failedType) {
        this.lParam = tenant == null ? null : tenant.getId();
        this.tenantName = tenant == null ? null : tenant.getName();

        setL7Title("notification.mt.user.assign.failed.title", tenant.getName());
        // For example, EDITED gives the key "notification.mt.user.assign.failed.edited"; the
        // usernames are joined with ", " before the phrase.
        setL7Description("notification.mt.user.assign.failed.text", tenant.getName(), String.join(", ", usernames), Lang.get("notification.mt.user.assign.failed." + failedType.name().toLowerCase()));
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
