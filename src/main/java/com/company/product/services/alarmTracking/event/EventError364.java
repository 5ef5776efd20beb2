/*
 * Builds the error364 alarm event for an identifiable item. The constructor looks up the item's
 * type and the current product version, then fills the localized title and description keys with
 * them. It also fixes the item's id and type UUID as the two ParameterAware parameters. The event
 * allows info, error and warning severities.
 */
package com.company.product.services.alarmTracking.event;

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
 * Invalid version ALarm
 */
@EventObject(uuid = "1D0FFAAEFD254D0DA029909D2E8DB83A",
        id = "error364",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError364 extends AbstractEvent implements ParameterAware {

    // The item's id, returned unchanged by getLParam.
    private final Long lParam;
    // The item's type UUID held as a Long, returned by getRParam.
    private final Long rParam;

    public EventError364(Identifiable di, String compatibilityVersion) {
        super();
        // Resolved once and reused for the title, the description and rParam.
        TypeInfo typeInfo = getTypeInfoFromInstance(di);
        final ProductVersion productVersion = VersionService.getProductVersion();
        this.setL7Title("notification.error364.title", di.getName(), typeInfo.getDisplayName());
        // The arguments are positional: product name, short version, item name, type display name,
        // then the compatibilityVersion passed in.
        this.setL7Description(
                "notification.error364.text",
                productVersion.getProductName(),
                productVersion.getShortVersion(),
                di.getName(),
                typeInfo.getDisplayName(),
                compatibilityVersion
        );
        this.lParam = di.getId();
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
