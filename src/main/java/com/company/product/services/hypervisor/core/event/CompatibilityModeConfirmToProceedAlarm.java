/*
 * Alarm event asking for confirmation before a discovery item proceeds in a compatibility mode.
 * The constructor resolves the item's type info and the running product version, then fills the
 * localized title with the item name and type display name, and the description with product name,
 * short version, item name, type display name and the given compatibility version. The item id and
 * the type UUID become the two ParameterAware parameters.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

/**
 * Declared non-transient, with INFO, ERROR and WARNING as its supported severities.
 */
@EventObject(uuid = "1668C7BA5FEB4012B58CB4A88BDB73D2",
        id = "discovery.item.compatibility.mode.confirm.to.proceed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class CompatibilityModeConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public CompatibilityModeConfirmToProceedAlarm(Identifiable di, String compatibilityVersion) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(di);

        ProductVersion productVersion = VersionService.getProductVersion();
        setL7Title("event.di.compatibility.mode.confirm.to.proceed.title", di.getName(), typeInfo.getDisplayName());
        setL7Description("event.di.compatibility.mode.confirm.to.proceed.text", productVersion.getProductName(),
                productVersion.getShortVersion(), di.getName(), typeInfo.getDisplayName(), compatibilityVersion);

        // The type UUID comes from the same TypeInfo that supplied the display name in the title.
        this.lParam = di.getId();
        this.rParam = typeInfo.getTypeUuid();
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
