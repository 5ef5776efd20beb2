/*
 * Builds a critical, dismissible event that may repeat, one per backup repository. The
 * repository's id goes to the left parameter and the backup-repository resource type to the right
 * one. The message keys take the repository's name, and the description also takes its inventory
 * id.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.backup.repository.model.BackupRepository;

/**
 * A backup repository was still being created when the product update began. As ParameterAware, getLParam gives the item id and getRParam its resource type.
 */
@EventObject(uuid = "892C8CF6DB9F44CAA59E5F9B2A7C4675", id = "error226", isCritical = true, isTransient = false, dismissible = true, unique = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError226 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // The same for every instance, so two events for different repositories differ only in lParam.
    private final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError226(BackupRepository br) {
        super();
        // br must not be null. Its id and name are copied at construction and not read again.
        this.lParam = br.getId();
        setL7Title("notification.error226.title", br.getName());
        setL7Description("notification.error226.text", InventoryTypeService.toVid(br), br.getName());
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
