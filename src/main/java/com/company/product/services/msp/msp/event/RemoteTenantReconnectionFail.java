/*
 * Defines a non-transient platform event with the mt909 id that allows info, error and warning
 * severities. The constructor keeps the tenant id and name, copies the id into lParam, and sets
 * localized title and description keys with the tenant name as their argument. Through
 * ParameterAware it exposes lParam and the shared rParam, the tenant resource type UUID.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "03650942081B42879B11D4B8AA02C2DA", id = "mt909", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class RemoteTenantReconnectionFail extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so every instance shares one value, read once when the class loads.
    private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();
    private Long tenantId;
    private String tenantName;

    public RemoteTenantReconnectionFail(Long tenantId, String tenantName) {
        this.tenantId = tenantId;
        this.tenantName = tenantName;
        // lParam mirrors tenantId, so getLParam and getTenantId return the same value, null
        // included.
        lParam = tenantId;
        setL7Title("notification.mt909.title", tenantName);
        setL7Description("notification.mt909.description", tenantName);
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

    /**
     * @return the tenantId
     */
    public Long getTenantId() {
        return tenantId;
    }

    /**
     * @return the tenantName
     */
    public String getTenantName() {
        return tenantName;
    }

}
