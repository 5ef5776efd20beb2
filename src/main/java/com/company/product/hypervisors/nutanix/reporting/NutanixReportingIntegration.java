/*
 * Builds the Nutanix parts of reports: a storage summary card, a protection coverage report, and
 * rows for machines whose protecting job failed. Coverage is built in three passes over the same
 * data. First, each VirtualMachine gets a four-column row (cluster, VM name, job, savepoint) in an
 * insertion-ordered map keyed by VM vid. Next, each backup or replication job's objects fill the
 * job and savepoint columns of the rows they refer to. Last, each row is sorted into the protected
 * or unprotected table by whether its job column still holds "-". Failed-machine rows go into the
 * NUTANIX response the caller supplies.
 */
package com.company.product.hypervisors.nutanix.reporting;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.AbstractReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean that supplies Nutanix hypervisor data to the shared reporting service through the
 * AbstractReportingIntegration hooks.
 */
@Component
public class NutanixReportingIntegration extends AbstractReportingIntegration {

   /**
    * Single source for VM, job, discovery item and VM-by-id lookups used by every report method
    * here.
    */
   @Autowired
   private GenericResolver genericResolver;

   /**
    * Position of the job column in a coverage row; the savepoint column sits right after it at 3,
    * while 0 and 1 hold cluster and VM name in the same order as getHeader.
    */
   private static final int INDEX_JOB_NAME = 2;

   @Override
   public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
      // Localized free-space text built from three values: free bytes pretty-printed, free as a
      // percentage of size, and total size pretty-printed.
      String freeSpace = Lang.get("service.reporting.storage.free.info",
            new Object[]{RenderingUtils.prettyBytes(Long.valueOf(storageInfo.getFree())), RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()),
                  RenderingUtils.prettyBytes(Long.valueOf(storageInfo.getSize()))});
      Map<Object, Object> properties = CollectionUtils.lmap("service.reporting.storage.free", freeSpace);

      // Icon name and position come from the shared renderer using the storage vid, state and
      // location; getIconNameFor is passed as the name callback.
      Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(
            com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24, storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor, storageInfo.getLocation());

      return new ReportStorageInfoDto()
            .setUuid(storageInfo.getVid()).setName(storageInfo.getName()).setProperties(properties)
            .setIcon(iconInfo.getOne()).setIconPos(iconInfo.getTwo())
            .setStorageType(Lang.get("nutanix.service.reporting.storage"))
            .setStorageTypeName(Lang.get("nutanix.service.reporting.storage.name"));
   }

   @Override
   public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
      try {
         List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
         CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();

         // With no Nutanix discovery items the response is only marked disabled and never added,
         // so an empty list is returned.
         int instanceCount = genericResolver.getInstanceCount(NutanixDiscoveryItem.class).intValue();
         if (instanceCount == 0) {
            response.setEnabled(false);
         } else {
            // all of the Nutanix VMs, vm.vid => info
            Map<String, String[]> vmVidToInfo = new LinkedHashMap<>(100);
            // fill our map
            genericResolver.iterateAllSortedByName(VirtualMachine.class, item -> {
               // Cluster is optional, so its column may be null.
               VirtualMachine vm = item;

               // Both trailing columns start as "-"; that marker later decides whether the VM
               // counts as unprotected.
               String[] vmInfo = new String[]{
                     (vm.getCluster() == null) ? null : vm.getCluster().getName(),
                     vm.getName(),
                     "-",      // default value is "-" (protecting jobs replace it with their names)
                     "-"       // default value is "-" (protecting jobs replace it with savepoint names)
               };
               // Rows are keyed by the VM's inventory vid, the same form JobObject.getSourceVid is
               // matched against below.
               vmVidToInfo.put(InventoryTypeService.toVid(vm), vmInfo);
            });

            // SP timestamp format
            String timestampFormat6 = LocaleUtils.getTimestampFormat6();
            // iterate over jobs and update our data
            genericResolver.iterateAllSortedByName(Job.class, object -> {
               // Job types other than BACKUP and REPLICATION return early from the callback and
               // leave rows untouched.
               Job job = object;
               // we are only interested in backups and replications
               if (job.getType() != Job.TYPE.BACKUP && job.getType() != Job.TYPE.REPLICATION) {
                  return;
               }
               List<JobObject> jobObjects = job.getObjects();
               for (JobObject jo : jobObjects) {
                  String sourceVm = jo.getSourceVid();
                  // The row array in the map is changed in place, so no put is needed after the
                  // update.
                  String[] vmInfo = vmVidToInfo.get(sourceVm);

                  // skip job objects that don't refer to a known Nutanix VM
                  if (vmInfo == null) continue;

                  // add job and corresponding savepoint info to the vmInfo array
                  vmInfo[INDEX_JOB_NAME] = addJobName(vmInfo[INDEX_JOB_NAME], job.getName());
                  // The savepoint column is built from the job object's target vid, rendered with
                  // the same timestamp format 6 for every job.
                  vmInfo[INDEX_JOB_NAME + 1] = addSavepointName(vmInfo[INDEX_JOB_NAME + 1], jo.getTargetVid(), timestampFormat6);
               }
            });

            // create protected and unprotected items info
            ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(ArrayUtils.addAll(
                  getHeader(outputType),
                  Lang.get("service.reporting.pc.job"),
                  Lang.get("service.reporting.pc.savepoint")), new ArrayList<>(50));

            // Unprotected rows reuse the base cluster and VM header with no job or savepoint
            // labels.
            ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(getHeader(outputType), new ArrayList<>(50));

            // fill corresponding report info based on whether any job protects the VM
            for (String[] vmInfo : vmVidToInfo.values()) {
               // Example: a row ["c1","vm1","-","-"] that no job touched stays "-" and goes to the
               // unprotected table; once any job writes its name into column 2, the row moves to
               // the protected table.
               ProtectionInfoDto targetItem = "-".equals(vmInfo[INDEX_JOB_NAME]) ? unprotectedItemInfo : protectedItemInfo;
               targetItem.getRows().add(vmInfo);
            }

            // The title suffix and weight 4 are fixed for every enabled Nutanix coverage response.
            response.setEnabled(true).setTitleSuffix(Lang.get("nutanix.service.reporting.pc.suffix"))
                  .setProtectedItemsInfo(protectedItemInfo).setUnprotectedItemsInfo(unprotectedItemInfo).setWeight(4);

            responses.add(response);
         }
         return responses;
      } catch (Throwable t) {
         // Any failure during collection, unchecked ones included, reaches the caller as
         // ReportingServiceException.
         throw new ReportingServiceException(t);
      }
   }

   @Override
   public void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map,
                                             String vid, String jobName, String error, DateTime started, boolean escapeHtml) {
      // The caller must have put a NUTANIX entry in the map before calling.
      CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(CommonConstants.HvType.NUTANIX);
      // Only the first failed machine creates the table, its header and the failed-run title
      // suffix; later calls just append rows.
      if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
         ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedMachineReportHeader(), new ArrayList<>());
         collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
         collectProtectionCoverageInfoResponse.setTitleSuffix(Lang.get("nutanix.service.reporting.failed.pc.suffix"));
      }
      // The vid is split into a pair whose second part is the numeric id used to load the VM.
      Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
      VirtualMachine vm = genericResolver.get(VirtualMachine.class, pair.getTwo());
      String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());

      String[] vmInfo;
      // The HTML path builds five columns and escapes the names while passing the error through
      // unchanged. The other path builds six columns by splitting the error through extractError
      // into two parts, matching the six-label failed-machine header.
      if (escapeHtml) {
         vmInfo = new String[5];
         vmInfo[0] = com.company.product.services.i18n.RenderingUtils.escapeHtml(vm.getName());
         vmInfo[1] = vm.getCluster() == null ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(vm.getCluster().getName());
         vmInfo[2] = com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName);
         vmInfo[3] = startedDate;
         vmInfo[4] = error;
      } else {
         Pair<String, String> errorMessage = extractError(error);
         vmInfo = new String[6];
         vmInfo[0] = vm.getName();
         vmInfo[1] = vm.getCluster() == null ? null : vm.getCluster().getName();
         vmInfo[2] = jobName;
         vmInfo[3] = startedDate;
         vmInfo[4] = errorMessage.getOne();
         vmInfo[5] = errorMessage.getTwo();
      }
      collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(vmInfo);
   }

   @Override
   public String getIconNameFor(String vid) {
      return null;
   }

   private String[] getFailedMachineReportHeader() {
      return new String[] {
            Lang.get("nutanix.service.reporting.pc.vm"),
            Lang.get("nutanix.service.reporting.pc.cluster"),
            Lang.get("service.reporting.job.name"),
            Lang.get("service.reporting.job.date"),
            Lang.get("service.reporting.job.error"),
            Lang.get("service.reporting.job.empty") };
   }

   private String[] getHeader(ReportingConstants.OUTPUT_TYPE outputType) {
      String[] header;
      // CSV output uses its own localization key for the cluster label; the VM label is the same
      // for every output type.
      if (outputType == ReportingConstants.OUTPUT_TYPE.CSV) {
         header = new String[]{Lang.get("nutanix.service.reporting.csv.pc.cluster"), Lang.get("nutanix.service.reporting.pc.vm")};
      } else {
         header = new String[]{Lang.get("nutanix.service.reporting.pc.cluster"), Lang.get("nutanix.service.reporting.pc.vm")};
      }
      return header;
   }
}
