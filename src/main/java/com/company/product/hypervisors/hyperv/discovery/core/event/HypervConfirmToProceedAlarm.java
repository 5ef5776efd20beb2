/*
 * Builds the confirm-to-proceed alarm for a discovery item. The title takes the item's host
 * followed by typeName, the description takes two fixed string literals, and the item's id is
 * stored for getLParam. getRParam returns the HYPERV_DISCOVERY_ITEM type uuid common to every
 * instance.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persisted alarm with its own confirm-to-proceed title key, which takes the host and the type
 * name, not the failed-update title.
 */
@EventObject(uuid = "8A9E9EEF3D922965013D93053F6HV277", id = "hyperv.discovery.item.confirm.to.proceed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class HypervConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

    // Set once in the constructor from di.getId(); a null id passes through unchanged.
    private Long lParam;
    // Static, so all instances share the HYPERV_DISCOVERY_ITEM type uuid.
    private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, since getHost and getId are called on it; typeName is not checked.
    public HypervConfirmToProceedAlarm(HypervDiscoveryItem di, String typeName) {

        // The host is the first title argument and typeName the second.
        setL7Title("hyperv.event.di.update.confirm.to.proceed.title",di.getHost(),typeName);
        // "8.0" and "8.2" match the pair passed in HypervVersionNotSupportedAlarm, so change both
        // together.
        setL7Description("hyperv.event.di.update.confirm.to.proceed.text","8.0","8.2");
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
