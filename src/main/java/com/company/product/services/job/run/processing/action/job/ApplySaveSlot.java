/*
 * Applies a pending edit to a job after a run finishes. The edit is a JSON snapshot of the job
 * settings kept on the stored job's save slot. postRun reads and parses the slot in a read
 * transaction (getSaveSlotContents). isValidContents then checks that every inventory vid the
 * snapshot references still resolves and that targets of objects already in the job are unchanged.
 * A valid snapshot is saved through JobService. The slot is then cleared in a write transaction,
 * whatever the outcome. An empty slot, an invalid snapshot or any error gives a skipped response
 * rather than a failure; invalid snapshots and errors also raise a JobSaveSlotFailedAlarm. Flash
 * boot jobs skip the target vid checks.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailbackActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailbackActionDetailsObjectDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsObjectComponentMappingDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsObjectDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryRunStopJobActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryStartStopVmActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryStartStopVmActionDetailsObjectDto;
import com.company.product.api.services.job.management.dto.SourceObjectDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.events.JobSaveSlotFailedAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance; the only fields are injected services, so no
 * run state is kept between calls.
 */
@Component(ApplySaveSlot.BEAN_NAME)
@Scope("prototype")
public class ApplySaveSlot extends AbstractJobAction implements SupportsPostRun {
	public static final String BEAN_NAME = "ApplySaveSlot";

	@Autowired
	protected GenericResolver gr;

	@Autowired
	protected JobService jobService;

	@Autowired
	protected JobObjectService jobObjectService;


	@Override
	public RunJobActionResponse postRun(RunJobActionRequest request) {
		try {
			JobRunContext jobRunContext = request.getContext();
			JobDto jobDto = getSaveSlotContents(jobRunContext.getJob());

			RunJobActionResponse result;

			if (jobDto != null) {
				applySaveSlot(jobDto);
				result = RunJobActionResponse.succeeded();
			}
			else {
				// A null DTO means either no slot was stored or the snapshot failed validation;
				// the invalid case has already raised its alarm inside getSaveSlotContents.
				result = RunJobActionResponse.skipped(Lang.get("services.job.running.edit.empty.skip"));
			}

			return result;
		}
		catch (Throwable t) {
			alerter.error(t);

			alerter.alarmError(EventConstants.SOURCE.JOB,
					new JobSaveSlotFailedAlarm(request.getContext().getJob())
			);

			RunJobActionResponse result = RunJobActionResponse.skipped(Utils.getDescription(t));

			return result;
		} finally {
			// Runs on every path, so an applied, invalid or failing snapshot is discarded and the
			// next post-run finds an empty slot and skips.
			emptyJobSaveSlot(request.getContext().getJob());
		}
	}

	private JobDto getSaveSlotContents(Job job) throws Exception {
		// Single-element holder, because the lambda passed to gr.read cannot assign a local
		// variable of the enclosing method.
		JobDto[] jobDto = new JobDto[1];

		gr.read(() -> {
			// The job is reattached inside the read so its save slot and objects are read through
			// the current transaction.
			Job localJob = gr.reattach(job);

			if (localJob.getSaveSlot() == null)
				return;

			Gson gson = SerializationUtils.getSharedGsonInstance();
			JobDto localJobDto = gson.fromJson(localJob.getSaveSlot(), JobDto.class);

			if (isValidContents(localJobDto, localJob)) {
				// Clears the edit-running flag on the DTO that is about to be saved.
				localJobDto.setEditRunningJob(false);
				jobDto[0] = localJobDto;
			}
			else {
				// Only invalid contents alarm here and leave the holder null; postRun's catch is
				// not reached, so only one alarm is raised on this path.
				alerter.alarmError(EventConstants.SOURCE.JOB,
						new JobSaveSlotFailedAlarm(localJob)
				);
			}
		});

		return jobDto[0];
	}

	/**
	 * The DTO's hypervisor type is converted to the CommonConstants.HvType enum, and the request
	 * is marked as coming from the save slot. A JobServiceException propagates to postRun's catch.
	 */
	private void applySaveSlot(JobDto jobDto) throws JobServiceException {
		SaveJobRequest saveJobRequest = new SaveJobRequest()
			.setDto(jobDto)
			.setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, jobDto.getHvType()))
			.setOrigin(SaveJobRequest.SAVE_ORIGIN.SAVE_SLOT);

		jobService.saveJob(saveJobRequest);
	}

	private void emptyJobSaveSlot(Job job) {
		// Errors are logged and swallowed because this runs in postRun's finally block, where a
		// thrown exception would replace the response postRun is returning.
		try {
			gr.write(() -> {
				Job localJob = gr.reattach(job);
				localJob.setSaveSlot(null);
				gr.saveAndFlush(localJob);
			});
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Stops at the first failing check and logs a localized reason with the DTO text. On success
	 * it also modifies the DTO: each object takes the target vid of its stored counterpart, and
	 * the objects array is rebuilt.
	 */
	private boolean isValidContents(JobDto jobDto, Job job) {
		// check in 2 phases
		// phase1: build list of vid's needed to check
		boolean ignoreCheckTargetVid = shouldIgnoreCheckTargetVid(job);
		Set<String> vidsCheck = getVidsNeededToCheck(jobDto, ignoreCheckTargetVid);
		// Many getters in the collection step may return null, and the HashSet keeps one null
		// entry. Nulls and empty strings are dropped so they are not looked up.
		vidsCheck.removeIf(java8Workaround -> java8Workaround == null || java8Workaround.isEmpty());

		// phase2: check if can find the inventory vid's
		for (String vid : vidsCheck) {
			Identifiable source = InventoryUtils.get(gr, vid);
			// A vid that no longer resolves in the inventory, such as a deleted credential or
			// target, rejects the whole snapshot.
			if (source == null) {
				alerter.l7error("services.job.running.edit.fail", jobDto.toString(), Lang.get("services.job.running.edit.fail.reason1", vid));
				return false;
			}
		}

		if (jobDto.getObjects() == null)
			return true;

		// copy targetVid only for the matching jobObjects
		Map<String, JobObjectDto> jobObjectDtoMap = Arrays.stream(jobDto.getObjects()).collect(Collectors.toMap(SourceObjectDto::getSourceVid, v -> v));
		Map<String, JobObject> jobObjectMap = job.getObjects().stream().collect(Collectors.toMap(JobObject::getSourceVid, v -> v));

		for (JobObjectDto jobObjectDto : jobDto.getObjects()) {
			// For flash boot jobs every iteration continues, so none of the three target
			// comparisons run.
			if (ignoreCheckTargetVid) continue;
			String targetVidDto = jobObjectDto.getTargetVid();
			JobObject jobObject = jobObjectMap.get(jobObjectDto.getSourceVid());
			if (jobObject != null) {
				String targetVid = jobObject.getTargetVid();
				// A null DTO target passes. Otherwise the DTO target must equal the stored one.
				// For example, stored "A" with DTO "B" fails, and stored null with DTO "A" also
				// fails.
				if (targetVidDto != null && (targetVid == null || !targetVid.equals(targetVidDto))) {
					alerter.l7error("services.job.running.edit.fail", jobDto.toString(), Lang.get("services.job.running.edit.fail.reason2", jobObjectDto.getTargetName()));
					return false;
				}
				// Unlike the target vid check, storage and LU are compared only when both sides
				// are non-null, so a value present on only one side passes.
				if (jobObjectDto.getTargetStorageVid() != null && jobObject.getTargetStorageVid() != null) {
					if (!jobObjectDto.getTargetStorageVid().equals(jobObject.getTargetStorageVid())) {
						alerter.l7error("services.job.running.edit.fail", jobDto.toString(), Lang.get("services.job.running.edit.fail.reason3", jobObject.getTargetStorageVid(), jobObjectDto.getTargetStorageVid()));
						return false;
					}
				}
				if (jobObjectDto.getTargetLuVid() != null && jobObject.getTargetLuVid()!= null) {
					if (!jobObjectDto.getTargetLuVid().equals(jobObject.getTargetLuVid())) {
						alerter.l7error("services.job.running.edit.fail", jobDto.toString(), Lang.get("services.job.running.edit.fail.reason4", jobObject.getTargetLuVid(), jobObjectDto.getTargetLuVid()));
						return false;
					}
				}
			}
		}

		// Overwrites the DTO target vid with the stored one for every object whose source vid the
		// job already has. This also happens for flash boot jobs, and a null stored target makes
		// the DTO target null.
		for (JobObject jobObject : job.getObjects()) {
			if (jobObjectDtoMap.containsKey(jobObject.getSourceVid())) {
				JobObjectDto jobObjectDto = jobObjectDtoMap.get(jobObject.getSourceVid());
				jobObjectDto.setTargetVid(jobObject.getTargetVid());
			}
		}
		// The array is rebuilt from the HashMap's values, so objects may come back in a different
		// order than in the snapshot.
		jobDto.setObjects(jobObjectDtoMap.values().toArray(new JobObjectDto[] {}));

		return true;
	}

	/**
	 * Collects every vid the snapshot references: containers, objects and their component
	 * mappings, and the details of each site recovery action. Null entries are added as they come;
	 * the caller strips them. The initial capacity only sizes the set.
	 */
	private Set<String> getVidsNeededToCheck(JobDto job, boolean ignoreCheckTargetVid) {
		Set<String> setVids = new HashSet<>(30);

		if (job.getContainers() != null)
			for (JobContainerDto containerDto : job.getContainers()) {
				setVids.add(containerDto.getSourceVid());
				if (containerDto.getTargetVid() != null)
					Collections.addAll(setVids, containerDto.getTargetVid());
			}
		if (job.getObjects() != null)
		for (JobObjectDto objectDto : job.getObjects()) {
			setVids.add(objectDto.getSourceVid());

			setVids.add(objectDto.getSavepointVid());
			setVids.add(objectDto.getCredentialVid());
			setVids.add(objectDto.getReipCredentialVid());
			setVids.add(objectDto.getExchangeLogTruncationCredentialVid());
			setVids.add(objectDto.getSqlLogTruncationCredentialVid());

			// ignore check of targetVid's
			if (!ignoreCheckTargetVid) {
				// Flash boot jobs leave object target vids out of the lookup. Target LU, storage,
				// VPC and key pair vids are still checked.
				setVids.add(objectDto.getTargetVid());
			}

			setVids.add(objectDto.getTargetLuVid());
			setVids.add(objectDto.getTargetStorageVid());
			setVids.add(objectDto.getTargetVpcVid());
			setVids.add(objectDto.getTargetKeyPairVid());

			for (JobObjectComponentMappingDto cm : objectDto.getMappings()) {
				setVids.add(cm.getSourceVid());
				setVids.add(cm.getTargetVid());
				setVids.add(cm.getAvailabilityZoneVid());
				setVids.add(cm.getSecurityGroupVids());
			}
		}
		if (job.getActions() != null && job.getActions().length > 0) {
			for (SiteRecoveryActionDto action : job.getActions()) {
				// Action types not listed in the switch contribute no vids.
				switch (action.getType()) {
					case VMWARE_FAILBACK:
					case HYPERV_FAILBACK:
					case AWS_FAILBACK:
						// Failback and failover actions contribute container source vids plus, for
						// each object, its source, savepoint, credential, target and mapping vids.
						List<SiteRecoveryFailbackActionDetailsContainerDto> sourceFailbackContainers = action.getSiteRecoveryFailbackActionDetails().getContainers();
						List<SiteRecoveryFailbackActionDetailsObjectDto> sourceFailbackObjects = action.getSiteRecoveryFailbackActionDetails().getObjects();
						for (SiteRecoveryFailbackActionDetailsContainerDto container : sourceFailbackContainers) {
							setVids.add(container.getSourceVid());
						}

						for (SiteRecoveryFailbackActionDetailsObjectDto object : sourceFailbackObjects) {
							setVids.add(object.getSourceVid());
							setVids.add(object.getSavepointVid());
							setVids.add(object.getCredentialVid());
							setVids.add(object.getReipCredentialVid());
							setVids.add(object.getTargetVid());
							setVids.add(object.getTargetLuVid());
							setVids.add(object.getTargetStorageVid());
							setVids.add(object.getTargetVpcVid());
							setVids.add(object.getTargetKeyPairVid());

							if (object.getMappings() != null) {
								for (ComponentMappingDto cm : object.getMappings()) {
									setVids.add(cm.getSourceVid());
									setVids.add(cm.getTargetVid());
									setVids.add(cm.getAvailabilityZoneVid());
									setVids.add(cm.getSecurityGroupVids());
								}
							}
						}
						break;
					case VMWARE_FAILOVER:
					case HYPERV_FAILOVER:
					case AWS_FAILOVER:
						List<SiteRecoveryFailoverActionDetailsContainerDto> sourceFailoverContainers = action.getSiteRecoveryFailoverActionDetails().getContainers();
						List<SiteRecoveryFailoverActionDetailsObjectDto> sourceFailoverObjects = action.getSiteRecoveryFailoverActionDetails().getObjects();
						for (SiteRecoveryFailoverActionDetailsContainerDto container : sourceFailoverContainers) {
							setVids.add(container.getSourceVid());
						}

						for (SiteRecoveryFailoverActionDetailsObjectDto object : sourceFailoverObjects) {
							setVids.add(object.getSourceVid());
							setVids.add(object.getSavepointVid());
							setVids.add(object.getCredentialVid());
							setVids.add(object.getReipCredentialVid());
							setVids.add(object.getTargetVid());
							setVids.add(object.getTargetLuVid());
							setVids.add(object.getTargetStorageVid());
							setVids.add(object.getTargetVpcVid());
							setVids.add(object.getTargetKeyPairVid());

							for (SiteRecoveryFailoverActionDetailsObjectComponentMappingDto cm : object.getMappings()) {
								setVids.add(cm.getSourceVid());
								setVids.add(cm.getTargetVid());
								setVids.add(cm.getAvailabilityZoneVid());
								setVids.add(cm.getSecurityGroupVids());
							}
						}
						break;
					case VMWARE_START_VM:
					case VMWARE_STOP_VM:
					case HYPERV_START_VM:
					case HYPERV_STOP_VM:
					case AWS_START_INSTANCE:
					case AWS_STOP_INSTANCE:
						// Start and stop actions contribute only container and object source vids.
						List<SiteRecoveryStartStopVmActionDetailsContainerDto> startStopContainers = action.getSiteRecoveryStartStopVmActionDetails().getContainers();
						List<SiteRecoveryStartStopVmActionDetailsObjectDto> startStopObjects = action.getSiteRecoveryStartStopVmActionDetails().getObjects();
						for (SiteRecoveryStartStopVmActionDetailsContainerDto container : startStopContainers) {
							setVids.add(container.getSourceVid());
						}

						for (SiteRecoveryStartStopVmActionDetailsObjectDto object : startStopObjects) {
							setVids.add(object.getSourceVid());
						}
						break;
					case RUN_JOB:
					case STOP_JOB:
						SiteRecoveryRunStopJobActionDetailsDto runScriptActionDetails = action.getSiteRecoveryRunStopJobActionDetails();
						// Every vid in the run or stop job list is added, so each referenced job
						// must still exist.
						setVids.addAll(runScriptActionDetails.getJobVidList());
						break;
                    case ATTACH_REPOSITORY:
                    case DETACH_REPOSITORY:
                    	// Attach and detach actions contribute only the repository vid.
                    	String repositoryVid = action.getSiteRecoveryAttachDetachRepoActionDetails().getRepositoryVid();
                    	setVids.add(repositoryVid);
                        break;
				}
			}
		}

		return setVids;
	}

	private boolean shouldIgnoreCheckTargetVid(Job job) {
		// Only jobs whose type is FLASH_BOOT skip the target vid checks.
		return Job.TYPE.FLASH_BOOT.equals(job.getType());
	}

	@Override
	public int getPostRunWeight(JobRunContext jobRunContext) {
		return CommonConstants.APPLY_SAVE_SLOT_ACTION_WEIGHT;
	}
}
