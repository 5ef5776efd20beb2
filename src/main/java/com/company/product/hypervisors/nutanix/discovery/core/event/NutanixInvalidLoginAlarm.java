/*
 * Builds an alarm for one NutanixDiscoveryItem whose text carries nothing from the item; the title
 * holds only the localized type name. The item is identified by getLParam, which returns its id,
 * alongside the type uuid from getRParam.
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
 * Persisted alarm tied to one discovery item. It shares the failed-update title, and description
 * key text10 takes no arguments.
 */
@EventObject(uuid = "4028F381565B745401565B76F08NX001", id = "nutanix.discovery.item.invalid.login", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class NutanixInvalidLoginAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so all instances share the NUTANIX_DISCOVERY_ITEM type uuid, resolved at class load.
    private static Long rParam = NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, because its id becomes lParam.
    public NutanixInvalidLoginAlarm(NutanixDiscoveryItem di) {

        // Lang.get resolves the type name when the alarm is built.
        setL7Title("nutanix.event.di.update.failed.title",Lang.get("name.nutanix.di"));
        setL7Description("nutanix.event.di.update.failed.text10");
        // The id is the only value read from di.
        lParam = di.getId();

    }

    // Returns the id captured at construction.
    @Override
    public Long getLParam() {
        return lParam;
    }

    // Static value, so every instance reports the same type uuid.
    @Override
    public Long getRParam() {
        return rParam;
    }

}
