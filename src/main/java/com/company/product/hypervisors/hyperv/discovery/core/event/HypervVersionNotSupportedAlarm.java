/*
 * Builds the version-not-supported alarm for a discovery item. typeName fills the failed-update
 * title, the description arguments come from no parameter, and the item's id is stored for
 * getLParam. getRParam returns the HYPERV_DISCOVERY_ITEM type uuid common to every instance.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persisted alarm tied to one discovery item. It shares the failed-update title and fills
 * description text5 with two literals.
 */
@EventObject(uuid = "4028F381565B745401565B7454EHV000", id = "hyperv.discovery.item.version.not.supported", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class HypervVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    // Set only in the constructor; di must not be null, since its id is read.
    private Long lParam;
    // Static, so all instances share the HYPERV_DISCOVERY_ITEM type uuid.
    private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    // typeName is used only in the title, and the item contributes nothing but its id.
    public HypervVersionNotSupportedAlarm(HypervDiscoveryItem di, String typeName) {

        setL7Title("hyperv.event.di.update.failed.title",typeName);
        // The same "8.0" and "8.2" pair appears in HypervConfirmToProceedAlarm, so change both
        // together.
        setL7Description("hyperv.event.di.update.failed.text5","8.0","8.2");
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
