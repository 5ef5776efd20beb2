/*
 * Builds the event text for a discovery item that duplicates another one. Both methods cast the
 * throwable to HpeNimbleDiscoveryException and take the duplicated item from it, so they only
 * accept exceptions of that class. The alarm is an EventError64 naming both items. The alert
 * reuses that event's description, with a title chosen by the item's pending change.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

@Component
public class DuplicateEntryEventProvider implements ErrorEventProvider {

    @Override
    public Alert createAlert(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable) {
        HpeNimbleDiscoveryException duplicateException = (HpeNimbleDiscoveryException)throwable;
        // May be null if the thrower never set it; it is passed to EventError64 unchecked.
        HpeNimbleDiscoveryItem duplicatedItem = duplicateException.getDiscoveryItem();

        EventError64 error64 = new EventError64(discoveryItem, Lang.get("name.hpe_nimble.di", discoveryItem.getDeviceTypeName()), duplicatedItem);
        String title;
        String description;
        // A pending create gives the cannot-add title and other pending changes give the
        // cannot-edit title. An item with neither makes this method throw
        // FeatureNotSupportedException, so no alert is produced.
        HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();
        if (changeStatus.createIsPending()) {
            title = Lang.get("hpe.nimble.event.di.cannot.add.title", discoveryItem.getDeviceTypeName());
            description = error64.getDescription();
        } else if (changeStatus.hasChanges()) {
            title = Lang.get("hpe.nimble.event.di.cannot.edit.title", discoveryItem.getDeviceTypeName());
            description = error64.getDescription();
        } else {
            throw new FeatureNotSupportedException();
        }
        return new Alert(0L, title, description);
    }

    @Override
    public AbstractEvent createAlarm(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable) {
        HpeNimbleDiscoveryException duplicateException = (HpeNimbleDiscoveryException)throwable;
        HpeNimbleDiscoveryItem duplicatedItem = duplicateException.getDiscoveryItem();

        return new EventError64(discoveryItem, Lang.get("name.hpe_nimble.di", discoveryItem.getDeviceTypeName()), duplicatedItem);
    }
}
