/*
 * Builds an alarm for one NutanixDiscoveryItem in which nothing from the item goes into the text;
 * the item id and the type uuid come back through getLParam and getRParam.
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
 * Persisted alarm tied to one discovery item. It shares the failed-update title and fills
 * description text5 with two literals.
 */
@EventObject(uuid = "4028F381565B745401565B7454ENX000", id = "nutanix.discovery.item.version.not.supported", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class NutanixVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so all instances share the NUTANIX_DISCOVERY_ITEM type uuid.
    private static Long rParam = NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, because its id is read; its host and name are not used.
    public NutanixVersionNotSupportedAlarm(NutanixDiscoveryItem di) {

        // The type name is resolved by Lang.get while the alarm is built.
        setL7Title("nutanix.event.di.update.failed.title",Lang.get("name.nutanix.di"));
        // The same "8.0" and "8.2" pair appears in NutanixConfirmToProceedAlarm, so change both
        // together.
        setL7Description("nutanix.event.di.update.failed.text5","8.0","8.2");
        lParam = di.getId();

    }

    // Returns the id captured in the constructor.
    @Override
    public Long getLParam() {
        return lParam;
    }

    // Same value for all instances, set once when the class loads.
    @Override
    public Long getRParam() {
        return rParam;
    }

}
