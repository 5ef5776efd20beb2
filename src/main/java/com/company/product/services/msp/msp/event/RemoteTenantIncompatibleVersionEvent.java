/*
 * Defines a non-transient platform event with the mt920 id that allows info, error and warning
 * severities. Its constructor stores the tenant id as lParam and passes the tenant name to the
 * localized title and description keys. Through ParameterAware it exposes that id and the shared
 * rParam, the tenant resource type UUID.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "E96712ED557F46859022A75AB340AE47", id = "mt920", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class RemoteTenantIncompatibleVersionEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so every instance shares one value, read once when the class loads.
    private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

    public RemoteTenantIncompatibleVersionEvent(Long tenantId, String tenantName) {
        // Only the id is kept in a field; the name is used only as the argument of the localized
        // texts.
        lParam = tenantId;
        setL7Title("notification.mt920.title", tenantName);
        setL7Description("notification.mt920.description", tenantName);
    }

    /**
     * @return the lParam
     */
    public Long getLParam() {
        return lParam;
    }

    /**
     * @return the rParam
     */
    @Override
    public Long getRParam() {
        return rParam;

    }

}
