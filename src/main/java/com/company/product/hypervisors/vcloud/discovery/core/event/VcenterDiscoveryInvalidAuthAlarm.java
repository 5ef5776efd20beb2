/*
 * Describes a non-transient event whose localized title and description keys report a rejected
 * vCenter login, each filled in with the vCenter host. The constructor ties the event to a vCloud
 * discovery item through two numeric parameters exposed by the ParameterAware getters: the item id
 * on the left and the item's inventory type UUID on the right. The allowed severities are
 * informational, warning and error.
 */
package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * vCenter credentials required
 */
@EventObject(uuid = "8A8380814F07F854014F099D1EA21008",
        id = "vcloud.discovery.vcenter.invalid.auth",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class VcenterDiscoveryInvalidAuthAlarm extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private Long rParam;

    /**
     * Init and fill title and description of event.
     *
     * @param di   di which had issue whith vcenter
     * @param host host of vcenter
     */
    public VcenterDiscoveryInvalidAuthAlarm(VcloudDiscoveryItem di, String host) {
        setL7Title("vcloud.event.di.update.failed.vcenter.title", host);
        setL7Description("vcloud.event.di.failed.invalid.auth.vcenter", host);
        // Both parameters are read once at construction, so a null discovery item fails here with
        // a NullPointerException before the event exists.
        lParam = di.getId();
        rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
