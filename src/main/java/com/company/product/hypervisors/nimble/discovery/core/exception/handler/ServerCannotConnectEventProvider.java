/*
 * Builds the alert and the alarm for an HPE Nimble item that could not be reached. createAlarm
 * makes an EventError63 that names the item by device type, with a localized connection message
 * built from host and user name. createAlert takes that description and selects its title by
 * whether the item is pending creation or has changes.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

/**
 * The array cannot be reached.
 */
@Component
public class ServerCannotConnectEventProvider implements ErrorEventProvider {

    /**
     * Reuses the alarm's description. An item neither pending creation nor carrying changes
     * throws FeatureNotSupportedException, as the other providers do.
     */
    @Override
    public Alert createAlert(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable) {
        // The description comes from a throwaway alarm, which keeps the alert text equal to the
        // alarm text.
        String description = createAlarm(discoveryItem, throwable).getDescription();
        String title;
        HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();
        // An item pending creation gets the add title, one with changes gets the edit title, and
        // any other status throws.
        if (changeStatus.createIsPending()) {
            title = Lang.get("hpe.nimble.event.di.cannot.add.title", discoveryItem.getDeviceTypeName());
        } else if (changeStatus.hasChanges()) {
            title = Lang.get("hpe.nimble.event.di.cannot.edit.title", discoveryItem.getDeviceTypeName());
        } else {
            throw new FeatureNotSupportedException();
        }
        return new Alert(0L, title, description);
    }

    @Override
    public AbstractEvent createAlarm(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable) {
        // Host and user name fill the message key; the throwable argument is not used in the text.
        return new EventError63(discoveryItem, Lang.get("name.hpe_nimble.di", discoveryItem.getDeviceTypeName()),
                Lang.get("hpe.nimble.event.di.server.cannot.connect", discoveryItem.getHost(), discoveryItem.getUsername()));
    }
}
