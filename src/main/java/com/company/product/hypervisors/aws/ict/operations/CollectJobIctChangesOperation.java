/*
 * Runs ICT checks on AWS source objects of jobs and site recovery actions, picking the checks from
 * the parent's kind and type. Each branch builds a list of CheckResults, usually a source item or
 * business object update followed by a latest-savepoint check, and every check writes into one
 * shared response that is then postprocessed with the list. Failback branches check the instance
 * the AMI failed over to instead of the source, or nothing when there is none. Unsupported parents
 * or types throw FeatureNotSupportedException, which like any failure is wrapped in
 * IctServiceException. New volumes with a marketplace id are never mapped and raise an alarm.
 */
package com.company.product.hypervisors.aws.ict.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.VmNewDiskNotAddedAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckRequest;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Collects ICT changes for AWS source objects of jobs and site recovery actions.
 */
@Component("AwsCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

	@Override
	protected Class<? extends Enum> getValidTypeClass() {
		return AwsConstants.TYPE.class;
	}

	@Override
	protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
		try {
			// Shared by every check below, which add their modifications to it before
			// postprocessing.
			RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();

			SourceObject sourceObject = request.getSourceObject();
			Identifiable sourceObjectParent = request.getSourceObjectParent();
			EventConstants.ACTIVITY activity = request.getActivity();
			IctService.REASON reason = request.getReason();
			
			List<CheckResult> checkResultList;
			if (sourceObjectParent instanceof Job) {
				Job job = (Job) sourceObjectParent;

				// Within each list the update runs before the savepoint check, because Java
				// evaluates the arguments left to right.
				switch (job.getType()) {
				case REPLICATION:
					checkResultList = CollectionUtils.arl(
						updateSourceItem(toCheckRequest(request), response),
						checkReplication(reason, activity, response, sourceObject, sourceObjectParent)
					);
					break;

				case BACKUP:
					checkResultList = CollectionUtils.arl(
						updateSourceItem(toCheckRequest(request), response),
						checkBackup(reason, activity, response, sourceObject, sourceObjectParent)
					);
					break;
					
				case RECOVERY_VMS:
					checkResultList = CollectionUtils.arl(
						updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
						checkRecovery(reason, activity, response, sourceObject, sourceObjectParent)
					);
					break;
					
				// Failover only checks the latest savepoint; no source update runs.
				case REPLICA_FAILOVER:
					checkResultList = CollectionUtils.arl(
							checkFailover(reason, activity, response, sourceObject, sourceObjectParent)
					);
					break;
					
				case REPLICA_FAILBACK:
					// Here the source vid must name an existing AMI; anything else fails the cast
					// and surfaces as IctServiceException.
					Ami ami = (Ami) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
					if (ami.getFailoverTargetVid() != null) {
						// The update runs against the failover target vid with no source object,
						// so the failed-over instance is checked rather than the AMI.
						checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequestWithVid(request, 
								ami.getFailoverTargetVid()), response));
					} else {
						// Without a failover target there is nothing to check, and an empty list
						// still goes through postprocessing.
						checkResultList = CollectionUtils.arl(new CheckResult[0]);						
					}
					
					break;
				
				case RECOVERY_VMS_FROM_TAPE:
					// if restore from tape to the repo, skip ict
					if (job.isRecoveryTapeBackupToRepository()) {
						checkResultList = CollectionUtils.arl(new CheckResult[0]);
					} else {
						checkResultList = CollectionUtils.arl(
							updateSourceBo(sourceObjectParent, sourceObject.getSourceVid(), activity, response),
							checkRecovery(reason, activity, response, sourceObject, sourceObjectParent)
						);
					}
					break;
					

				// Any other job type is rejected, so a new job type needs its own case here.
				default:
					throw new FeatureNotSupportedException();
				}

			} else if (sourceObjectParent instanceof SiteRecoveryAction) { 
				SiteRecoveryAction action = (SiteRecoveryAction) sourceObjectParent;
				switch (action.getType()) {
				// Starting or stopping an instance only refreshes the source item, with no
				// savepoint check.
				case AWS_START_INSTANCE:
				case AWS_STOP_INSTANCE:
					checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response));
					break;
				case AWS_FAILOVER:
					checkResultList = CollectionUtils.arl(checkFailover(reason, activity, response, sourceObject, sourceObjectParent));
					break;
				case AWS_FAILBACK:
					Ami ami = (Ami) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
					
					if(ami.getFailoverTargetVid() != null) {
						checkResultList = CollectionUtils.arl( 
								updateSourceItem(toCheckRequestWithVid(request, 
										ami.getFailoverTargetVid()), response));
					} else {
						checkResultList = CollectionUtils.arl(new CheckResult[0]);						
					}
					break;
				default:
					throw new FeatureNotSupportedException("Not support action type: " + action.getType());
				}

			} else {
				throw new FeatureNotSupportedException();
			}

			// Runs only after a branch has assigned the list; every unsupported path has already
			// thrown.
			postprocessCheckResponse(response, checkResultList);
			return response;
		}
		catch (Throwable t) {
			throw new IctServiceException(t);
		}
	}

	/**
	 * Recovery and failover both check the latest savepoint and differ only in the last flag, true
	 * here and false in checkFailover.
	 */
	@Override
	protected CheckResult checkRecovery(IctService.REASON reason, EventConstants.ACTIVITY activity, 
			RunIctOnSourceObjectResponse response, SourceObject sourceObject,
			Identifiable sourceObjectParent) throws Exception {
		return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, 
				true, true, true);
	}

	private CheckResult checkFailover(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
			SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
		return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, 
				true, true, false);
	}

	@Override
	protected boolean shouldAddNewDiskMapping(SourceObject sourceObject, Identifiable sourceObjectParent,
			VirtualMachine sourceVm, VmVirtualDisk vd, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response)
			throws Exception {
		// Only Volume disks are handled; any other disk type throws.
		if (!(vd instanceof Volume)) {
			throw new FeatureNotSupportedException();
		}
		
		Job job = ictOperationUtilityService.getJob(sourceObjectParent);
		CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
		
		Volume volume = (Volume) vd;
		// A marketplace volume is never added: an alarm naming the job, volume and VM is recorded
		// on the response and false is returned.
		if (volume.hasMarketplaceId()) {
			response.addToModification(new VmNewDiskNotAddedAlarm(job, volume, sourceVm, eventRenderingService.describe(activity, hvType)));
			return false;
		}
		
		// Any other new volume is added unless shouldSkipNewDisk says to skip it.
		return !shouldSkipNewDisk();
	}

	/**
	 * Builds a check request for a bare vid: the source object is null, while parent, the
	 * ignore-parent-state flag, reason and activity are copied from the original request.
	 */
	private CheckRequest toCheckRequestWithVid(RunIctOnSourceObjectRequest request, String sourceVid) {
		return new CheckRequest()
				.setSourceObject(null)
				.setSourceVid(sourceVid)
				.setSourceObjectParent(request.getSourceObjectParent())
				.setIgnoreParentEntityStateDuringIct(request.isIgnoreParentEntityStateDuringIct())
				.setReason(request.getReason())
				.setActivity(request.getActivity());
	}
}
