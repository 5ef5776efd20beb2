/*
 * Builds a persisted job event that names a source item and the job's kind of source object. The
 * constructor stores the item's id and type UUID as the left and right parameters. It links the
 * event to the job and the item's vid, then fills the ict4 title and text with the item name and
 * the source-object label.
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
    uuid = "8A9E9ED63A645DC9013A6600A72C0002",
    id = "ict4",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class SourceItemAutoAddedToJobAlarm extends AbstractJobEvent implements ParameterAware {

  private Long objectId;
  private Long rParam;

  public SourceItemAutoAddedToJobAlarm(Job job, Identifiable sourceItem, JobTypeDescriptor describe) {
    super();
    TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
    objectId = sourceItem.getId();
    rParam = sourceItemType.getTypeUuid();

    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(sourceItem));

    // Backup copy jobs use the localized common.backup label. Every other job type asks the
    // descriptor for its source-object name, passing false.
    String sourceObject = Job.TYPE.BACKUP_COPY.equals(job.getType()) ? Lang.get("common.backup") : describe.getSourceObject(false);

    setL7Title("notification.ict4.title", sourceItem.getName(), sourceObject);
    setL7Description("notification.ict4.text", sourceItem.getName(), sourceObject);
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
