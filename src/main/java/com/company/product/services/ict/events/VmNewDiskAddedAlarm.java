/*
 * Builds a persisted, unique job event about a virtual disk of a vm. The constructor converts the
 * disk to a vid, parses it back into a type name and an id, and keeps that id and the type's UUID
 * as the left and right parameters. The event links the job with both the vm and disk vids.
 * Callers set remapped and an optional existing ComponentMapping afterwards through chained
 * setters.
 */
package com.company.product.services.ict.events;

import com.company.product.dto.Pair;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@EventObject(
    uuid = "8A9E9ED33A505A6F013A505A6F4F0000",
    id = "ict15",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class VmNewDiskAddedAlarm extends AbstractJobEvent implements ParameterAware {

  @Getter
  private String diskVid;
  private Long objectId;
  private Long rParam;

  @Getter
  @Setter
  @Accessors(chain = true)
  private boolean remapped = false;

  @Getter
  @Setter
  @Accessors(chain = true)
  private ComponentMapping existingMapping;


  public VmNewDiskAddedAlarm(Job job, VmVirtualDisk disk, Identifiable vm, JobTypeDescriptor descriptor) {
    super();

    diskVid = InventoryTypeService.toVid(disk);
    // The id comes from parsing the vid (getTwo), and the type UUID comes from looking up its type
    // name (getOne), so both match diskVid.
    Pair<String, Long> diskInfo = InventoryTypeService.fromVid(diskVid);
    objectId = diskInfo.getTwo();
    rParam = InventoryTypeService.getTypeInfoFromTypeName(diskInfo.getOne()).getTypeUuid();

    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(vm), diskVid);

    // The descriptor supplies the disk label for both the title and the text, and the
    // source-object label for the title only.
    setL7Title("notification.ict15.title", descriptor.getSourceDisk(false), vm.getName(), descriptor.getSourceObject(false));
    setL7Description("notification.ict15.text", descriptor.getSourceDisk(false));
  }

  @Override
  public Long getLParam() {
    return objectId;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }

  // Returns the same value as getLParam: the disk id parsed from diskVid.
  public Long getSourceDiskId() {
    return objectId;
  }
}
