/*
 * Non-transient alarm for one physical discovery item, reached through a proxy transporter, with
 * INFO, WARNING or ERROR severity allowed. It mirrors the plain no-response alarm except for its
 * text key, so host and port still come from the caller.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of a physical discovery item whose machine did not answer in time through the proxy transporter.
 */
@EventObject(uuid = "DE44476B1ECD4BA38F2B3FF193DFF078", id = "physical.discovery.item.no.response.proxy", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalNoResponseProxyAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // host and port are placed into the proxy text in that order and may differ from di's stored
    // host. di supplies only the name for the shared title and the two parameters.
    public PhysicalNoResponseProxyAlarm(PhysicalDiscoveryItem di, String host, int port) {
        setL7Title("physical.event.di.update.failed.title", di.getName());
        setL7Description("physical.event.di.no.response.proxy.text", host, port);
        lParam = di.getId();
        // rParam is the inventory type uuid looked up for the item, and lParam its id.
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
