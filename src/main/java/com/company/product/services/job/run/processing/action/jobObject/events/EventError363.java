/*
 * Builds the error363 job event, raised as error or warning, for a job run involving an inventory
 * object, a backup repository and a federated repository. Its description is a reason derived from
 * the failure message.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "8A9E9EF241CC38C10141CC38C8D68602",
        id = "error363",
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError363 extends AbstractJobEvent {

    // Every argument except failMessage is dereferenced unguarded, so a null job, object,
    // repository, federated repository or descriptor throws NullPointerException.
    public EventError363(Job op, Identifiable object, BackupRepository repository, BackupRepository federatedRepository,
                         JobTypeDescriptor jobTypeDescriptor, String failMessage) {

        setJobInfo(EventJobInfo.create(op.getId()));

        // Only the object and the plain repository become related ids; the federated repository
        // appears only in the title text.
        setRelatedVids(InventoryTypeService.toVid(object), InventoryTypeService.toVid(repository));

        // Title arguments, in order: the job type name with the true flag, the object name, the
        // source object with the false flag, and the federated repository name.
        setL7Title("notification.error363.title", jobTypeDescriptor.getName(true), object.getName(), jobTypeDescriptor.getSourceObject(false),
                federatedRepository.getName());

        // failMessage passes through the inherited getReason before use and is the description's
        // only argument.
        setL7Description("notification.error363.text", getReason(failMessage));
    }
}
