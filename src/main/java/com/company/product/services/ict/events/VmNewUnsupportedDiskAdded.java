/*
 * Builds a persisted job event reporting that an unsupported disk was added to a VM. Parameters
 * are derived the same way as in the other disk alarm: the disk vid's numeric id becomes the left
 * parameter and source disk id, and its type uuid becomes the right parameter. The description key
 * depends on the job type, and the title names the VM and the job's source object. The event is
 * linked to the job id and the VM vid.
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

/**
 * The unique attribute is not set here, unlike in the disk-not-added and NIC alarms.
 */
@EventObject(uuid = "8A9E9ED33A505A6F013A505A6F4F0014", id = "ict21", isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING})
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class VmNewUnsupportedDiskAdded extends AbstractJobEvent implements ParameterAware {
  private Long objectId;
  private Long rParam;
  private String diskVid;

  /**
   * VmNewUnsupportedDiskAdded constructor.
   *
   * @param job the Job
   * @param virtualDisk the VmVirtualDisk
   * @param vm the vm
   * @param jobTypeDescriptor - descriptor of job
   */
  public VmNewUnsupportedDiskAdded(Job job, VmVirtualDisk virtualDisk, Identifiable vm,
      JobTypeDescriptor jobTypeDescriptor) {
    // init params
    diskVid = InventoryTypeService.toVid(virtualDisk);
    Pair<String, Long> vidData = InventoryTypeService.fromVid(diskVid);
    // A real-time replication job gets "notification.ict21.text.rtr", and any other type gets
    // "notification.ict21.text". The constant is on the left of equals, so a null job type selects
    // the plain key.
    String textCode = Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())
        ? "notification.ict21.text.rtr"
        : "notification.ict21.text";
    objectId = vidData.getTwo();
    rParam =
        InventoryTypeService.getTypeInfoFromTypeName(vidData.getOne()).getTypeUuid();

    // init fields
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(vm));

    // init messages
    setL7Title("notification.ict21.title", vm.getName(), jobTypeDescriptor.getSourceObject(false));
    // The description key takes no arguments. Only the title is filled with the VM name and source
    // object.
    setL7Description(textCode);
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
