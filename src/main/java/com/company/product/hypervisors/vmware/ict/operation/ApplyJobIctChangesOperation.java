/*
 * Updates the source objects of a VMware job or site recovery action after inventory changes, then
 * applies queued change events such as new disks or migrated replica storage. run and
 * runOnSiteRecoveryAction reattach the entity, choose a handler from its type and the trigger
 * reason, and then process any modification events. For jobs and start/stop actions that follow
 * live inventory, handleInventoryItemsMovements gathers candidate VMs under each source container
 * through collectChildVirtualMachines and getChildVmContainers. It filters them, adds new ones at
 * increasing positions, reports objects no longer found and saves once. The construct methods fill
 * the type-specific target slots of new source objects.
 */
package com.company.product.hypervisors.vmware.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ResourcePoolServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.HostSluMovedUnderClusterLuAlarm;
import com.company.product.services.ict.events.ReplicaStorageMigratedAlarm;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Inherited members such as gr, jobService, alerter, ictOperationUtilityService and
 * jobOperationUtilityService are used here but not declared in this class.
 */
@Component(value = "VmwareApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

  @Autowired
  private VirtualMachineService virtualMachineService;

  @Autowired
  private EsxHostService esxHostService;

  @Autowired
  private ResourcePoolService resourcePoolService;

  @Autowired
  private ClusterService clusterService;

  @Autowired
  private FolderService folderService;

  @Autowired
  protected SiteRecoveryActionService siteRecoveryActionService;

  /**
   * Returns at once for JOB_RUN. For other reasons the job type picks the handler, and the
   * modification events are handled after it. Any Throwable, including the
   * FeatureNotSupportedException for an unknown type, is wrapped in IctServiceException. With
   * rollbackFor = Throwable.class, the whole transaction is rolled back on failure.
   */
  @Override
  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
    try {
      if (IctService.REASON.JOB_RUN.equals(reason)) {
        // job runs are not handled here
        return;
      }

      job = gr.reattach(job);

      // The three lists are captured once from the reattached job and passed to every handler
      // below. Only the BACKUP_COPY branch reads the job's objects again later.
      final List<? extends SourceContainer> sourceContainers = job.getContainers();
      final List<? extends SourceObject> sourceObjects = job.getObjects();
      final List<String> excludedVidList = job.getJobOptions().getExcludedVid();

      switch (job.getType()) {
        case REPLICATION:
        case REAL_TIME_REPLICATION:
          // A replication seeded from backup takes its sources from the repository, the same way
          // recovery jobs do. Any other replication follows the live inventory.
          if (jobService.isReplicationFromBackup(job)) {
            handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
          } else {
            handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList);
          }
          break;
        case BACKUP:
          handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList);
          break;
        case FLASH_BOOT:
        case RECOVERY_VMS:
          handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
          break;
        case RECOVERY_VMS_FROM_TAPE:
          handleTapeAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
          break;
        case BACKUP_COPY:
          // Backup copy handles top-level movements first. It then reattaches again and reads
          // job.getObjects() fresh instead of using the earlier captured sourceObjects list, so
          // each current object's children are handled.
          handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);

          // update children
          job = gr.reattach(job);
          for (SourceObject sourceObject : job.getObjects()) {
            handleBackupObjectChildItemsMovements(job, sourceObject);
          }
          break;
        case REPLICA_FAILOVER:
        case REPLICA_FAILBACK:
          handleJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, false);
          break;
        case REAL_TIME_REPLICA_FAILOVER:
          // This is the same call as failover/failback, plus a trailing true.
          // runOnSiteRecoveryAction derives that same argument from whether the action is the
          // real-time failover type.
          handleJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, false, true);
          break;
        default:
          throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
      }

      // A null or empty modification list skips event processing. Otherwise it runs only after the
      // movement handling above has finished.
      if (modifications != null && !modifications.isEmpty()) {
        handleModificationEvents(modifications);
      }
    } catch (Throwable t) {
      throw new IctServiceException(t);
    }
  }

  @Override
  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
    // The JOB_RUN early return sits outside the try block here. Since it only returns, the
    // behaviour matches run.
    if (IctService.REASON.JOB_RUN.equals(reason)) {
      // job runs are not handled here
      return;
    }

    try {
      action = gr.reattach(action);

      final List<? extends SourceContainer> sourceContainers = action.getContainers();
      final List<? extends SourceObject> sourceObjects = action.getObjects();
      final List<String> excludedVidList = action.getExcludedVid();

      switch (action.getType()) {
        case VMWARE_START_VM:
        case VMWARE_STOP_VM:
          // Start/stop actions only react after hypervisor discovery or a replication job run. Any
          // other reason does nothing and does not throw.
          if (reason.equals(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY) || reason.equals(IctService.REASON.AFTER_REPLICATION_JOB_RUN)) {
            handleInventoryItemsMovements(action, sourceContainers, sourceObjects, excludedVidList);
          }
          break;
        case VMWARE_FAILOVER:
        case VMWARE_REAL_TIME_FAILOVER:
          // Failover reacts to job group changes, replication job runs and site recovery runs.
          // Failback below reacts to replica failover job runs instead of replication job runs.
          if (reason.equals(IctService.REASON.AFTER_JOB_GROUP_CHANGE)
              || reason.equals(IctService.REASON.AFTER_REPLICATION_JOB_RUN)
              || reason.equals(IctService.REASON.AFTER_SITE_RECOVERY_RUN)) {
            boolean isRealtimeReplication = SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER.equals(action.getType());
            handleJobGroupItemsMovements(action, sourceContainers, sourceObjects, excludedVidList, false, isRealtimeReplication);
          }
          break;
        case VMWARE_FAILBACK:
          if (reason.equals(IctService.REASON.AFTER_JOB_GROUP_CHANGE)
              || reason.equals(IctService.REASON.AFTER_REPLICA_FAILOVER_JOB_RUN)
              || reason.equals(IctService.REASON.AFTER_SITE_RECOVERY_RUN)) {
            handleJobGroupItemsMovements(action, sourceContainers, sourceObjects, excludedVidList, false);
          }
          break;
        default:
          throw new FeatureNotSupportedException("unsupported action type: " + action.getType());
      }

      if (modifications != null && !modifications.isEmpty()) {
        handleModificationEvents(modifications);
      }
    } catch (Throwable t) {
      throw new IctServiceException(t);
    }
  }

  /**
   * Returns false only when the disk is not remapped and no storage can be found, so no mapping is
   * added. A remapped disk copies the type and target vid of the existing mapping. Any other disk
   * gets a NORMAL mapping whose target is the vid of the best storage found. Either way, the
   * mapping is keyed by the event's disk vid.
   */
  @Override
  protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
    final String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
    if (event.isRemapped()) {
      // this is a remapped disk, re-use the mapping
      final ComponentMapping existingMapping = event.getExistingMapping();
      sourceObject.addNewComponentMapping(event.getDiskVid(), existingMapping.getType(), existingMapping.getTargetVid(), null, sourceIdentifier);
    } else {
      final Storage bestStorage = ictOperationUtilityService.detectBestStorage(event.getDiskVid(), sourceObjectParent, sourceObject);
      if (bestStorage == null) {
        // no usable datastore
        return false;
      }

      // add new regular component mapping
      final String targetVid = InventoryTypeService.toVid((Identifiable) bestStorage);
      sourceObject.addNewComponentMapping(event.getDiskVid(), ComponentMapping.MAPPING_TYPE.NORMAL, targetVid, null, sourceIdentifier);
    }
    return true;
  }

  @Override
  protected boolean handleReplicaStorageMigrated(SourceObject sourceObject, ReplicaStorageMigratedAlarm event) {
    // A non-null storage vid sets both the target and the current target storage. A null vid
    // leaves the storage fields unchanged.
    if (event.getStorageVid() != null) {
      sourceObject.setTargetStorageVid(event.getStorageVid()).setTargetStorageCurrentVid(event.getStorageVid());
    }

    if (event.getMigratedComponentMappings() != null && !event.getMigratedComponentMappings().isEmpty()) {
      // Each migrated mapping is matched to an existing one by id. Only the first match has its
      // target and current target vid updated. A migrated mapping with no match is ignored.
      for (ComponentMapping migratedMapping : event.getMigratedComponentMappings()) {
        for (ComponentMapping existingMapping : sourceObject.getComponentMappings()) {
          if (migratedMapping.getId().equals(existingMapping.getId())) {
            existingMapping.setTargetVid(migratedMapping.getTargetVid()).setTargetCurrentVid(migratedMapping.getTargetVid());
            break;
          }
        }
      }
    }

    // The custom state is cleared whether or not anything above changed, and the method always
    // reports success.
    sourceObject.setCustomState(null);

    return true;
  }

  /**
   * Walks every source container, collects the VMs currently under it, and adds those not yet in
   * the job as new source objects. Objects not found under any container are reported as moved
   * out. Everything is saved once at the end.
   */
  private void handleInventoryItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects, List<String> excludedVidList) throws Exception {
    // New objects take consecutive positions after the current maximum. For example, with a
    // maximum of 7, two added or moved VMs get positions 8 and 9.
    int lastPosition = getMaxPosition(sourceContainers, sourceObjects);

    Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
    // A working copy of all known source vids. Each VM found under any container is removed from
    // it. For example, with objects A, B and C and candidates A and C, only B is left, and it is
    // passed as moved out at the end.
    Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
    // Holds the target vids of existing objects, used below to skip VMs that this parent already
    // uses as targets.
    Set<String> targetVidSet = getTargetVidSet(sourceObjects);
    Job job = ictOperationUtilityService.getJob(sourceParent);

    Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

    // handle source LUs moved under another source LU
    handleSourceLuMoveUnderAnotherSourceLu(sourceParent, sourceContainers, sourceObjects);

    for (SourceContainer sourceContainer : sourceContainers) {
      final TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
      // Policy containers are kept whatever their hypervisor type. Any other container is skipped
      // unless its vid resolves to a VMware type.
      if (!isPolicyContainer(sourceContainer.getSourceVid()) && sourceLuTypeInfo.getHvType() != CommonConstants.HvType.VMWARE) {
        // not supported container type
        continue;
      }

      Identifiable sourceLu = InventoryUtils.get(gr, sourceContainer.getSourceVid());
      // A container whose item no longer exists is logged and skipped. Its objects stay in
      // sourceVidSet and are treated as moved out, unless another container still finds them.
      if (sourceLu == null) {
        alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", sourceContainer.getSourceVid());
        continue;
      }

      // When a host used as a container has joined a cluster, the container's source vid is
      // rewritten to the cluster, an alarm is raised, and the cluster becomes the item scanned.
      // The policy check below then sees the cluster vid.
      if (sourceLu instanceof EsxHost && ((EsxHost) sourceLu).getCluster() != null) {
        // a standalone host was moved under cluster
        // for consistency we use cluster as source object container instead of this host
        final Cluster cluster = ((EsxHost) sourceLu).getCluster();
        alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new HostSluMovedUnderClusterLuAlarm(job, sourceLu, cluster));
        sourceContainer.setSourceVid(InventoryTypeService.toVid(cluster));
        sourceLu = ((EsxHost) sourceLu).getCluster();
      }

      final List<VirtualMachine> candidateList;
      if (isPolicyContainer(sourceContainer.getSourceVid())) {
        candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
      } else {
        candidateList = collectChildVirtualMachines(sourceLu, excludedVidList);
      }

      // Only the objects of this container are considered here. A VM already under this container
      // is skipped, while one held by another container falls through to the move handling below.
      Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);
      for (VirtualMachine vm : candidateList) {
        String sourceVid = InventoryTypeService.toVid(vm);
        // The vid is removed before any filter. A VM that is still in inventory but excluded or
        // unsupported is therefore not reported as moved out.
        sourceVidSet.remove(sourceVid);

        if (currentLuSourceVidSet.containsKey(sourceVid) || isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, vm.getName())) {
          continue;
        }
        if (isVmTempForScreenshotVerification(vm.getName())) {
          // do not add temporary VMs used for screenshot verification
          continue;
        }

        if (excludedVidList.contains(sourceVid)) {
          // do not add object which is in excluded list to job
          continue;
        }

        // If any parent vid of the VM, as returned by collectParents, appears in the excluded
        // list, the VM is skipped.
        Set<String> parentVidList = virtualMachineService.collectParents(vm);
        if (!Collections.disjoint(excludedVidList, parentVidList)) {
          // do not add object which has parent in excluded list to job
          continue;
        }

        SourceObject existingJo = mappings.get(sourceVid);

        // An object moving from another container is handled before the supported, accessible and
        // auto-add checks. It therefore moves even if it is unsupported now or auto-adding is off,
        // and it consumes the next position.
        if (handleExistingSourceObjectMoveToAnotherSourceContainer(existingJo, job, vm, sourceLu, sourceContainer, lastPosition + 1)) {
          lastPosition++;
          continue;
        }

        if (!vm.getSupported()) {
          // unsupported vm, skip
          alerter.l7info(Options.prefixedBy(sourceParent), "vmware.services.job.ict.cannot.add", vm.getName());
          continue;
        }
        if (!vm.isAccessible()) {
          // inaccessible vm, skip
          alerter.l7info(Options.prefixedBy(sourceParent), "vmware.services.job.ict.cannot.add2", vm.getName(), sourceLu.getName());
          continue;
        }

        SourceObject sourceObject = null;

        // This check comes after the move handling, so turning off auto-add stops only brand-new
        // VMs, not moves of existing objects.
        if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
          // do not add new VM automatically
          continue;
        }

        // new VM detected
        int position = lastPosition + 1;
        // The target layout depends on the job type. For replication, targetVidList must hold at
        // least two entries, and index 3 is the optional folder. Application awareness is enabled
        // for any mode other than NONE.
        if (sourceParent instanceof Job) {
          JobOptions jobOptions = job.getJobOptions();
          Job.TYPE jobType = job.getType();
          List<String> targetVidList = sourceContainer.getTargetVid();
          switch (jobType) {
            case REPLICATION:
              sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position,
                  jobOperationUtilityService.createTargetObjectName(jobType, jobOptions.getNamingType(), vm.getName(), vm.getName()),
                  targetVidList.get(0), targetVidList.get(1), null, null, null, InventoryTypeService.toVidArray(vm.getVirtualDisks()), null,
                  jobOptions.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE, getTargetFolderVid(targetVidList), null);
              break;
            case REAL_TIME_REPLICATION:
              // A VM without real-time replication support leaves sourceObject null and is skipped
              // below without using a position. A supported VM is added with only its
              // RTR-supported disks.
              if (vm.getRealtimeReplicationSupported()) {
                List<VirtualDisk> disksSupportRtr = vm.getVirtualDisks().stream().filter(VirtualDisk::isRtrSupported).collect(Collectors.toList());
                final String[] diskVidList = InventoryTypeService.toVidArray(disksSupportRtr);
                sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position,
                    jobOperationUtilityService.createTargetObjectName(jobType, jobOptions.getNamingType(), vm.getName(), vm.getName()),
                    targetVidList.get(0), targetVidList.get(1), null, null, null, diskVidList, null,
                    jobOptions.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE, getTargetFolderVid(targetVidList), null);
              }
              break;
            case BACKUP:
              // Backup starts from the container's first target vid as storage and a null target
              // vid. A non-null pair from detectTargetVid replaces both values.
              String targetStorageVid = sourceContainer.getTargetVid().get(0);
              String targetVid = null;

              Pair<String, String> targetVidTargetStorageVidPair = detectTargetVid(sourceContainer, vm, targetStorageVid, job.getJobOptions().isMapNewSourceItem(), logPrefixOptions);
              if (targetVidTargetStorageVidPair != null) {
                targetVid = targetVidTargetStorageVidPair.getOne();
                targetStorageVid = targetVidTargetStorageVidPair.getTwo();
              }

              sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position,
                  vm.getName(), null, targetStorageVid, null, null, null,
                  InventoryTypeService.toVidArray(vm.getVirtualDisks()), null,
                  jobOptions.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE, null, targetVid);
              break;
            default:
              throw new FeatureNotSupportedException();
          }
        } else if (sourceParent instanceof SiteRecoveryAction) {
          // Only start/stop actions can receive new VMs from this path. They carry just the name
          // and position, with no targets or disks.
          SiteRecoveryAction action = (SiteRecoveryAction) sourceParent;
          switch (action.getType()) {
            case VMWARE_START_VM:
            case VMWARE_STOP_VM:
              sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, vm.getName(), null, null, null, null, null, null, null, false, null, null);
              break;
            default:
              throw new FeatureNotSupportedException();
          }
        } else {
          throw new FeatureNotSupportedException();
        }

        // This covers the unsupported real-time replication case, where no object was built.
        if (sourceObject == null) {
          continue;
        }
        addSourceObjectToParent(sourceParent, sourceObject);
        // The position is advanced only after an object is actually added, so skipped VMs leave no
        // gaps.
        lastPosition++;

        alerter.l7info(logPrefixOptions, "services.ict.add.ict4", vm.getName(),
            sourceVid, sourceLu.getName(), sourceContainer.getSourceVid());
        // Every auto-added VM raises its own warning alarm, in addition to the log entry above.
        alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new SourceItemAutoAddedToJobAlarm(
            job, vm, eventRenderingService.describe(EventConstants.ACTIVITY.NONE, vm.getHvType(), InventoryTypeService.toVid(vm))));
      }
    }

    // Built from the full vid-to-object map and the vids left in sourceVidSet, that is, objects
    // not seen in any container's candidate list during this pass.
    handleVmMovedOutOfSlu(sourceParent, CollectionUtils.collect(mappings, sourceVidSet));

    // A single save after all containers covers the added objects and any rewritten container vids
    // together.
    gr.saveAndFlush(sourceParent);
  }

  /**
   * A VM folder is resolved through folders: the folder itself plus all non-excluded subfolders.
   * Any other item is resolved into hosts, clusters and resource pools. If all three sets are
   * empty, an empty list is returned without querying. Any failure is wrapped in
   * IctServiceException.
   */
  private List<VirtualMachine> collectChildVirtualMachines(Identifiable parent, List<String> excludedVidList) throws IctServiceException {
    try {
      List<VirtualMachine> vmList;
      if (parent instanceof Folder && ((Folder) parent).isVmFolder()) {
        final Folder parentFolder = (Folder) parent;
        // The starting folder is always included, even if it is excluded itself. VMs with excluded
        // parents are filtered later by the caller.
        final Set<Folder> folders = new HashSet<>(2);
        folders.add(parentFolder);
        getChildVmFolders(folders, parentFolder, excludedVidList);
        vmList = virtualMachineService.getByFolders(folders);
      } else {
        final Set<EsxHost> esxHosts = new HashSet<>(10);
        final Set<Cluster> clusters = new HashSet<>(10);
        final Set<ResourcePool> resourcePools = new HashSet<>(10);
        getChildVmContainers(esxHosts, clusters, resourcePools, parent, excludedVidList);
        if (esxHosts.isEmpty() && clusters.isEmpty() && resourcePools.isEmpty()) {
          vmList = Collections.emptyList();
        } else {
          vmList = virtualMachineService.getByAnyOf(esxHosts, clusters, resourcePools);
        }
      }

      return vmList;
    } catch (Throwable t) {
      throw new IctServiceException(t);
    }
  }

  /**
   * Recurses depth-first through folder contents. An excluded folder is skipped together with its
   * whole subtree. The set ignores duplicates, and the recursion depth equals the folder nesting
   * depth.
   */
  private void getChildVmFolders(Set<Folder> folders, Folder parentFolder, List<String> excludedVidList) throws FolderServiceException {
    final Collection<Folder> childFolders = folderService.getFolderContents(parentFolder);
    for (Folder folder : childFolders) {
      if (excludedVidList.contains(InventoryTypeService.toVid(folder))) {
        continue;
      }
      folders.add(folder);
      getChildVmFolders(folders, folder, excludedVidList);
    }
  }

  /**
   * Fills the three sets according to the item's type and recurses into resource pools and
   * folders. Types other than the six listed throw FeatureNotSupportedException. The exclusion
   * filter at the end runs at every recursion level.
   */
  private void getChildVmContainers(final Set<EsxHost> esxHosts, final Set<Cluster> clusters, final Set<ResourcePool> resourcePools, Identifiable parent, List<String> excludedVidList) throws EsxHostServiceException, ClusterServiceException, ResourcePoolServiceException, FolderServiceException {
    final VmwareConstants.TYPE type = VmwareConstants.TYPE.getByClass(parent);
    Collection<Folder> folders;
    switch (type) {
      case VMWARE_VC:
        esxHosts.addAll(esxHostService.getByVc((VirtualCenter) parent));
        clusters.addAll(clusterService.getByVc((VirtualCenter) parent));
        break;
      case VMWARE_DATACENTER:
        esxHosts.addAll(esxHostService.getByDatacenter((Datacenter) parent));
        clusters.addAll(clusterService.getForDatacenter((Datacenter) parent));
        break;
      case VMWARE_CLUSTER:
        esxHosts.addAll(esxHostService.getByCluster((Cluster) parent));
        // The cluster itself is added as well as its hosts, so VMs found through the cluster
        // count.
        clusters.add((Cluster) parent);
        break;
      case VMWARE_ESX:
        esxHosts.add((EsxHost) parent);
        break;
      case VMWARE_RESOURCE_POOL:
        // A pool adds itself and then recurses into each child pool that is not excluded. Excluded
        // child pools prune their subtree.
        resourcePools.add((ResourcePool) parent);
        final Collection<ResourcePool> childPools = resourcePoolService.getResourcePoolContents((ResourcePool) parent);
        for (ResourcePool resourcePool : childPools) {
          if (excludedVidList.contains(InventoryTypeService.toVid(resourcePool))) {
            continue;
          }
          getChildVmContainers(esxHosts, clusters, resourcePools, resourcePool, excludedVidList);
        }
        break;
      case VMWARE_FOLDER:
        final Collection<EsxHost> childHosts = esxHostService.getFolderContents((Folder) parent);
        final Collection<Cluster> childClusters = clusterService.getFolderContents((Folder) parent);
        // The direct child hosts and clusters are added before the exclusion check. Excluded ones
        // are still dropped by the removeIf step at the end of this call.
        esxHosts.addAll(childHosts);
        clusters.addAll(childClusters);
        for (EsxHost esxHost : childHosts) {
          if (excludedVidList.contains(InventoryTypeService.toVid(esxHost))) {
            continue;
          }
          // Recursing into a host or cluster re-adds it and, for clusters, their hosts. The sets
          // absorb the duplicates.
          getChildVmContainers(esxHosts, clusters, resourcePools, esxHost, excludedVidList);
        }
        for (Cluster cluster : childClusters) {
          if (excludedVidList.contains(InventoryTypeService.toVid(cluster))) {
            continue;
          }
          getChildVmContainers(esxHosts, clusters, resourcePools, cluster, excludedVidList);
        }
        folders = folderService.getFolderContents((Folder) parent);
        for (Folder folder : folders) {
          if (excludedVidList.contains(InventoryTypeService.toVid(folder))) {
            continue;
          }
          getChildVmContainers(esxHosts, clusters, resourcePools, folder, excludedVidList);
        }
        break;
      default:
        throw new FeatureNotSupportedException("unsupported parent type");
    }

    // Removes excluded hosts, clusters and pools that were added in bulk. With an empty excluded
    // list the step is skipped.
    if (!excludedVidList.isEmpty()) {
      esxHosts.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
      clusters.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
      resourcePools.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
    }
  }

  /**
   * Needs at least three target entries: indices 0, 1 and 2. Index 3 is the optional folder. Disk
   * and NIC vids come from the backup object's last savepoint, and both are null when it has none.
   * Application awareness is always off.
   */
  @Override
  protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
    Savepoint savepoint = bo.getLastSavepoint();
    final List<String> targetVidList = sourceContainer.getTargetVid();
    return constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position,
        targetName, targetVidList.get(0), targetVidList.get(1), null, targetVidList.get(2), null,
        (savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null),
        (savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null),
        false, getTargetFolderVid(targetVidList), null);
  }

  /**
   * Builds the same layout as constructSourceObjectForRecovery, using indices 0 to 2, optional
   * folder 3 and disks and NICs from the last savepoint.
   */
  @Override
  protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
    Savepoint savepoint = bo.getLastSavepoint();
    final List<String> targetVidList = sourceContainer.getTargetVid();
    return constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position,
        targetName, targetVidList.get(0), targetVidList.get(1), null, targetVidList.get(2), null,
        (savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null),
        (savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null), false, getTargetFolderVid(targetVidList), null);
  }

  /**
   * Failover objects carry only the name and position. Every target, disk and NIC slot is null.
   */
  @Override
  protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
    return constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position,
        targetName, null, null, null, null, null, null, null, false, null, null);
  }

  /**
   * Failback uses target indices 0 and 1, the optional folder at index 3, and disk vids from the
   * given VM rather than from a savepoint.
   */
  @Override
  protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
    final List<String> targetVidList = sourceContainer.getTargetVid();
    return constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position,
        targetName, targetVidList.get(0), targetVidList.get(1), null, null, null, InventoryTypeService.toVidArray(vm.getVirtualDisks()), null, false, getTargetFolderVid(targetVidList), null);
  }

  /**
   * Replication from backup uses exactly the same layout as recovery.
   */
  @Override
  protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName,
                                                                       BackupObject bo) {
    return constructSourceObjectForRecovery(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
  }

  /**
   * Index 3 holds the optional target folder. It returns null for a null list, fewer than four
   * entries, or a value StringUtils.isEmpty rejects. For example, a two-entry list gives null,
   * while a four-entry list whose last entry is "f" gives "f".
   */
  private String getTargetFolderVid(List<String> targetVidList) {
    if (targetVidList == null || targetVidList.size() < 4) {
      return null;
    }
    return StringUtils.isEmpty(targetVidList.get(3)) ? null : targetVidList.get(3);
  }

  /**
   * Template backups are skipped only for replication, flash boot, replica failover and replica
   * failback jobs. A source vid that resolves to nothing is not skipped. The lookup runs before
   * the switch, even for types that ignore it.
   */
  @Override
  protected boolean isSkipAddSourceVmTemplateToParent(SourceObject sourceObject, Job job) {
    Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
    switch (job.getType()) {
      case REPLICATION:
      case FLASH_BOOT:
      case REPLICA_FAILOVER:
      case REPLICA_FAILBACK:
        if (sourceItem != null && isVmTemplateBackup(sourceItem)) {
          return true;
        }
        break;
      default:
        break;
    }

    return false;
  }

  /**
   * @return true if sourceItem is vm template backup
   */
  private boolean isVmTemplateBackup(Identifiable sourceItem) {
    return sourceItem instanceof BackupObject && ((BackupObject) sourceItem).isVmTemplate();
  }

  /**
   * Returns true only when the parent is a failover or failback action and the source item is a
   * VMware VM whose discovery item has a proxy transporter according to VmwareUtils. Jobs and
   * other action types always return false.
   */
  @Override
  protected boolean isSkipAddSourceVmDiscoveredByProxyInSiteRecovery(Identifiable sourceParent, SourceObject sourceObject) throws Exception {
    Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
    if (sourceParent instanceof SiteRecoveryAction) {
      switch (((SiteRecoveryAction) sourceParent).getType()) {
        case VMWARE_FAILOVER:
        case VMWARE_FAILBACK:
          if (sourceItem instanceof VirtualMachine && VmwareUtils.hasProxyTransporter(gr, ((VirtualMachine) sourceItem).getDiscoveryItem())) {
            return true;
          }
          break;
        default:
          break;
      }
    }
    return false;
  }
}
