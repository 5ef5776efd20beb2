/*
 * Builds a persisted, unique job event reporting that a new VM disk was not added. The constructor
 * turns the disk into its vid and splits that vid back into a type name and a numeric id. The id
 * becomes both the left parameter and the source disk id. The type name is resolved to a type
 * uuid, which becomes the right parameter. The event is tied to the job id and to the VM's vid
 * only. Its localized title and description are filled from the job type descriptor and the VM
 * name.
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
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9ED33A505A6F013A505A6F4F0012", id = "ict19", isTransient = false,
    unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING})
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class VmNewDiskNotAddedAlarm extends AbstractJobEvent implements ParameterAware {
  // Numeric part of the disk vid. Both getLParam and getSourceDiskId return it, so the two always
  // agree.
  private Long objectId;
  // Type uuid of the disk's inventory type, looked up from the type name held in the vid.
  private Long rParam;
  private String diskVid;

  /**
   * VmNewDiskNotAddedAlarm constructor.
   *
   * @param job the Job
   * @param disk the VmVirtualDisk
   * @param vm the vm
   * @param jobTypeDescriptor - descriptor of job
   */
  public VmNewDiskNotAddedAlarm(Job job, VmVirtualDisk disk, Identifiable vm,
      JobTypeDescriptor jobTypeDescriptor) {
    // init params
    diskVid = InventoryTypeService.toVid(disk);
    // Round trip through the vid: getOne holds the type name used for rParam, and getTwo holds the
    // id stored in objectId.
    Pair<String, Long> vidData = InventoryTypeService.fromVid(diskVid);
    objectId = vidData.getTwo();
    rParam =
        InventoryTypeService.getTypeInfoFromTypeName(vidData.getOne()).getTypeUuid();

    // init fields
    setJobInfo(EventJobInfo.create(job.getId()));
    // Only the VM vid is related here. The disk vid is kept in diskVid but is not passed as a
    // related vid.
    setRelatedVids(InventoryTypeService.toVid(vm));

    // init messages
    setL7Title("notification.ict19.title",
        jobTypeDescriptor.getSourceDisk(false),
        vm.getName(),
        jobTypeDescriptor.getSourceObject(false));
    // The description takes only the source disk text. The title also carries the VM name and the
    // source object.
    setL7Description("notification.ict19.text",
        jobTypeDescriptor.getSourceDisk(false));
  }

  public String getDiskVid() {
    return diskVid;
  }

  @Override
  public Long getLParam() {
    return objectId;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }

  public Long getSourceDiskId() {
    return objectId;
  }

}
