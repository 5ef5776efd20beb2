package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/** Job event about the container of a VM, e.g. a pool or a VM folder.
 *
 * <ul>
 * <li>context: {@link Job}</li>
 *
 * <li>item: {@link String} The container type.</li>
 * <li>item: {@link String} The VM Name.</li>
 * <li>severity:
 * {@link PlatformEventConstants.SEVERITY#DEBUG}, {@link PlatformEventConstants.SEVERITY#ERROR},
 * {@link PlatformEventConstants.SEVERITY#WARNING} or {@link PlatformEventConstants.SEVERITY#INFO}</li>
 * </ul>
 */

@EventObject(
                uuid = "6D800330893F4C028F7DB95A0CAFC311",
                id = "ict33",
                isTransient = false,
                unique = false,
                supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
                        PlatformEventConstants.SEVERITY.WARNING}
)
public class EventIct33 extends AbstractJobEvent {

    // Values for containerType. The chosen text appears in both the title and the description.
    public static String VM_FOLDER = "VM folder";
    public static String POOL = "pool";

    // op, vm and descriptor must be non-null. containerType is passed straight into both texts.
    public EventIct33(Job op, Identifiable vm, JobTypeDescriptor descriptor, String containerType) {
        setJobInfo(EventJobInfo.create(op.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
        // The title names the container type and the VM. The description uses the job type name
        // instead of the VM.
        setL7Title("notification.ict33.title", containerType, vm.getName());
        setL7Description("notification.ict33.text", descriptor.getName(true), containerType);
    }
}
