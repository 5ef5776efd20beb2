/*
 * Builds two per-disk and per-NIC lookups that recovery data-copy steps derive from a job object's
 * component mappings. The volume mapping pairs each virtual disk of the selected savepoint with a
 * copy flag, raising an alarm first when the latest savepoint was forced. The NIC list turns each
 * non-skipped NIC mapping into a NicInfo whose fields depend on whether the mapping resolves to an
 * availability zone or to a subnet.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.events.SelectedSavepointAbsentAlarm;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractRecoveryDataCopy extends AbstractDataCopy {

  /**
   * Fails with JobRunnerException when the selection holds no savepoint. The result covers exactly
   * the savepoint's virtual disks, so a disk mapping whose disk is not in the savepoint is
   * dropped.
   */
  protected Map<String, Boolean> createVolumeMapping(Job job, JobObject jobObject,
                                                     SavepointSelectionResponse selectionResult) throws JobRunnerException {
    if (selectionResult.hasSavepoint()) {
      // 1. Creating volume mapping
      final Savepoint sp = selectionResult.getSavepoint();

      // The alarm is raised before the mapping is built and does not stop it.
      if (selectionResult.isLatestSavepointForced()) {
        Identifiable sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        alarm(new SelectedSavepointAbsentAlarm(job, jobObject.getSavepointVid(), sp.getName(),
            sourceItem, true, describe(job)));
      }

      // Only virtual-disk mappings are indexed, keyed by source identifier. If two mappings share
      // an identifier, the later one in the list overwrites the earlier.
      Map<String, ComponentMapping> existingDiskMapping = new HashMap<>(4);

      for (ComponentMapping cm : jobObject.getComponentMappings()) {
        if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
          existingDiskMapping.put(cm.getSourceIdentifier(), cm);
        }
      }

      Map<String, Boolean> volumeMapping = new HashMap<>(existingDiskMapping.size());

      // Example: mappings A skipped and B not skipped, with savepoint disks A, B and C, give
      // {A=false, B=true, C=true}.
      for (Disk disk : sp.getVirtualDisks()) {
        ComponentMapping mapping = existingDiskMapping.get(disk.getIdentifier());

        if (mapping != null) {
          volumeMapping.put(disk.getIdentifier(), !mapping.isSkipped());

          if (mapping.isSkipped()) {
            alerter.l7info("aws.services.jobrunner.jo.action.skipped.per.job",
                disk.getIdentifier(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint()));

          }

        } else {
          // A savepoint disk with no mapping is logged and still marked for copying.
          alerter.l7info("aws.services.jobrunner.jo.action.recovery.disk.used.but.no.mapping",
              disk.getIdentifier(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint()));

          volumeMapping.put(disk.getIdentifier(), true);
        }
      }

      return volumeMapping;

    } else {
      throw new JobRunnerException(
          Lang.get("aws.services.jobrunner.jo.action.recovery.no.sp"));
    }
  }

  /**
   * Create nicInfo list
   */
  protected List<NicInfo> createNicInfoList(JobObject jobObject){
    // Skipped NIC mappings and mappings that are not virtual NICs produce no entry, so the list
    // may be empty.
    List<NicInfo> nicList = new ArrayList<>();
    for (ComponentMapping cm : jobObject.getComponentMappings()) {
      if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && !cm.isSkipped()) {
        NicInfo nicInfo = new NicInfo();
        String targetAvailabilityZoneId = null;
        String targetSubnetId = null;
        String primaryIp = null;

        AvailabilityZone availabilityZone = InventoryUtils.get(gr, cm.getAvailabilityZoneVid());
        if (availabilityZone != null) {
          targetAvailabilityZoneId = availabilityZone.getName();
        }
        // With an availability zone, the subnet and primary IP stay null. Without one, the primary
        // IP comes from the mapping and the subnet ID is used only when the subnet resolves.
        if (targetAvailabilityZoneId == null) {
          primaryIp = cm.getPrimaryIp();

          Subnet subnet = InventoryUtils.get(gr, cm.getTargetVid());
          if (subnet != null) {
            targetSubnetId = subnet.getSubnetId();
          }
        }

        List<String> sgList = new ArrayList<>();
        // Security group VIDs that no longer resolve are dropped silently.
        for (String sgVid : cm.getSecurityGroupVidList()) {
          SecurityGroup securityGroup = InventoryUtils.get(gr, sgVid);
          if (securityGroup != null) {
            // The group identifier is used in the subnet case and the group name in the
            // availability-zone case.
            sgList.add(targetAvailabilityZoneId == null ? securityGroup.getGroupId() : securityGroup.getName());
          }
        }

        nicInfo.setNetworkInterfaceId(cm.getSourceIdentifier());
        nicInfo.setSubnetId(targetSubnetId);
        nicInfo.setSecurityGroupIds(sgList);
        nicInfo.setAvailabilityZoneId(targetAvailabilityZoneId);
        nicInfo.setPrimaryIp(primaryIp);
        nicList.add(nicInfo);
      }
    }
    return nicList;
  }

}
