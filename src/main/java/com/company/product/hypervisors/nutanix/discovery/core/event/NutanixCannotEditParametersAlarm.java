/*
 * Builds a discovery-item alarm whose title and description both carry the localized type name and
 * no item-specific text; only the id, through getLParam, ties it to one NutanixDiscoveryItem.
 */
package com.company.product.hypervisors.nutanix.discovery.core.event;

import com.company.product.services.i18n.Lang;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persisted alarm tied to one discovery item. The type name goes into both the title and
 * description text2.
 */
@EventObject(uuid = "4028F381565B745401565B78D51NX002", id = "nutanix.discovery.item.cannot.edit.parameters", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class NutanixCannotEditParametersAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so all instances share the NUTANIX_DISCOVERY_ITEM type uuid, resolved at class load.
    private static Long rParam = NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, because its id becomes lParam.
    public NutanixCannotEditParametersAlarm(NutanixDiscoveryItem di) {

        // Lang.get is called separately for the title and the description, each resolving the same
        // key while the alarm is built.
        setL7Title("nutanix.event.di.update.failed.title",Lang.get("name.nutanix.di"));
        setL7Description("nutanix.event.di.update.failed.text2",Lang.get("name.nutanix.di"));
        // The item's id is the only value read from di.
        lParam = di.getId();

    }

    // Returns the id captured in the constructor.
    @Override
    public Long getLParam() {
        return lParam;
    }

    // Same value for every instance, whichever item it was built from.
    @Override
    public Long getRParam() {
        return rParam;
    }

}
