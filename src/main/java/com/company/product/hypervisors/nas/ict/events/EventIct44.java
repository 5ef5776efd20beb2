/*
 * Builds a non-transient job event that names a source item of a job and a folder, for alarms
 * raised through the event services. The constructor derives everything from its arguments:
 * numeric parameters, the job link, the related vid and the localized title and description. The
 * getters expose the two parameters through ParameterAware.
 */
package com.company.product.hypervisors.nas.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        id = "ict44",
        uuid = "8A83808153C63B8C0153C63B8C270010",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventIct44 extends AbstractJobEvent implements ParameterAware {

    // Id of the source item, read from sourceItem.getId() in the constructor.
    private Long lParam;
    // Type uuid of the source item, taken from the TypeInfo that InventoryTypeService resolves for
    // the instance.
    private Long rParam;

    public EventIct44(Job job, Identifiable sourceItem, String folder, JobTypeDescriptor typeDescriptor) {
        // sourceItem must be non-null, since its type info, id, vid and name are all read from it
        // below.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        lParam = sourceItem.getId();
        rParam = typeInfo.getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        // Title arguments are the descriptor's name (fetched with the true flag) and then the
        // item's name, while the description gets only the folder.
        setL7Title("notification.ict44.title", typeDescriptor.getName(true), sourceItem.getName());
        setL7Description("notification.ict44.text", folder);
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
