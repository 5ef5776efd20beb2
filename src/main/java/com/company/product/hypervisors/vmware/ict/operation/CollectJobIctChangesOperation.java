/*
 * Decides, for one source object of a VMware job or site recovery action, whether the run may go
 * ahead and which changes to record, by answering the inherited ICT check hook.
 * doCheckSourceObjectForIct chooses a list of checks from the parent's type. It runs them in the
 * listed order against one shared response and hands their CheckResults to
 * postprocessCheckResponse. Each check returns a RUN/RETRY pair, may raise alarms through alerter,
 * and may add modifications or flags to the response. Overridden hooks cover replica migration,
 * new disk mappings, disk growth and finding the unavailable parent; limits and behaviour come
 * from settings read under a master-system run-as.
 */
package com.company.product.hypervisors.vmware.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.ict.IctService.REASON;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.ReplicaContainerMigratedAlarm;
import com.company.product.services.ict.events.ReplicaStorageMigratedAlarm;
import com.company.product.services.ict.events.SourceVmTooManyTempSnapshotsRunAlarm;
import com.company.product.services.ict.events.StorageNotAvailableAlarm;
import com.company.product.services.ict.events.VmNewUnsupportedDiskAdded;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.model.RemoveSourceItemModification;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct22;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct26;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct33;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct61;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Operation for collecting ICT reprocess items for VMWARE Job
 */
@Component("VmwareCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

   /**
    * Lists the temporary snapshot objects recorded for a source VM. checkSourceVm then keeps only
    * those that snapshotService confirms still exist.
    */
   @Autowired
   private VolatileObjectService volatileObjectService;

   /**
    * Read only inside RunAsClosure blocks, for the temporary snapshot limit and the
    * snapshots-exist behaviour.
    */
   @Autowired
   @Qualifier("SettingsService")
   private SettingsService settingsService;

   /**
    * Asked which of the recorded snapshot names still physically exist on the VM, given its mor id
    * and host info.
    */
   @Autowired
   private SnapshotService snapshotService;

   /**
    * Gives the base class the enum of type ids this operation accepts, which here is the VMware
    * type enum.
    */
   @Override
   protected Class<? extends Enum> getValidTypeClass() {
      return VmwareConstants.TYPE.class;
   }


   /**
    * Runs the check chain chosen by the parent: a Job switches on its job type, and a
    * SiteRecoveryAction switches on its action type. Every list of checks goes to
    * postprocessCheckResponse, which produces the response that is returned.
    */
   @Override
   protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
      // Every Throwable is wrapped in IctServiceException at the catch, including the
      // FeatureNotSupportedException thrown for unknown job or action types.
      try {
         RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
         SourceObject sourceObject = request.getSourceObject();
         Identifiable sourceObjectParent = request.getSourceObjectParent();
         EventConstants.ACTIVITY activity = request.getActivity();
         REASON reason = request.getReason();

         // Each switch branch either assigns this list or throws, so it is always set before
         // postprocessCheckResponse runs.
         List<CheckResult> checkResultList;
         if (sourceObjectParent instanceof Job) {
            Job job = (Job) sourceObjectParent;
            switch (job.getType()) {
               case BACKUP:
                  // Java evaluates these arguments from left to right. updateSourceItem therefore
                  // runs first, and each later check sees the response in the state the earlier
                  // ones left it. Passing true to checkStorage checks the VM's own datastores
                  // rather than target storages.
                  checkResultList = CollectionUtils.arl(
                        updateSourceItem(toCheckRequest(request), response),
                        checkSourceVm(reason, activity, response, sourceObjectParent, sourceObject),
                        checkBackup(reason, activity, response, sourceObject, sourceObjectParent),
                        checkStorage(reason, activity, response, sourceObjectParent, sourceObject, true),
                        checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject));
                  // Runs after the list has been built, and its outcome is not a CheckResult. A VM
                  // converted to a template ends up as a removal modification plus a flag on the
                  // response.
                  addToModificationsIfIsTemplate(sourceObjectParent, sourceObject.getSourceVid(), response);
                  break;
               // Backup copy jobs only refresh the source backup object; no storage, VM or folder
               // checks are done.
               case BACKUP_COPY:
                  checkResultList = CollectionUtils.arl(
                        updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response));
                  break;
               case REPLICATION:
                  // The source vid decides the path: a live VM gets the full source-side checks,
                  // and anything else is treated as replication from a backup object.
                  if (InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                     checkResultList = CollectionUtils.arl(
                           updateSourceItem(toCheckRequest(request), response),
                           checkSourceVm(reason, activity, response, sourceObjectParent, sourceObject),
                           checkReplication(reason, activity, response, sourceObject, job),
                           checkStorage(reason, activity, response, sourceObjectParent, sourceObject, false),
                           checkVmFolder(reason, activity, response, sourceObjectParent, sourceObject),
                           checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject));
                  } else {
                     // The source here is not a VM, so the savepoint check comes from
                     // checkBackupReplication. checkStorage looks only at target storages
                     // (isSource false).
                     checkResultList = CollectionUtils.arl(
                           updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                           checkBackupReplication(reason, activity, response, sourceObject, sourceObjectParent),
                           checkReplication(reason, activity, response, sourceObject, job),
                           checkStorage(reason, activity, response, sourceObjectParent, sourceObject, false));
                  }
                  break;
               // Flash boot starts from a savepoint, so it checks the latest savepoint, the target
               // storages and the target VM folder.
               case FLASH_BOOT:
                  checkResultList = CollectionUtils.arl(
                        updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                        checkFlashBoot(reason, activity, response, sourceObject, job),
                        checkStorage(reason, activity, response, sourceObjectParent, sourceObject, false),
                        checkVmFolder(reason, activity, response, sourceObjectParent, sourceObject));
                  break;
               // Recovery jobs use the same check set as flash boot, with checkRecovery supplying
               // the savepoint check.
               case RECOVERY_VMS:
                  checkResultList = CollectionUtils.arl(
                        updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
                        checkRecovery(reason, activity, response, sourceObject, sourceObjectParent),
                        checkStorage(reason, activity, response, sourceObjectParent, sourceObject, false),
                        checkVmFolder(reason, activity, response, sourceObjectParent, sourceObject));
                  break;
               case RECOVERY_VMS_FROM_TAPE:
                  // Restoring tape backups into a repository only refreshes the source object. Any
                  // other tape recovery gets the same checks as RECOVERY_VMS.
                  if (job.isRecoveryTapeBackupToRepository()) {
                     checkResultList = CollectionUtils.arl(
                           updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response));
                  } else {
                     checkResultList = CollectionUtils.arl(
                           updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
                           checkRecovery(reason, activity, response, sourceObject, sourceObjectParent),
                           checkStorage(reason, activity, response, sourceObjectParent, sourceObject, false),
                           checkVmFolder(reason, activity, response, sourceObjectParent, sourceObject));
                  }
                  break;
               // Same chain as VM replication, with the transporter mapping check appended last.
               case REAL_TIME_REPLICATION:
                  checkResultList = CollectionUtils.arl(
                        updateSourceItem(toCheckRequest(request), response),
                        checkSourceVm(reason, activity, response, sourceObjectParent, sourceObject),
                        checkReplication(reason, activity, response, sourceObject, job),
                        checkStorage(reason, activity, response, sourceObjectParent, sourceObject, false),
                        checkVmFolder(reason, activity, response, sourceObjectParent, sourceObject),
                        checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject),
                        checkTransporterSetting(reason, activity, response, sourceObject, job));
                  break;
               // Failover and failback job types only update the source item; none of the
               // run-blocking checks apply.
               case REPLICA_FAILOVER:
               case REAL_TIME_REPLICA_FAILOVER:
               case REPLICA_FAILBACK:
                  checkResultList = CollectionUtils.arl(
                        updateSourceItem(toCheckRequest(request), response));
                  break;
               default:
                  throw new FeatureNotSupportedException();
            }
         } else if (sourceObjectParent instanceof SiteRecoveryAction) {
            // Each listed VMware action type only updates the source item. Any other action type
            // is rejected with a message naming it.
            SiteRecoveryAction action = (SiteRecoveryAction) sourceObjectParent;
            switch (action.getType()) {
               case VMWARE_FAILOVER:
               case VMWARE_FAILBACK:
               case VMWARE_REAL_TIME_FAILOVER:
               case VMWARE_START_VM:
               case VMWARE_STOP_VM:
                  checkResultList = CollectionUtils.arl(
                        updateSourceItem(toCheckRequest(request), response));
                  break;
               default:
                  throw new FeatureNotSupportedException("Not support action type: " + action.getType());
            }
         } else {
            // A parent that is neither a Job nor a SiteRecoveryAction is not supported.
            throw new FeatureNotSupportedException();
         }

         // The response has already been changed by the checks, so only the merge of the collected
         // results is left.
         postprocessCheckResponse(response, checkResultList);
         return response;
      } catch (Throwable t) {
         throw new IctServiceException(t);
      }
   }


   /**
    * Fails a real-time replication run when none of the job's target-kind transporter mappings
    * covers the target VM's host, cluster or resource pool, and raises EventIct26 for the source
    * VM. It acts only on JOB_RUN, while the response run is still NEUTRAL and a target VM is
    * known.
    */
   private CheckResult checkTransporterSetting(REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject sourceObject, final Job job) throws Exception {
      RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
      RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
      if (REASON.JOB_RUN.equals(reason)) {
         // A RUN already set on the response by an earlier step means this check adds nothing.
         if (response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
            // Without a target VM there is nothing to compare mappings against, so the result
            // stays neutral.
            if (sourceObject.getTargetVid() == null) {
               return new CheckResult(run, retry);
            }
            VirtualMachine targetVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            // The job options, and the transporter mapping list read from them, are reattached
            // inside the closure before the list is returned.
            List<TransporterMapping> transporterMappingList = gr.readAndReturn(new ExecuteAndReturnClosure() {
               @SuppressWarnings("unchecked")
               @Override
               public <T> T execute() {
                  JobOptions jobOptions = gr.reattach(job.getJobOptions());
                  return (T) gr.reattach(jobOptions.getTransporterMapping());
               }
            });
            boolean hasTransporterMappingForTargetVm = false;
            // Candidate vids are the host, plus the cluster and resource pool when present. For
            // example, a VM on host H in cluster C with no pool gives [vid(H), vid(C)], and a
            // target-kind mapping whose source vid is vid(C) satisfies the check.
            List<String> possibleTargetLuVids = new ArrayList<>();
            possibleTargetLuVids.add(InventoryTypeService.toVid(targetVm.getHost()));
            if (targetVm.getCluster() != null) {
               possibleTargetLuVids.add(InventoryTypeService.toVid(targetVm.getCluster()));
            }
            if (targetVm.getResourcePool() != null) {
               possibleTargetLuVids.add(InventoryTypeService.toVid(targetVm.getResourcePool()));
            }
            for (TransporterMapping transporterMapping : transporterMappingList) {
               // Only target-kind mappings count, and the first match ends the search.
               if (transporterMapping.isTargetKind() && possibleTargetLuVids.contains(transporterMapping.getSourceVid())) {
                  hasTransporterMappingForTargetVm = true;
                  break;
               }
            }
            // The source VM is looked up only here, so that the alarm can name it.
            if (!hasTransporterMappingForTargetVm) {
               VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
               run = RunIctOnSourceObjectResponse.RUN.FAIL;
               alerter.alarmError(EventConstants.SOURCE.ICT, new EventIct26(job, sourceVm));
            }
         }
      }
      return new CheckResult(run, retry);
   }

   /**
    * Handles a source VM whose type changed, such as a VM converted to a template. It logs a
    * warning with the previous and current template state, queues a RemoveSourceItemModification
    * with cause CONVERTED_TO_TEMPLATE, and flags the source item as not existing. A missing VM is
    * ignored.
    */
   private void addToModificationsIfIsTemplate(Identifiable sourceObjectParent, String sourceVid, RunIctOnSourceObjectResponse response) throws Exception {
      VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceVid);
      if (sourceVm != null && sourceVm.isVmTypeChanged()) {
         Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
         alerter.l7warn(logPrefixOptions, "vmware.services.job.sourceobject.converted",
               sourceVm.getName(), sourceVm.getVmTemplatePrevious(), sourceVm.getVmTemplate());
         response.addToModification(new RemoveSourceItemModification(sourceVid, sourceVm.getName(), RemoveSourceItemModification.CAUSE.CONVERTED_TO_TEMPLATE));
         response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
      }
   }

   /**
    * Looks for leftover temporary snapshots on the source VM before a job run. It first counts the
    * recorded snapshot objects that still physically exist. It then fails the run when that count
    * is over the configured limit, or when the snapshots-exist behaviour setting is FAIL.
    * Otherwise it only flags and logs them.
    */
   private CheckResult checkSourceVm(REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
      RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
      RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
      if (REASON.JOB_RUN.equals(reason)) {
         if (response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
            VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getSourceVid());
            Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
            Job job = ictOperationUtilityService.getJob(sourceObjectParent);
            CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
            if (sourceVm != null) {
               // Asks only for objects of the VMware snapshot type that are recorded under this VM
               // and its plugin identifier.
               GetVolatileObjectsRequest request = new GetVolatileObjectsRequest()
                     .setParent(sourceVm)
                     .setParentIdentifier(sourceVm.getPluginIdentifier())
                     .setObjectTypes(CollectionUtils.arl((HasTypeId) VmwareConstants.TYPE.VMWARE_SNAPSHOT));
               List<VolatileObjectShortInfo> voDump = volatileObjectService.getParentVolatileObjectInfo(request);
               int tempSnapshotCount = 0;
               if (!voDump.isEmpty()) {
                  // The object ids of the volatile objects are used as the snapshot names to look
                  // for.
                  List<String> snapshotNames = new ArrayList<>();
                  for (VolatileObjectShortInfo vo : voDump) {
                     snapshotNames.add(vo.getObjectId());
                  }
                  try {
                     VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, sourceVm.getDiscoveryItem());
                     // Only snapshots that still exist are counted, so records of snapshots
                     // already removed do not trigger anything.
                     List<String> foundExistedSnapshots = snapshotService.getPhysicalExistingSnapshots(sourceVm.getMorId(), hostInfo, snapshotNames);
                     tempSnapshotCount = foundExistedSnapshots.size();
                  } catch (Throwable e) {
                     // if we cant get snapshot list, count will be 0
                  }
               }
               // The flag and the warning are issued for any confirmed snapshot. The warning text
               // joins every recorded object with CRLF, not only the confirmed ones.
               if(tempSnapshotCount > 0){
                  response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_SNAPSHOTS_PRESENT);
                  alerter.l7warn(logPrefixOptions, "vmware.services.job.ict.vm.snapshots", StringUtils.join(voDump, "\r\n"));
                  // The settings default is 10. For example, 12 confirmed snapshots exceed it and
                  // fail the run with SourceVmTooManyTempSnapshotsRunAlarm. Exactly 10 does not
                  // exceed it and falls through to the behaviour setting.
                  int maxSnapshotCount = getMaxSnapshotCountFromSettings();
                  if(tempSnapshotCount > maxSnapshotCount){
                     alerter.alarmError(EventConstants.SOURCE.ICT,
                           new SourceVmTooManyTempSnapshotsRunAlarm(job, sourceVm, eventRenderingService.describe(activity, hvType)));
                     run = RunIctOnSourceObjectResponse.RUN.FAIL;
                     retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
                  }else{
                     // The behaviour defaults to CLEAN_UP. Only FAIL stops the run, with
                     // EventIct61; any other value leaves the result neutral.
                     CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR snapshotsExistBehavior = getSnapshotsExistBehaviorsFromSettings();
                     if(CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.FAIL.equals(snapshotsExistBehavior)) {
                        alerter.alarmError(EventConstants.SOURCE.ICT,
                           new EventIct61(job, sourceVm, eventRenderingService.describe(activity, hvType)));
                        run = RunIctOnSourceObjectResponse.RUN.FAIL;
                        retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
                     }
                  }
               }
            }
         }
      }
      return new CheckResult(run, retry);
   }

   /**
    * Fails a job run when any relevant storage is inaccessible, or read-only for the relevant
    * host, and raises one StorageNotAvailableAlarm per affected storage. With isSource true it
    * checks the VM's config and disk datastores against the VM's host. With isSource false it
    * checks the target storages against the target LU, but only when that LU is an ESX host.
    */
   private CheckResult checkStorage(REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject, boolean isSource) throws Exception {
      RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
      RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
      if (REASON.JOB_RUN.equals(reason)) {
         if (response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {

            // A source item missing from inventory skips the check with a neutral result.
            Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());

            if (sourceItem != null) {
               Set<Storage> storageSet = isSource ? collectSourceStorages(sourceItem) : collectTargetStorages(sourceObject);
               // A null host, such as a cluster or resource pool target LU, makes isReadonly false
               // for every storage, so only inaccessibility is checked.
               EsxHost vmwareHost = null;
               if (isSource) {
                  if (sourceItem instanceof VirtualMachine) {
                     vmwareHost = ((VirtualMachine) sourceItem).getHost();
                  }
               } else {
                  Identifiable targetLu = (Identifiable) InventoryUtils.get(gr, sourceObject.getTargetLuVid());
                  if (targetLu instanceof EsxHost) {
                     vmwareHost = (EsxHost) targetLu;
                  }
               }

               // The else-if puts each storage in at most one map, and an inaccessible storage is
               // never also reported as read-only. Keys are storage vids.
               Map<String, Storage> inaccessibleStorageMap = new HashMap<>();
               Map<String, Storage> readonlyStorageMap = new HashMap<>();
               for (Storage storage : storageSet) {
                  if (isInaccessible(storage)) {
                     inaccessibleStorageMap.put(InventoryTypeService.toVid(storage), storage);
                  } else if (isReadonly(storage, vmwareHost)) {
                     readonlyStorageMap.put(InventoryTypeService.toVid(storage), storage);
                  }
               }

               // Either kind of problem sets RUN FAIL and leaves retry neutral.
               if (!inaccessibleStorageMap.isEmpty() || !readonlyStorageMap.isEmpty()) {
                  Job job = ictOperationUtilityService.getJob(sourceObjectParent);
                  run = RunIctOnSourceObjectResponse.RUN.FAIL;
                  retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

                  CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
                  JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(activity, hvType);

                  if (!inaccessibleStorageMap.isEmpty()) {
                     for (Storage inaccessibleStorage : inaccessibleStorageMap.values()) {
                        // For an inaccessible storage, the alarm names the topmost unavailable
                        // item found by climbing its parents, which may be a vCenter or the
                        // storage itself.
                        NotAvailableItemInfo luInfo = whatParentIsNotAccessible((Hierarchical) inaccessibleStorage);
                        alerter.alarmError(EventConstants.SOURCE.ICT,
                              new StorageNotAvailableAlarm(job, sourceItem, luInfo, jobTypeDescriptor));
                     }
                  }

                  if (!readonlyStorageMap.isEmpty()) {
                     for (Storage readonlyStorage : readonlyStorageMap.values()) {
                        // Read-only storage is reported on the datastore itself with the
                        // INACCESSIBLE condition, as no parent walk is needed.
                        NotAvailableItemInfo luInfo = new NotAvailableItemInfo((Identifiable) readonlyStorage, Hierarchical.CONDITION.INACCESSIBLE);
                        alerter.alarmError(EventConstants.SOURCE.ICT,
                              new StorageNotAvailableAlarm(job, sourceItem, luInfo, jobTypeDescriptor));
                     }
                  }
               }
            }
         }
      }
      return new CheckResult(run, retry);
   }

   /**
    * Collects the VM's config location and the datastore of each virtual disk. The HashSet removes
    * repeats when several disks share one datastore. A source that is not a VM gives an empty set,
    * so checkStorage passes it. Null entries are ignored later by isInaccessible and isReadonly.
    */
   private Set<Storage> collectSourceStorages(Identifiable sourceItem) {
      Set<Storage> storageSet = new HashSet<>();
      if (sourceItem instanceof VirtualMachine) {
         VirtualMachine sourceVM = (VirtualMachine) sourceItem;
         storageSet.add(sourceVM.getConfigLocation());
         for (VirtualDisk virtualDisk : sourceVM.getVirtualDisks()) {
            storageSet.add(virtualDisk.getDatastore());
         }
      }
      return storageSet;
   }

   /**
    * Collects the target storage named on the source object, plus the target of each component
    * mapping whose source is a virtual disk still in inventory. Vids that resolve to nothing are
    * left out.
    */
   private Set<Storage> collectTargetStorages(SourceObject sourceObject) {
      Set<Storage> storageSet = new HashSet<>();

      String vid = sourceObject.getTargetStorageVid();
      Storage targetStorage = (Storage) InventoryUtils.get(gr, vid);
      if (targetStorage != null) {
         storageSet.add(targetStorage);
      }

      for (ComponentMapping cm : sourceObject.getComponentMappings()) {
         String sourceVid = cm.getSourceVid();
         if (InventoryTypeService.isVirtualDisk(sourceVid)) {
            // Mappings for disks that no longer exist are ignored, so storage for removed disks
            // cannot fail the run.
            if (InventoryUtils.exists(gr, sourceVid)) {
               String targetVid = cm.getTargetVid();
               targetStorage = (Storage) InventoryUtils.get(gr, targetVid);
               if (targetStorage != null) {
                  storageSet.add(targetStorage);
               }
            }
         }
      }
      return storageSet;
   }

   /**
    * Raises an EventIct33 warning when the target VM folder exists but is not accessible. The run
    * is never failed: the result is always neutral.
    */
   private CheckResult checkVmFolder(REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
      RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
      RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
      if (REASON.JOB_RUN.equals(reason)) {
         if (response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
            Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (sourceItem != null) {
               Job job = ictOperationUtilityService.getJob(sourceObjectParent);
               String vid = sourceObject.getTargetVmFolderVid();
               Folder folder = (Folder) InventoryUtils.get(gr, vid);
               if (folder != null && !folder.isAccessible()) {
                  CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
                  JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(activity, hvType);

                  alerter.alarmWarning(EventConstants.SOURCE.ICT,
                        new EventIct33(job, sourceItem, jobTypeDescriptor, EventIct33.VM_FOLDER));
               }
            }
         }
      }

      return new CheckResult(run, retry);
   }

   /**
    * Uses the shared latest-savepoint check, with the same flag values as checkBackupReplication
    * and checkFlashBoot.
    */
   @Override
   protected CheckResult checkRecovery(REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
      return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
   }

   /**
    * Savepoint check for replication from a backup, with the same arguments as checkRecovery.
    */
   private CheckResult checkBackupReplication(REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
      return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
   }

   /**
    * Savepoint check for flash boot, with the same arguments as checkRecovery.
    */
   private CheckResult checkFlashBoot(REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
      return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
   }

   /**
    * Climbs from the item through its parents and keeps the highest item whose condition is not
    * normal. The climb stops early at an inaccessible vCenter, or below a standalone datacenter
    * whose discovery item is inaccessible. For example, a datastore that is not normal, under a
    * normal datacenter, under a vCenter whose discovery item is inaccessible, reports the vCenter
    * with that discovery item's condition. Null means nothing on the path was found unavailable.
    */
   @Override
   protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item) {
      Hierarchical lastNotAccessible = null;
      Hierarchical.CONDITION lastNotAccessibleCondition = null;

      while (true) {
         if (item == null) break;

         // Later assignments overwrite earlier ones, so a non-normal ancestor wins over a
         // non-normal descendant.
         if (!item.getCondition().isNormal()) {
            lastNotAccessible = item;
            lastNotAccessibleCondition = item.getCondition();
         }

         if (item.getParent() == null) break;

         // For a standalone datacenter, the child item is reported, but with the datacenter's
         // discovery-item condition.
         if (item.getParent() instanceof Datacenter && ((Datacenter) item.getParent()).isStandalone() &&
               !((Datacenter) item.getParent()).getDiscoveryItem().isAccessible()) {
            lastNotAccessible = item;
            lastNotAccessibleCondition = ((Datacenter) item.getParent()).getDiscoveryItem().getCondition();
            break;
         }

         item = item.getParent();
         // The climb moves up first and only then tests for a vCenter, so a vCenter reached as a
         // parent is itself recorded.
         if (item instanceof VirtualCenter && !((VirtualCenter) item).getDiscoveryItem().isAccessible()) {
            lastNotAccessible = item;
            lastNotAccessibleCondition = ((VirtualCenter) item).getDiscoveryItem().getCondition();
            break;
         }
      }

      return lastNotAccessible == null ? null :
            new NotAvailableItemInfo((Identifiable) lastNotAccessible, lastNotAccessibleCondition);
   }

   /**
    * Decides whether a newly found disk should get a mapping. Nothing is added when new disks are
    * to be skipped. Invalid disks are refused, and an unsupported-disk modification is queued only
    * for INDEPENDENT or PHYSICAL disks. Real-time replication also refuses, with the same
    * modification, any disk without RTR support. Every other disk returns true.
    */
   @Override
   protected boolean shouldAddNewDiskMapping(SourceObject sourceObject, Identifiable sourceObjectParent, com.company.product.services.hypervisor.interfaces.VirtualMachine sourceVm, VmVirtualDisk vd, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response) throws Exception {
      if (!shouldSkipNewDisk()) {
         // The hypervisor type is fixed to VMware here instead of being read from the parent.
         CommonConstants.HvType hvType = CommonConstants.HvType.VMWARE;
         Job job = ictOperationUtilityService.getJob(sourceObjectParent);
         VirtualDisk virtualDisk = (VirtualDisk) vd;

         if (!vd.isValid()) {
            VirtualDisk.SUPPORTED_STATE diskState = virtualDisk.getSupportedState();
            if (VirtualDisk.SUPPORTED_STATE.INDEPENDENT.equals(diskState) || VirtualDisk.SUPPORTED_STATE.PHYSICAL.equals(diskState)) {
               response.addToModification(new VmNewUnsupportedDiskAdded(job, vd, sourceVm, eventRenderingService.describe(activity, hvType)));
            }

            return false;
         } else if (Job.TYPE.REAL_TIME_REPLICATION == job.getType() && !virtualDisk.isRtrSupported()) {
            response.addToModification(new VmNewUnsupportedDiskAdded(job, vd, sourceVm, eventRenderingService.describe(activity, hvType)));
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Counts storage as inaccessible only when it is itself inaccessible while its parent is
    * accessible. When the parent is also inaccessible, the storage is not put in the inaccessible
    * map.
    */
   private boolean isInaccessible(Storage storage) {
      return storage != null && !storage.isAccessible() && ((Hierarchical)storage).getParent().isAccessible();
   }

   /**
    * Read-only applies only to a Datastore whose read-only host list contains the given host's mor
    * id; null storage or a null host gives false.
    */
   private boolean isReadonly(Storage storage, EsxHost vmwareHost) {
      return storage != null && vmwareHost != null
            && storage instanceof Datastore
            && ((Datastore) storage).getReadOnlyHostMorIds().contains(vmwareHost.getMorId());
   }

   /**
    * Compares the stored target LU and storages with where the replica VM actually is. A changed
    * host or cluster always queues a ReplicaContainerMigratedAlarm with the new host. On a job run
    * it also raises EventIct22 and fails the run with retry PROHIBITED. Moved disks or a moved
    * config file queue one ReplicaStorageMigratedAlarm, whatever the reason.
    */
   @Override
   protected CheckResult checkReplicaMigration(SourceObject sourceObject, Job job, REASON reason, RunIctOnSourceObjectResponse response, Identifiable source) {
      RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
      RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

      VirtualMachine targetVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
      // The target VM is resolved with getExisting before this test, and the migration helpers
      // resolve it again the same way.
      if (isReplicaContainerMigrated(sourceObject)) {
         EsxHost newTargetContainer = targetVm.getHost();
         response.addToModification(new ReplicaContainerMigratedAlarm(job, sourceObject, targetVm.getName()).
               setTargetContainerVid(InventoryTypeService.toVid(newTargetContainer)));
         if (REASON.JOB_RUN.equals(reason)) {
            Identifiable oldTargetContainer = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
            alerter.alarmError(EventConstants.SOURCE.ICT, new EventIct22(job, source, targetVm.getName(), oldTargetContainer, newTargetContainer));
            run = RunIctOnSourceObjectResponse.RUN.FAIL;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
         }
      }

      // The mappings returned here have already had their target vid rewritten to the current
      // datastore.
      List<ComponentMapping> targetMappings = getMigratedTargetStorageMappings(sourceObject, targetVm.getVirtualDisks());

      String newConfigFileStorageVid = null;
      // Stays null when the config file still sits on the stored storage or its datastore cluster,
      // so only real moves are reported.
      if (isReplicaConfigFileMigrated(sourceObject)) {
         newConfigFileStorageVid = InventoryTypeService.toVid(targetVm.getConfigLocation());
      }
      if (!targetMappings.isEmpty() || newConfigFileStorageVid != null) {
         response.addToModification(new ReplicaStorageMigratedAlarm(job, source, targetVm.getName()).
               setStorageVid(newConfigFileStorageVid).
               setMigratedComponentMappings(targetMappings));
      }

      return new CheckResult(run, retry);
   }

   /**
    * For each target disk, it finds the first usable mapping whose source disk has the same name.
    * When the mapping's target vid is neither the disk's datastore nor that datastore's cluster,
    * it rewrites the mapping in place to the datastore and returns it. For example, a mapping
    * targeting cluster C for a disk on datastore D inside C is left alone. A mapping targeting D1
    * for a disk now on an unclustered D2 becomes D2.
    */
   private List<ComponentMapping> getMigratedTargetStorageMappings(SourceObject sourceObject, List<? extends VmVirtualDisk> disks) {
      List<? extends ComponentMapping> mappings = sourceObject.getComponentMappings();

      List<ComponentMapping> migratedTargetStorageMappings = new ArrayList<>();
      for (VmVirtualDisk disk : disks) {
         for (ComponentMapping mapping : mappings) {
            // Skipped mappings, and mappings whose source is not an existing virtual disk, never
            // match.
            if (mapping.isSkipped()) continue;
            if (!InventoryTypeService.isVirtualDisk(mapping.getSourceVid()) ||
                  !InventoryUtils.exists(gr, mapping.getSourceVid())) continue;

            // The source type picks how the mapping's disk name is read: a savepoint Disk for a
            // backup object, otherwise a VirtualDisk.
            Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            boolean isBackupObject = isBackupObjectInstance(sourceItem);
            String mappingDiskName = getDiskName(mapping.getSourceVid(), isBackupObject);

            if (mappingDiskName.equals(disk.getName())) {
               List<String> possibleTargetStorageVids = new ArrayList<>(1);
               Datastore datastore = ((VirtualDisk)disk).getDatastore();
               possibleTargetStorageVids.add(InventoryTypeService.toVid(datastore));
               if (datastore.getDatastoreCluster() != null) {
                  possibleTargetStorageVids.add(InventoryTypeService.toVid(datastore.getDatastoreCluster()));
               }

               if (!possibleTargetStorageVids.contains(mapping.getTargetVid())) {
                  mapping.setTargetVid(InventoryTypeService.toVid(datastore));
                  migratedTargetStorageMappings.add(mapping);
               }
               // The search stops at the first name match, whether or not it was rewritten, so
               // each disk uses at most one mapping.
               break;
            }
         }
      }

      return migratedTargetStorageMappings;
   }

   private boolean isBackupObjectInstance(Identifiable item) {
      return item instanceof BackupObject;
   }

   /**
    * Reads the disk name from a savepoint Disk when the flag is set, otherwise from a VMware
    * VirtualDisk. Either lookup uses getExisting on the vid.
    */
   private String getDiskName(String diskVid, boolean isBackupReplicationJob) {
      String diskName;
      if (isBackupReplicationJob) {
         Disk disk = (Disk) InventoryUtils.getExisting(gr, diskVid);
         diskName = disk.getName();
      } else {
         VirtualDisk virtualDisk = (VirtualDisk) InventoryUtils.getExisting(gr, diskVid);
         diskName = virtualDisk.getName();
      }
      return diskName;
   }

   /**
    * True when the stored target storage vid matches neither the replica's config datastore nor
    * that datastore's cluster.
    */
   private boolean isReplicaConfigFileMigrated(SourceObject sourceObject) {
      VirtualMachine targetVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
      List<String> targetVmPossibleStorageVids = new ArrayList<>(1);
      targetVmPossibleStorageVids.add(InventoryTypeService.toVid(targetVm.getConfigLocation()));
      if (targetVm.getConfigLocation().getDatastoreCluster() != null) {
         targetVmPossibleStorageVids.add(InventoryTypeService.toVid(targetVm.getConfigLocation().getDatastoreCluster()));
      }

      return !targetVmPossibleStorageVids.contains(sourceObject.getTargetStorageVid());
   }

   /**
    * True when the stored target LU matches neither the replica's host nor its cluster. A resource
    * pool LU is first replaced by its first parent that is not a pool, so a pool under the same
    * host or cluster does not count as migrated.
    */
   private boolean isReplicaContainerMigrated(SourceObject sourceObject) {
      VirtualMachine targetVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
      List<String> targetVmPossibleLuVids = new ArrayList<>(1);
      targetVmPossibleLuVids.add(InventoryTypeService.toVid(targetVm.getHost()));
      if (targetVm.getCluster() != null) {
         targetVmPossibleLuVids.add(InventoryTypeService.toVid(targetVm.getCluster()));
      }

      Identifiable targetLu = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
      if (targetLu instanceof ResourcePool) {
         targetLu = (Identifiable) ((ResourcePool) targetLu).getFirstNonResourcePoolParent();
      }

      return !targetVmPossibleLuVids.contains(InventoryTypeService.toVid(targetLu));
   }

   /**
    * True when any source disk has a target disk with the same identifier and smaller capacity in
    * KB. For example, a 104857600 KB source disk against an 83886080 KB target disk counts. Source
    * disks with no matching identifier are ignored.
    */
   @Override
   protected boolean isSourceDiskExtend(com.company.product.services.hypervisor.interfaces.VirtualMachine sourceVm, com.company.product.services.hypervisor.interfaces.VirtualMachine targetVM) {
      VirtualMachine source = (VirtualMachine) sourceVm;
      VirtualMachine target = (VirtualMachine) targetVM;

      return source.getVirtualDisks().stream()
            .anyMatch(sourceDisk -> target.getVirtualDisks().stream()
                  .anyMatch(targetDisk -> (targetDisk.getIdentifier().equals(sourceDisk.getIdentifier()) &&
                        sourceDisk.getCapacityInKb() > targetDisk.getCapacityInKb())));
   }

   /**
    * The value goes out of the anonymous closure through a one-element array, because a captured
    * local must be effectively final. The setting defaults to 10. The array starts at 0 and keeps
    * that value if the assignment inside the closure does not run.
    */
   private int getMaxSnapshotCountFromSettings() {
      final int[] value = {0};
      new RunAsClosure() {
         @Override
         public <T> T execute() throws Exception {
            value[0] = settingsService.getIntegerValue("system.job.temporary.snapshots.max.limit", 10);
            return null;
         }
      }.runAsMasterSystemNoException();

      return value[0];
   }

   /**
    * Uses the same one-element-array pattern as the snapshot limit, with CLEAN_UP both as the
    * initial value and as the settings default.
    */
   private CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR getSnapshotsExistBehaviorsFromSettings() {
      final CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR[] snapshotsExistBehaviorFromSettings = {CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP};
      new RunAsClosure() {
         @Override
         public <T> T execute() throws Exception {
            snapshotsExistBehaviorFromSettings[0] = settingsService.getEnumValue("system.job.temporary.snapshots.exist.behavior",
                  CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP, CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.class);
            return null;
         }
      }.runAsMasterSystemNoException();

      return snapshotsExistBehaviorFromSettings[0];
   }
}
