/*
 * Persistent error-severity event with id mt81 that reports a failed tenant data collection, using
 * a localized title naming the tenant and a description carrying the tenant name and reason.
 */
package com.company.product.services.msptenantdata.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;

@EventObject(uuid = "8A9E9EF63EDB0756013EDB0756440001",
        id = "mt81",
        isTransient = false,
        supportedSeverities = PlatformEventConstants.SEVERITY.ERROR)
public class TenantDataCollectFailedEvent extends AbstractEvent implements ParameterAware {

    /**
     * The left parameter is the tenant's numeric id. The right parameter is the tenant resource
     * type uuid, shared by every instance.
     */
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

    /**
     * tenant must be non-null, because its id and name are read here.
     */
    public TenantDataCollectFailedEvent(TenantDataCollectInfo tenant, String reason) {
        this.lParam = tenant.getId();
        setL7Title("notification.mt81.title", tenant.getName());
        setL7Description("notification.mt81.text", tenant.getName(), reason);
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
