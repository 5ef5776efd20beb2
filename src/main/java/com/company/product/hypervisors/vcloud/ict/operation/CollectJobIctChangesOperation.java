/*
 * Runs the per-source-object ICT checks for jobs whose sources sit in this module's inventory.
 * doCheckSourceObjectForIct picks a list of checks by job type and evaluates them in order against
 * one shared RunIctOnSourceObjectResponse. It then hands the resulting CheckResult list to
 * postprocessCheckResponse. Each check returns a RUN/RETRY pair and may also add flags,
 * modifications or alarms to the response. The VM, snapshot, entity and storage checks act only
 * for a JOB_RUN reason and only while the response run is still NEUTRAL, so the order inside each
 * list decides which checks get to act.
 */
package com.company.product.hypervisors.vcloud.ict.operation;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.constants.CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants.TYPE;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.SnapshotService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.ict.IctService.REASON;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RETRY;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RUN;
import com.company.product.services.ict.events.SourceVmTooManyTempSnapshotsRunAlarm;
import com.company.product.services.ict.events.StorageNotAvailableAlarm;
import com.company.product.services.ict.events.VcloudEntityNotAvailableAlarm;
import com.company.product.services.ict.events.VmNewUnsupportedDiskAdded;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.model.RemoveSourceItemModification;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct61;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("VcloudCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation
{
   /**
    * Supplies the volatile-object records of type VCLOUD_SNAPSHOT kept under a source VM.
    * checkSourceVm then checks their ids for physical existence through snapshotService.
    */
   @Autowired
   private VolatileObjectService              volatileObjectService;
   /**
    * virtualDatacenterService and vappService are used only to resolve the status string put into
    * the alarm when checkEntities finds a target unavailable.
    */
   @Autowired
   private VirtualDatacenterService           virtualDatacenterService;
   @Autowired
   private VappService                        vappService;
   /**
    * Qualified by bean name, so the lookups below bind to the "SettingsService" bean. It is read
    * only inside RunAsClosure blocks run as the master system.
    */
   @Autowired
   @Qualifier("SettingsService")
   private SettingsService                    settingsService;
   @Autowired
   private SnapshotService                    snapshotService;
   
   /**
    * Gives the base class the TYPE enum as the type class for this operation. The same enum
    * supplies VCLOUD_SNAPSHOT for the volatile-object query.
    */
   @Override
   protected Class<? extends Enum> getValidTypeClass() {
      return TYPE.class;
   }
   
   /**
    * Only Job parents are handled. Any other parent, or a job type outside the four cases below,
    * throws FeatureNotSupportedException. The catch then rethrows it wrapped in
    * IctServiceException, as it does with every other Throwable.
    */
   @Override
   protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
      try {
         RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
         SourceObject sourceObject = request.getSourceObject();
         Identifiable sourceObjectParent = request.getSourceObjectParent();
         EventConstants.ACTIVITY activity = request.getActivity();
         REASON reason = request.getReason();
         if (!(sourceObjectParent instanceof Job))
            throw new FeatureNotSupportedException();
         Job job = (Job) sourceObjectParent;
         
         List<CheckResult> checkResultList;
         // Arguments to CollectionUtils.arl are evaluated left to right. So updateSourceItem or
         // updateSourceBo always runs first and may change the response before the later checks
         // read response.getRun().
         switch (job.getType()) {
            case BACKUP:
               // For a BACKUP job, only VM sources get the snapshot, backup and template checks.
               // Any other source type is only refreshed through updateSourceItem.
               if (InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                  checkResultList = CollectionUtils.arl(
                                 // Items existing
                                 updateSourceItem(toCheckRequest(request), response),
                                 // Additional checks
                                 checkSourceVm(reason, activity, response, sourceObjectParent, sourceObject),
                                 checkBackup(reason, activity, response, sourceObject, sourceObjectParent)
                  );
                  // Runs after the check list is built, so a template VM is first checked as an
                  // ordinary VM and only then marked for removal.
                  addToModificationsIfIsTemplate(sourceObjectParent, sourceObject.getSourceVid(), response);
               }
               else
                  checkResultList = CollectionUtils.arl(
                                 // Items existing
                                 updateSourceItem(toCheckRequest(request), response)
                  );
               break;
            case BACKUP_COPY:
               checkResultList = CollectionUtils.arl(
                              // Items existing
                              updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response)
               );
               break;
            case RECOVERY_VMS:
               checkResultList = CollectionUtils.arl(
                              // Items existing
                              updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
                              // Additional checks
                              checkRecovery(reason, activity, response, sourceObject, sourceObjectParent),
                              checkEntities(reason, activity, response, sourceObjectParent, sourceObject),
                              checkStorage(reason, activity, response, sourceObjectParent, sourceObject)
               );
               break;
            case RECOVERY_VMS_FROM_TAPE:
               // Tape recovery straight into a repository only refreshes the source backup object.
               // Other tape recoveries use the same check list as RECOVERY_VMS.
               if (job.isRecoveryTapeBackupToRepository()) {
                  //skipping recovery checks
                  //only check source backup object existence (handled in updateSourceBo)
                  checkResultList = CollectionUtils.arl(
                                 updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response)
                  );
               }
               else {
                  checkResultList = CollectionUtils.arl(
                                 // Items existing
                                 updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
                                 // Additional checks
                                 checkRecovery(reason, activity, response, sourceObject, sourceObjectParent),
                                 checkEntities(reason, activity, response, sourceObjectParent, sourceObject),
                                 checkStorage(reason, activity, response, sourceObjectParent, sourceObject)
                  );
               }
               break;
            default:
               throw new FeatureNotSupportedException();
         }
         // Every collected CheckResult goes to the base class's postprocessCheckResponse before
         // the response is returned.
         postprocessCheckResponse(response, checkResultList);
         return response;
      }
      catch (Throwable t) {
         throw new IctServiceException(t);
      }
   }
   
   //Model:
   //A template is removed from the source items as converted to template, and information about this
   //is passed in modifications.
   //NOTE: this code supports only backup.
   private void addToModificationsIfIsTemplate(Identifiable sourceObjectParent, String sourceVid, RunIctOnSourceObjectResponse response) throws Exception {
      // A VM missing from inventory is ignored. A template VM produces a logged warning with its
      // name, a RemoveSourceItemModification with cause CONVERTED_TO_TEMPLATE and the
      // SOURCE_ITEM_DOES_NOT_EXIST flag. No RUN/RETRY result comes out of this method; only the
      // response changes.
      VirtualMachine sourceVm = InventoryUtils.get(gr, sourceVid);
      if (sourceVm != null) {
         boolean isTemplate = sourceVm.getTemplate();
         if (isTemplate) {
            Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
            alerter.l7warn(logPrefixOptions, "vcloud.services.job.sourceobject.converting.template", sourceVm.getName());
            response.addToModification(new RemoveSourceItemModification(sourceVid, sourceVm.getName(),
                  RemoveSourceItemModification.CAUSE.CONVERTED_TO_TEMPLATE));
            response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
         }
      }
   }
   
   private CheckResult checkSourceVm(REASON reason, ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent,
                                     SourceObject sourceObject) throws Exception {
      // Both values start neutral and run can only move to FAIL. Retry stays NEUTRAL on every path
      // through this method.
      RUN run = RUN.NEUTRAL;
      RETRY retry = RETRY.NEUTRAL;
      
      if (REASON.JOB_RUN.equals(reason) && (response.getRun() == RUN.NEUTRAL)) {
         VirtualMachine sourceVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
         Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
         Job job = ictOperationUtilityService.getJob(sourceObjectParent);
         HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
         
         if (sourceVm != null) {
            // Only the ids of VCLOUD_SNAPSHOT volatile objects recorded under this VM are
            // gathered. Only those still found physically on the VM's virtual center count toward
            // tempSnapshotCount.
            GetVolatileObjectsRequest request = new GetVolatileObjectsRequest().setParent(sourceVm)
                  .setParentIdentifier(sourceVm.getPluginIdentifier())
                  .setObjectTypes(CollectionUtils.<HasTypeId>arl(TYPE.VCLOUD_SNAPSHOT));
            List<VolatileObjectShortInfo> voDump = volatileObjectService.getParentVolatileObjectInfo(request);
            int tempSnapshotCount = 0;
            if (!voDump.isEmpty()) {
               List<String> snapshotNames = new ArrayList<String>();
               for (VolatileObjectShortInfo vo : (voDump)) {
                  snapshotNames.add(vo.getObjectId());
               }
               try {
                  VirtualCenter virtualCenter = sourceVm.getVirtualCenter();
                  List<String> foundExistedSnapshots = snapshotService.getPhysicalExistenceSnapshots(sourceVm.getMorId(), virtualCenter, snapshotNames);
                  tempSnapshotCount = foundExistedSnapshots.size();
               }
               catch (Throwable e) {
                  //fail safe if snapshot service is not responding
                  //suppose do not have snapshots 
               }
            }
            // Example with the default limit of 10: 12 existing snapshots exceed it, raising
            // SourceVmTooManyTempSnapshotsRunAlarm and setting FAIL. With 3 snapshots the
            // configured behavior decides: FAIL raises EventIct61 and fails, while the default
            // CLEAN_UP leaves run NEUTRAL with only the flag and warning.
            if (tempSnapshotCount > 0) {
               response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_SNAPSHOTS_PRESENT);
               // The warning joins every recorded volatile object with CRLF, not only the ones
               // found physically.
               alerter.l7warn(logPrefixOptions, "vcloud.services.job.ict.vm.snapshots", StringUtils.join(voDump, "\r\n"));
               
               int maxSnapshotCount = getMaxSnapshotCountFromSettings();
               // The comparison is strict, so a count equal to the limit goes on to the behavior
               // check.
               if (tempSnapshotCount > maxSnapshotCount) {
                  alerter.alarmError(EventConstants.SOURCE.ICT,
                        new SourceVmTooManyTempSnapshotsRunAlarm(job, sourceVm, eventRenderingService.describe(activity, hvType)));
                  run = RUN.FAIL;
                  retry = RETRY.NEUTRAL;
               }
               else {
                  SNAPSHOTS_EXIST_BEHAVIOR snapshotsExistBehavior = getSnapshotsExistBehaviorsFromSettings();
                  if (SNAPSHOTS_EXIST_BEHAVIOR.FAIL.equals(snapshotsExistBehavior)) {
                     alerter.alarmError(EventConstants.SOURCE.ICT,
                           new EventIct61(job, sourceVm, eventRenderingService.describe(activity, hvType)));
                     run = RUN.FAIL;
                     retry = RETRY.NEUTRAL;
                  }
               }
            }
         }
      }
      return new CheckResult(run, retry);
   }
   
   private CheckResult checkEntities(REASON reason, ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent,
                                     SourceObject sourceObject) throws Exception {
      RUN run = RUN.NEUTRAL;
      RETRY retry = RETRY.NEUTRAL;
      
      if (REASON.JOB_RUN.equals(reason) && (response.getRun() == RUN.NEUTRAL)) { // Making sense only on real run 
         // If the source item is not in inventory, no entity check runs and the result stays
         // neutral.
         Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
         if (sourceItem != null) {
            Job job = ictOperationUtilityService.getJob(sourceObjectParent);
            
            // Check target LU, it should exists and be in OK condition then
            VirtualDatacenter vdc = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
            // The target LU vid is read as a VirtualDatacenter. If it is inaccessible or disabled,
            // the run fails and its resolved status goes into the alarm. The vApp is then not
            // checked, so at most one alarm is raised.
            if (!vdc.isAccessible() || !vdc.isEnabled()) {
               run = RUN.FAIL;
               retry = RETRY.NEUTRAL;
               String statusString = virtualDatacenterService.resolveStatus(vdc);
               alerter.alarmError(EventConstants.SOURCE.ICT, new VcloudEntityNotAvailableAlarm(job, vdc, statusString));
            }
            else {
               // Check target vApp if set, it should exists and be in OK condition then
               if ((sourceObject instanceof com.company.product.services.job.management.core.model.JobObject)
                     && (((com.company.product.services.job.management.core.model.JobObject) sourceObject).getTargetVappVid() != null)
                     && !((com.company.product.services.job.management.core.model.JobObject) sourceObject).getTargetVappVid().isEmpty()) {
                  // Reached only for a JobObject with a non-null, non-empty target vApp vid. The
                  // same accessible-and-enabled rule as for the datacenter applies.
                  Vapp vApp = InventoryUtils.getExisting(gr, ((com.company.product.services.job.management.core.model.JobObject) sourceObject)
                        .getTargetVappVid());
                  if (!vApp.isAccessible() || !vApp.isEnabled()) {
                     run = RUN.FAIL;
                     retry = RETRY.NEUTRAL;
                     String statusString = vappService.resolveStatus(vApp);
                     alerter.alarmError(EventConstants.SOURCE.ICT, new VcloudEntityNotAvailableAlarm(job, vApp, statusString));
                  }
               }
            }
         }
      }
      return new CheckResult(run, retry);
   }
   
   private CheckResult checkStorage(REASON reason, ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent,
                                    SourceObject sourceObject) throws Exception {
      RUN run = RUN.NEUTRAL;
      RETRY retry = RETRY.NEUTRAL;
      
      if (REASON.JOB_RUN.equals(reason) && (response.getRun() == RUN.NEUTRAL)) { // Making sense only on real run 
         Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
         if (sourceItem != null) {
            
            // Both maps are keyed by target vid, so a storage shared by several disks yields a
            // single alarm.
            Map<String, Storage> inaccessibleStorageMap = new java.util.HashMap<String, Storage>();
            Map<String, Storage> readonlyStorageMap = new java.util.HashMap<String, Storage>();
            Host vmwareHost = null;
            Identifiable targetLu = InventoryUtils.get(gr, sourceObject.getTargetLuVid());
            // vmwareHost is set only when the target LU resolves to a Host; otherwise null is
            // passed to isReadonly.
            if (targetLu instanceof Host) {
               vmwareHost = (Host) targetLu;
            }
            Job job = ictOperationUtilityService.getJob(sourceObjectParent);
            
            for (ComponentMapping cm : sourceObject.getComponentMappings()) {
               String sourceVid = cm.getSourceVid();
               // Only mappings whose source is a virtual disk still present in inventory are
               // checked.
               if (InventoryTypeService.isVirtualDisk(sourceVid) && InventoryUtils.exists(gr, sourceVid)) {
                  String targetVid = cm.getTargetVid();
                  Storage targetStorage = InventoryUtils.get(gr, targetVid);
                  if (isInaccessible(targetStorage) && !inaccessibleStorageMap.containsKey(targetVid))
                     inaccessibleStorageMap.put(targetVid, targetStorage);
                  else {
                     if (isReadonly(targetStorage, vmwareHost) && !readonlyStorageMap.containsKey(targetVid))
                        readonlyStorageMap.put(targetVid, targetStorage);
                  }
               }
            }
            
            // Example: two disks on one inaccessible storage plus one disk on a second
            // inaccessible storage give two map entries and two StorageNotAvailableAlarms. Each
            // alarm names the item returned by whatParentIsNotAccessible for that storage.
            if ((inaccessibleStorageMap.size() > 0) || (readonlyStorageMap.size() > 0)) {
               run = RUN.FAIL;
               retry = RETRY.NEUTRAL;
               HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
               JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(activity, hvType);
               if (inaccessibleStorageMap.size() > 0) {
                  for (Storage inaccessibleStorage : inaccessibleStorageMap.values()) {
                     NotAvailableItemInfo luInfo = whatParentIsNotAccessible((Hierarchical) inaccessibleStorage);
                     alerter.alarmError(EventConstants.SOURCE.ICT, new StorageNotAvailableAlarm(job, sourceItem, luInfo, jobTypeDescriptor));
                  }
               }
               if (readonlyStorageMap.size() > 0) {
                  for (Storage readonlyStorage : readonlyStorageMap.values()) {
                     // Read-only storage is reported with itself as the item and the INACCESSIBLE
                     // condition, without walking its ancestors.
                     NotAvailableItemInfo luInfo = new NotAvailableItemInfo((Identifiable) readonlyStorage,
                           Hierarchical.CONDITION.INACCESSIBLE);
                     alerter.alarmError(EventConstants.SOURCE.ICT, new StorageNotAvailableAlarm(job, sourceItem, luInfo, jobTypeDescriptor));
                  }
               }
            }
         }
      }
      return new CheckResult(run, retry);
   }
   
   // NOTE: should return CheckResult(NEUTRAL) without performing any check, if recovery is situational
   @Override
   protected CheckResult checkRecovery(REASON reason, ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject sourceObject,
                                       Identifiable sourceObjectParent) throws Exception {
      // NOTE: situational recovery case: we just need to recover vApp description, so we can skip any checks
      Identifiable sourceObjectItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
      // A backup object whose source type is VCLOUD_VAPP returns neutral with no checks. Every
      // other source goes through checkLatestSavepoint with the flags true, true, false, including
      // an item absent from inventory.
      if ((sourceObjectItem instanceof BackupObject)
            && (((BackupObject) sourceObjectItem).getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP))
         return new CheckResult(RUN.NEUTRAL, RETRY.NEUTRAL);
      else
         return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
   }
   
   /**
    * Walks from the item up through its parents and keeps the last one met whose condition is not
    * normal. Example: normal storage, abnormal datacenter, normal director above it, so the
    * datacenter is returned. A VcloudDirector ancestor whose discovery item is inaccessible ends
    * the walk and is returned with that discovery item's condition. The result is null when
    * nothing on the path is abnormal.
    */
   @Override
   protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item) {
      Hierarchical lastNotAccessible = null;
      Hierarchical.CONDITION lastNotAccessibleCondition = null;
      while (item != null) {
         if (!item.getCondition().isNormal()) {
            lastNotAccessible = item;
            lastNotAccessibleCondition = item.getCondition();
         }
         if (item.getParent() == null) {
            break;
         }
         item = item.getParent();
         // The discovery-item test applies only to ancestors reached by stepping up, never to the
         // starting item.
         if (item instanceof VcloudDirector) {
            if (!((VcloudDirector) item).getDiscoveryItem().isAccessible()) {
               lastNotAccessible = item;
               lastNotAccessibleCondition = ((VcloudDirector) item).getDiscoveryItem().getCondition();
               break;
            }
         }
      }
      return lastNotAccessible == null ? null : new NotAvailableItemInfo((Identifiable) lastNotAccessible, lastNotAccessibleCondition);
   }
   
   /**
    * Invalid disks never get a mapping. Only those in the INDEPENDENT or PHYSICAL state also add a
    * VmNewUnsupportedDiskAdded modification; other invalid states are dropped with no record.
    * Valid disks are mapped unless shouldSkipNewDisk returns true.
    */
   @Override
   protected boolean shouldAddNewDiskMapping(SourceObject sourceObject, Identifiable sourceObjectParent,
                                             com.company.product.services.hypervisor.interfaces.VirtualMachine sourceVm, VmVirtualDisk vd, ACTIVITY activity,
                                             RunIctOnSourceObjectResponse response) throws Exception {
      if (!vd.isValid()) {
         Job job = ictOperationUtilityService.getJob(sourceObjectParent);
         // The job type description uses the fixed VCLOUD type instead of looking it up from the
         // parent as the other checks do. The cast below expects vd to be this module's
         // VirtualDisk.
         HvType hvType = HvType.VCLOUD;
         VirtualDisk virtualDisk = (VirtualDisk) vd;
         VirtualDisk.SUPPORTED_STATE diskState = virtualDisk.getSupportedState();
         if (VirtualDisk.SUPPORTED_STATE.INDEPENDENT.equals(diskState) || VirtualDisk.SUPPORTED_STATE.PHYSICAL.equals(diskState))
            response.addToModification(new VmNewUnsupportedDiskAdded(job, vd, sourceVm,
                  eventRenderingService.describe(activity, hvType)));
         return false;
      }
      return !shouldSkipNewDisk();
   }
   
   /**
    * A null storage counts as accessible, so a target vid that resolves to nothing never fails the
    * storage check.
    */
   private boolean isInaccessible(Storage storage) {
      return (storage != null) && (!storage.isAccessible());
   }
   
   private boolean isReadonly(Storage storage, Host vmwareHost) {
      return false; // For now - TODO: check correctly 
   }
   
   /**
    * The one-element array lets the anonymous closure write a result back, because captured locals
    * must be effectively final. The initial 0 is returned if the closure never assigns. The lookup
    * passes 10 as its default.
    */
   private int getMaxSnapshotCountFromSettings() {
      int[] value = { 0 };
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
    * Uses the same holder pattern. CLEAN_UP is both the initial value and the default passed to
    * the lookup. Only FAIL changes the outcome in checkSourceVm.
    */
   private SNAPSHOTS_EXIST_BEHAVIOR getSnapshotsExistBehaviorsFromSettings() {
      SNAPSHOTS_EXIST_BEHAVIOR[] snapshotsExistBehaviorFromSettings = { SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP };
      new RunAsClosure() {
         @Override
         public <T> T execute() throws Exception {
            snapshotsExistBehaviorFromSettings[0] = settingsService.getEnumValue(
                  "system.job.temporary.snapshots.exist.behavior", SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP,
                  SNAPSHOTS_EXIST_BEHAVIOR.class);
            return null;
         }
      }.runAsMasterSystemNoException();
      return snapshotsExistBehaviorFromSettings[0];
   }
}
