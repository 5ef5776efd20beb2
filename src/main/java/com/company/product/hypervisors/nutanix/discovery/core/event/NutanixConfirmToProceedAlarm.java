/*
 * Builds a confirm-to-proceed alarm for one NutanixDiscoveryItem. The title carries the host and
 * the localized type name, and the description carries two literal numbers. The item id and the
 * type uuid come back through getLParam and getRParam.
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
 * Persisted alarm with its own confirm-to-proceed title key, which takes the host and the type
 * name, not the failed-update title.
 */
@EventObject(uuid = "8A9E9EEF3D922965013D93053F6NX277", id = "nutanix.discovery.item.confirm.to.proceed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class NutanixConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so all instances share the NUTANIX_DISCOVERY_ITEM type uuid.
    private static Long rParam = NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, because both its host and its id are read.
    public NutanixConfirmToProceedAlarm(NutanixDiscoveryItem di) {

        // Unlike the other alarms here, the title key takes two arguments: the host first, then
        // the type name.
        setL7Title("nutanix.event.di.update.confirm.to.proceed.title",di.getHost(),Lang.get("name.nutanix.di"));
        // "8.0" and "8.2" match the pair passed in NutanixVersionNotSupportedAlarm, so change both
        // together.
        setL7Description("nutanix.event.di.update.confirm.to.proceed.text","8.0","8.2");
        // Captured once, so later changes to the item's id are not seen by getLParam.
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
