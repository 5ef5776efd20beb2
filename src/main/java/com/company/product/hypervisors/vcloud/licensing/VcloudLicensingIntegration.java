/*
 * Provides the vcloud side of shared licensing. It maps generic property classes to the two
 * vcloud-specific ones and counts per VM. For a job, it gathers the licensed unit identifiers of
 * every VM it covers together with the hosts those VMs run on. A vApp object contributes its child
 * VMs. A plain VM object contributes itself. Any other object kind, and any VM that cannot be
 * resolved from inventory, is ignored. Hosts are collected once per host id.
 */
package com.company.product.hypervisors.vcloud.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class VcloudLicensingIntegration extends AbstractSharedLicensingIntegration {
   @Override
   public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
      LicensingConstants.PROPERTY property;
      // Only the two hypervisor-specific property classes are mapped. Any other class throws
      // FeatureNotSupportedException.
      switch (propertyClass) {
         case JOB_CAN_CREATE_FOR_HYPERVISOR:
            property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_VCLOUD;
            break;
         case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
            property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VCLOUD;
            break;
         default:
            throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
      }
      return property;
   }

   @Override
   public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
      return AllocationInfo.UNIT_TYPE.VM;
   }

   @Override
   public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {
      // Both maps are declared outside the read callback and filled from inside the lambda; Java
      // allows this because the references themselves are never reassigned. idToHostInfo
      // deduplicates hosts by id.
      Map<Long, JobHostInfo> idToHostInfo = new HashMap<>();
      Map<String, LicensedUnitIdentifier> vmMap = new HashMap<>();

      gr.read(() -> {
         // The job passed in is reattached, and its objects and children are walked inside the
         // gr.read callback.
         Job job = (Job) gr.reattach(outerJob);
         for (JobObject jo : job.getObjects()) {
            String sourceVid = jo.getSourceVid();
            if (VcloudJobUtils.isVapp(sourceVid)) {
               // A vApp with no children adds neither units nor hosts.
               if (!jo.getChildren().isEmpty()) {
                  for (ChildJobObject childJo : jo.getChildren()) {
                     String childSourceVid = childJo.getSourceVid();
                     VirtualMachine childVm = (VirtualMachine) InventoryUtils.get(gr, childSourceVid);
                     if (childVm == null)
                        continue;
                     addToMap(vmMap, childVm.getLicensedUnitIdentifiers());
                     Host host = childVm.getHost();
                     // Only the first VM seen on a host builds its JobHostInfo. For example, two
                     // child VMs on host id 7 yield a single entry, taken from the first VM's
                     // host.
                     if (host != null && !idToHostInfo.containsKey(host.getId())) {
                        idToHostInfo.put(host.getId(), toJobHostInfo(host));
                     }
                  }
               }
            } else if (InventoryTypeService.isVm(sourceVid)) {
               VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, sourceVid);
               if (vm == null)
                  continue;
               addToMap(vmMap, vm.getLicensedUnitIdentifiers());
               Host host = vm.getHost();
               if (host != null && !idToHostInfo.containsKey(host.getId())) {
                  idToHostInfo.put(host.getId(), toJobHostInfo(host));
               }
            }
         }
      });

      // The VM units are copied into a new list. The host collection is the map's values view. The
      // third argument is always null.
      return new JobObjectSourceInfoResponse(new ArrayList<>(vmMap.values()), idToHostInfo.values(), null);
   }

   private JobHostInfo toJobHostInfo(Host host) {
      // The host entry carries the host's licensed unit identifier, its socket count and its
      // updated value.
      return new JobHostInfo(host.getLicensedUnitIdentifier(), host.getSocketCount(), host.getUpdated());
   }
}
