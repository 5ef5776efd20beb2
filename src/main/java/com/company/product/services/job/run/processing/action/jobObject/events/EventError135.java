/*
 * Builds a critical job event about a backup repository, assembling optional description fragments
 * before it sets the event fields. The repository's storage type and federation membership decide
 * which fragments the description carries. The title uses the job type descriptor passed in as
 * sourceObject.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F02783E014F03BD78870006", id = "error135", isTransient = false, isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError135 extends AbstractJobEvent {

    public EventError135(final Job job, final Identifiable sourceVm, BackupRepository repository, JobTypeDescriptor sourceObject) {
        // The three fragments start empty, so any part whose condition fails is passed to the
        // description as an empty string rather than null.
        String runSpaceReclaimString = "";
        String learnMoreString = "";
        String repositoryString = "";
        // repository.getDataStorageType() must not be null, since equals is called on it.
        boolean isForeverIncremental = repository.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        // Only forever-incremental repositories get the space reclaim and learn-more fragments;
        // any other storage type leaves both of them empty.
        if (isForeverIncremental) {
            runSpaceReclaimString = Lang.get("notification.error135.text.run.space.reclaim");
            learnMoreString = Lang.get("notification.error135.text.run.space.reclaim.learn.more");
        }
        // One of the two repository fragments is always chosen, so the empty initial value of
        // repositoryString never reaches the description.
        if (repository.isFederatedRepositoryMember()) {
            repositoryString = Lang.get("notification.error135.text.repo.federated.member");
        } else {
            repositoryString = Lang.get("notification.error135.text.repo.standalone");
        }

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(repository));
        setL7Title("notification.error135.title",
                sourceObject.getName(true),
                sourceVm.getName(),
                sourceObject.getSourceObject(false));
        setL7Description("notification.error135.text",
                InventoryTypeService.toVid(repository), repository.getName(),repositoryString, runSpaceReclaimString, learnMoreString);
    }
}
