/*
 * Builds the bmr18 job event around a backup repository and the repository action that stopped the
 * recovery. No recovered item or job descriptor is involved. The repository is the only related
 * vid, and its name appears in both the title and the description.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr18: the recovery was stopped because of an action on its backup repository.
 */
@EventObject(
        uuid = "CA4C494970034657BA91F9E3C2A7541E",
        id = "bmr18",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError18 extends AbstractJobEvent {

    public BmrEventError18(BackupRepository repository, BackupService.REPO_ACTION action) {
        // A null repository leaves the related vid null. The same guard is repeated for each name
        // lookup below.
        setRelatedVids(repository == null ? null : InventoryTypeService.toVid(repository));
        setL7Title("notification.bmr18.title", repository == null ? null : repository.getName());
        // The action enum constant is passed as given, after the repository name, so a null action
        // reaches the text as null.
        setL7Description("notification.bmr18.text", repository == null ? null : repository.getName(), action);
    }
}
