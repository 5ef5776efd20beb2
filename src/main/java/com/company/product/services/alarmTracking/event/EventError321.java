/*
 * Builds the unsupported-version event for one item of one discovered inventory. The constructor
 * derives the item's type info and the running product version, fills the localized title and
 * description from them, and stores two numeric parameters that ParameterAware callers read back.
 * The @EventObject annotation declares the event id and allows info, warning and error severities.
 */
package com.company.product.services.alarmTracking.event;

import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

import static com.company.product.services.inventory.core.type.InventoryTypeService.getTypeInfoFromInstance;

/**
 * Unsupported version alarm: an item of a discovered inventory runs a version that the product
 * does not support.
 */
@EventObject(uuid = "0D0023F87A3F4A04A9224CAD85F9C1F9",
        id = "error321",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError321 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public EventError321(Identifiable di, UnsupportedVersionTrackingAware item) {
        super();
        TypeInfo typeInfo = getTypeInfoFromInstance(item);
        final ProductVersion productVersion = VersionService.getProductVersion();
        // Title arguments are the item's name and its type's display name.
        this.setL7Title("notification.error321.title", item.getName(), typeInfo.getDisplayName());
        // Description arguments, in order: product name, short version, item name, type display
        // name, then the inventory's name. The message text must use them by those positions.
        this.setL7Description(
                "notification.error321.text",
                productVersion.getProductName(),
                productVersion.getShortVersion(),
                item.getName(),
                typeInfo.getDisplayName(),
                di.getName()
        );
        // lParam is the item's id and rParam its type's UUID as a Long; both are fixed at
        // construction and never change.
        this.lParam = item.getId();
        this.rParam = typeInfo.getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return this.lParam;
    }

    @Override
    public Long getRParam() {
        return this.rParam;
    }
}
