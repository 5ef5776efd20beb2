/*
 * Runs the pre-job checks for Hyper-V source objects. The entry method chooses a set of checks
 * from the parent's kind (a Job or a SiteRecoveryAction) and its type. Each check writes into one
 * shared response and returns a CheckResult, and the collected results are then passed to
 * postprocessCheckResponse. The class also finds the highest inaccessible ancestor of an inventory
 * item. It decides whether a source VM has a disk larger than the target's disk on the same
 * controller.
 */
package com.company.product.hypervisors.hyperv.ict.operation;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.utils.CollectionUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation{
	@Autowired
	private VolatileObjectService volatileObjectService;
	
	@Override
	protected Class<? extends Enum> getValidTypeClass() {
		return HypervConstants.TYPE.class;
	}
	
	@Override
	protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException{
		// Every failure, including the FeatureNotSupportedException thrown for unhandled types
		// below, leaves this method wrapped in an IctServiceException.
		try{
			RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
			SourceObject sourceObject = request.getSourceObject();
			Identifiable sourceObjectParent = request.getSourceObjectParent();
			EventConstants.ACTIVITY activity = request.getActivity();
			IctService.REASON reason = request.getReason();
			List<CheckResult> checkResultList;

			if(sourceObjectParent instanceof Job) {
				Job job = (Job)sourceObjectParent;
				switch(job.getType()){
					case REPLICATION:
						if(InventoryTypeService.isVm(sourceObject.getSourceVid())){
							// The arguments run left to right, so updateSourceItem changes the
							// shared response before checkSourceVm reads its run state. Reordering
							// these calls changes the outcome.
							checkResultList = CollectionUtils.arl(
									updateSourceItem(toCheckRequest(request), response),
									checkSourceVm(reason, activity, response, sourceObjectParent, sourceObject),
									checkReplication(reason, activity, response, sourceObject, job),
									checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
							);
						}else{
							// Non-VM sources in a replication job get the business-object update
							// and the replication checks, without the per-VM snapshot check.
							checkResultList = CollectionUtils.arl(
									updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
									checkReplication(reason, activity, response, sourceObject, job),
									checkBackupReplication(reason, activity, response, sourceObject, job )
							);
						}
						break;
					case BACKUP:
						checkResultList = CollectionUtils.arl(
							updateSourceItem(toCheckRequest(request), response),
							checkSourceVm(reason, activity, response, sourceObjectParent, sourceObject),
							checkBackup(reason, activity, response, sourceObject, job),
							checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
						);
						break;
					case RECOVERY_VMS:
						checkResultList = CollectionUtils.arl(
							updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
							checkRecovery(reason, activity, response, sourceObject, job)
						);
						break;
					case REPLICA_FAILOVER:
					case REPLICA_FAILBACK:
						checkResultList = CollectionUtils.arl(
							updateSourceItem(toCheckRequest(request), response)
						);
						break;
					case FLASH_BOOT:
						checkResultList = CollectionUtils.arl(
							updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
							checkFlashBoot(reason, activity, response, sourceObject, job)
						);
						break;
					case RECOVERY_VMS_FROM_TAPE:
						if(job.isRecoveryTapeBackupToRepository()) {
							// Tape recovery to a repository runs no checks, and the response is
							// post-processed with an empty result list.
							checkResultList = CollectionUtils.arl(new CheckResult[0]);
						} else {
							checkResultList = CollectionUtils.arl(
								updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
								checkRecovery(reason, activity, response, sourceObject, job)
							);
						}
						break;
					default:
						throw new FeatureNotSupportedException();
				}
			}else if(sourceObjectParent instanceof SiteRecoveryAction){
				SiteRecoveryAction action = (SiteRecoveryAction)sourceObjectParent;
				switch (action.getType()){
					case HYPERV_START_VM:
					case HYPERV_STOP_VM:
					case HYPERV_FAILOVER:
					case HYPERV_FAILBACK:
						// All four supported site recovery actions only refresh the source item.
						checkResultList = CollectionUtils.arl(
								updateSourceItem(toCheckRequest(request), response)
						);
						break;
					default:
						throw new FeatureNotSupportedException("Not support action type: " + action.getType());
				}
			}else{
				throw new FeatureNotSupportedException();
			}
			// Called only after the whole result list is built, so it sees every change the checks
			// made to the response.
			postprocessCheckResponse(response, checkResultList);
			return response;
		}catch (Throwable t){
			throw new IctServiceException(t);
		}
	}
	
	/**
	 * Only sets the volatile-snapshot flag on the response and always returns NEUTRAL run and
	 * retry. It acts only during a job run while the response's run state is still NEUTRAL, and
	 * only if the VM is found in inventory.
	 */
	private CheckResult checkSourceVm(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
									  Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception{
		RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
		RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
		
		if(IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL){
			VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getSourceVid());
			
			Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
			ictOperationUtilityService.getJob(sourceObjectParent);
			ictOperationUtilityService.getHvType(sourceObjectParent);
			if(sourceVm!=null) {
				// Asks for the snapshot volatile objects recorded for this VM, identified by its
				// plugin identifier.
				GetVolatileObjectsRequest request = new GetVolatileObjectsRequest().
					setParent(sourceVm).
					setParentIdentifier(sourceVm.getPluginIdentifier()).
					setObjectTypes(CollectionUtils.<HasTypeId>arl(HypervConstants.TYPE.HYPERV_SNAPSHOT));
				List<VolatileObjectShortInfo> voDump = volatileObjectService.getParentVolatileObjectInfo(request);
				int tempSnapshotCount = 0;
				// If nothing is recorded, the host is never contacted and the count stays zero.
				if (!voDump.isEmpty()) {
					List<String> snapshotNames = new ArrayList<>();
					for (VolatileObjectShortInfo vo : voDump) {
						snapshotNames.add(vo.getObjectId());
					}
					try{
						Msvm_ComputerSystem hypervVm = HypervUtils.createVm(gr, sourceVm);
						List<Msvm_VirtualSystemSettingData> snapshots = hypervVm.getSnapshots();
						List<String> foundExistedSnapshots = new ArrayList<>();
						if (snapshots != null && !snapshots.isEmpty()) {
							for (Msvm_VirtualSystemSettingData snapshot : snapshots) {
								String name = snapshot.getInstanceID();
								if (name != null) {
									// Counts recorded snapshots that still exist on the host. With
									// recorded ids A and B and host snapshots B and C, only B
									// matches and the count is 1.
									if (snapshotNames.contains(name)) {
										foundExistedSnapshots.add(name);
									}
								}
							}
						}
						tempSnapshotCount = foundExistedSnapshots.size();
					}catch (Throwable t){
						// snapshot lookup failures are ignored; the count stays zero
					}
				}
				if (tempSnapshotCount > 0) {
					response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_SNAPSHOTS_PRESENT);
					// The warning lists every recorded volatile object, not only those found on
					// the host, one per line.
					alerter.l7warn(logPrefixOptions, "hyperv.services.job.ict.vm.snapshots", new Object[]{StringUtils.join(voDump, "\r\n")});
				}
			}
		}
		
		return new CheckResult(run, retry);
	}
	
	private CheckResult checkBackupReplication(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
			SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception{
		// Uses the same savepoint flags as checkFlashBoot. The two differ only in the parent type
		// they accept.
		return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
	}
	
	private CheckResult checkFlashBoot(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
			SourceObject sourceObject, Job job) throws Exception{
		return checkLatestSavepoint(reason, activity, response, sourceObject, job, true, true, false);
	}
	
	@Override
	protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item) {
		Hierarchical lastNotAccessible = null;
		while (item != null) {
			if (!item.getCondition().isNormal()) {
				lastNotAccessible = item;
			}
			if (item.getParent() != null) {
				item = item.getParent();
				// Only parents are tested for host accessibility. A starting item that is itself a
				// host is judged by its condition alone.
				if (item instanceof HypervHost && !((HypervHost) item).getDiscoveryItem().isAccessible()) {
					lastNotAccessible = item;
					break;
				}
			} else {
				break;
			}
		}
		return lastNotAccessible == null ? null : new NotAvailableItemInfo((Identifiable)lastNotAccessible, lastNotAccessible.getCondition());
	}

	@Override
	protected boolean isSourceDiskExtend(com.company.product.services.hypervisor.interfaces.VirtualMachine sourceVm, com.company.product.services.hypervisor.interfaces.VirtualMachine targetVM) {
		// When several target disks share a controller, the largest capacity is kept for it.
		Map<String, Long> targetCapacityByController = ((VirtualMachine) targetVM).getVirtualDisks().stream().collect(Collectors.toMap(VirtualDisk::getController, VirtualDisk::getCapacityInKb, Long::max));
		// Source disks on a controller the target lacks are ignored. If the target has 100 and 200
		// KB disks on controller X, a 250 KB source disk on X returns true and a 150 KB one does
		// not.
		return ((VirtualMachine) sourceVm).getVirtualDisks().stream().anyMatch(srcDisk -> targetCapacityByController.containsKey(srcDisk.getController()) && srcDisk.getCapacityInKb() > targetCapacityByController.get(srcDisk.getController()));
	}
}
