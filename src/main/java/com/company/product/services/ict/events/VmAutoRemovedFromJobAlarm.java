/*
 * Builds a persisted job event that names a vm and the job's source-object label. The constructor
 * records the vm's id and type UUID as the left and right parameters and links the event to the
 * job and the vm's vid. It fills the ict38 title with the vm name and the label, and the text with
 * the label alone.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * No unique attribute is given here, so the annotation's default applies.
 */
@EventObject(
    uuid = "3ACB5AF5D9514A80B8B2DD77CA40DB2E",
    id = "ict38",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class VmAutoRemovedFromJobAlarm extends AbstractJobEvent implements ParameterAware {

  private Long objectId;
  private Long rParam;

  public VmAutoRemovedFromJobAlarm(Job job, Identifiable vm, JobTypeDescriptor descriptor) {
    super();
    TypeInfo vmType = InventoryTypeService.getTypeInfoFromInstance(vm);
    objectId = vm.getId();
    rParam = vmType.getTypeUuid();

    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(vm));

    // A backup copy job gets the localized common.backup label. Any other job type takes the label
    // from the descriptor's getSourceObject(false).
    String sourceObject = Job.TYPE.BACKUP_COPY.equals(job.getType()) ? Lang.get("common.backup") : descriptor.getSourceObject(false);

    setL7Title("notification.ict38.title", vm.getName(), sourceObject);
    setL7Description("notification.ict38.text", sourceObject);
  }

  @Override
  public Long getLParam() {
    return objectId;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }
}
