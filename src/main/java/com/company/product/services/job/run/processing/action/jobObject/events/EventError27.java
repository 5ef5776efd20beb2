/*
 * Builds a critical job event reporting a repository byte limit. The limit is formatted for
 * display and combined with optional fragments chosen by the repository's storage type and
 * federation flag. The source item and the repository are the related items, and the title follows
 * the job type pattern.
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
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EF241CC38C10141CC38C8D60001", id = "error27", isTransient = false, isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError27 extends AbstractJobEvent {

    public EventError27(final Job job, final Identifiable source,
            final BackupRepository repository,
            final long limitBytes,
            JobTypeDescriptor sourceObject) {
        // Each fragment defaults to an empty string, so when a condition does not hold the
        // description still receives a blank argument in that position.
        String runSpaceReclaimString = "";
        String learMoreString = "";
        String federatedMember = "";
        boolean isForeverIncremental = repository.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        if (isForeverIncremental) {
            runSpaceReclaimString = Lang.get("notification.error27.text.run.space.reclaim");
            learMoreString = Lang.get("notification.error22.text.run.space.learn.more");
        }
        // This uses isFederatedRepository rather than the member check used by error135, and a
        // non-federated repository gets no fragment at all.
        if (repository.isFederatedRepository()) {
            federatedMember = Lang.get("notification.error27.federated.text");
        }
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(repository));
        setL7Title("notification.error27.title",
                sourceObject.getName(true),
                source.getName(),
                sourceObject.getSourceObject(false));
        // limitBytes is turned into text by RenderingUtils.prettyBytes and placed first. The
        // remaining order is the federation fragment, the repository's toVid value and name, and
        // then the two space reclaim fragments.
        setL7Description("notification.error27.text", RenderingUtils.prettyBytes(limitBytes),
                federatedMember, InventoryTypeService.toVid(repository), repository.getName(), runSpaceReclaimString, learMoreString);
    }
}
