/*
 * Builds the access-denied alarm for a discovery item. The failed-update title key is filled with
 * typeName, and the item's id is recorded. Through ParameterAware, getLParam returns that id and
 * getRParam the HYPERV_DISCOVERY_ITEM type uuid.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persisted alarm tied to one discovery item. The title takes the type name, and description key
 * text11 takes no arguments.
 */
@EventObject(uuid = "4028F381565B745401565B76F08HV301", id = "hyperv.discovery.item.access.denied", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class HypervAccessDeniedAlarm extends AbstractEvent implements ParameterAware {

    // Not final, but only the constructor assigns it, so it keeps the id the item had at
    // construction; a null id stays null.
    private Long lParam;
    // Static, so every instance reports the same HYPERV_DISCOVERY_ITEM type uuid, resolved once
    // when the class loads.
    private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null. Only its id is kept, as lParam.
    public HypervAccessDeniedAlarm(HypervDiscoveryItem di, String typeName) {

        // Only typeName fills the title; the item's host and name do not appear anywhere in the
        // text.
        setL7Title("hyperv.event.di.update.failed.title",typeName);
        setL7Description("hyperv.event.di.update.failed.text11");
        lParam = di.getId();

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
