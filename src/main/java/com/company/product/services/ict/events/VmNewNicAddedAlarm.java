/*
 * Builds a persisted, unique job event reporting that a new NIC was added to a VM. Its left
 * parameter is the NIC's numeric id and its right parameter is the NIC's type uuid, both derived
 * from the NIC vid as in the disk alarms. Both the VM vid and the NIC vid are registered as
 * related. The title uses the caller-supplied source VM name, while the description uses the VM's
 * own name. After construction, callers can mark the event as remapped and attach an existing
 * component mapping through setters that return the event, so the calls can be chained.
 */
package com.company.product.services.ict.events;

import com.company.product.dto.Pair;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9ED33A505A6F013A507074990001", id = "ict16", isTransient = false,
    unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING})
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class VmNewNicAddedAlarm extends AbstractJobEvent implements ParameterAware {
  private Long objectId;
  private Long rParam;
  private String nicVid;
  // Stays false unless setRemapped is called, because the constructor never sets it.
  private boolean remapped = false;
  // Null until setExistingMapping is called, and the constructor never sets it.
  private ComponentMapping existingMapping;

  /**
   * VmNewNicAddedAlarm constructor.
   *
   * @param job the Job
   * @param nic the VmVirtualNic
   * @param vm the vm
   * @param sourceVmName the sourceVmName
   */
  public VmNewNicAddedAlarm(Job job, VmVirtualNic nic, Identifiable vm, String sourceVmName) {
    // init params
    nicVid = InventoryTypeService.toVid(nic);
    // The vid splits into a type name (getOne) and a numeric id (getTwo), which feed rParam and
    // objectId.
    Pair<String, Long> vidData = InventoryTypeService.fromVid(nicVid);
    objectId = vidData.getTwo();
    rParam =
        InventoryTypeService.getTypeInfoFromTypeName(vidData.getOne()).getTypeUuid();

    // init fields
    setJobInfo(EventJobInfo.create(job.getId()));
    // Unlike the disk alarms, the NIC vid is also related, so the event is linked to both the VM
    // and the NIC.
    setRelatedVids(InventoryTypeService.toVid(vm), nicVid);

    // init messages
    setL7Title("notification.ict16.title", sourceVmName);
    // The title gets sourceVmName from the caller, and the description gets the name of the vm
    // argument; these may differ.
    setL7Description("notification.ict16.text", vm.getName());
  }

  @Override
  public Long getLParam() {
    return objectId;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }

  public String getNicVid() {
    return nicVid;
  }

  public boolean isRemapped() {
    return remapped;
  }

  // Returns this so the call can be chained, for example with setExistingMapping right after
  // construction.
  public VmNewNicAddedAlarm setRemapped(boolean remapped) {
    this.remapped = remapped;
    return this;
  }

  public ComponentMapping getExistingMapping() {
    return existingMapping;
  }

  // Also returns this for chaining, and accepts null.
  public VmNewNicAddedAlarm setExistingMapping(ComponentMapping existingMapping) {
    this.existingMapping = existingMapping;
    return this;
  }
}
