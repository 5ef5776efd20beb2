/*
 * Converts job-management model objects into API DTOs: savepoints, savepoint metadata, jobs with
 * their objects, containers and site recovery actions, job options, transporter mappings and
 * realtime recovery points. It also gathers the effective schedules of a set of jobs. The job
 * conversion is the main path. It converts the options through the JobOptions overload, then walks
 * each job object and its children, resolving component-mapping identifiers from inventory, and
 * finally converts containers, actions and the policy rule group. Hypervisor-specific work is
 * handed to integrations looked up by hypervisor type through IntegrationLocatorService. Schedule
 * collection follows trigger links recursively, sharing one visited set so that each job is read
 * at most once.
 */
package com.company.product.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.services.job.management.dto.ChildJobObjectComponentMappingDto;
import com.company.product.api.services.job.management.dto.ChildJobObjectDto;
import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SourceObjectDto;
import com.company.product.api.services.job.management.dto.TransporterMappingDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.bandwidth.core.BandwidthThrottlingService;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only fields are injected collaborators, so calls share no mutable state
 * held by this class.
 */
@Service
public class JobDtoConversionService {

	@Autowired
	private GenericResolver gr;
	/**
	 * Used here only to fetch the bandwidth throttling rules attached to a job's inventory vid.
	 */
	@Autowired
	private BandwidthThrottlingService bandwidthThrottlingService;
	/**
	 * Gives access to per-hypervisor integrations, which the methods below pick by hypervisor type
	 * and ask to do the work that differs between platforms.
	 */
	@Autowired
	private IntegrationLocatorService integrationLocatorService;
	@Autowired
	private BackupObjectService backupObjectService;
	@Autowired
	private JobService jobService;

	/**
	 * Creates SavepointDto based on given Savepoint data.
	 */
	public SavepointDto create(final Savepoint sp, final boolean accessible, final DateTime now,
			ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType) {
		// The backup object service reports the encryption state and the password state as a pair.
		// getOne feeds the DTO's encryption state and getTwo feeds its password state, both
		// converted at the end of the chain below.
		Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = backupObjectService
				.getSavepointEncryptionState(sp).getEncryptionState();
		// Only sp, accessible, now, the storage type and the encryption pair feed this DTO. Flags
		// such as encrypted, latest, locks, dependent savepoint and immutability are set to fixed
		// false or null values here rather than read from sp. The added time is the raw creation
		// value as a string, and addedRelative is computed against the passed-in now.
		return new SavepointDto().setId(sp.getId()).setName(sp.getName()).setUuid(sp.getUuid())
				.setAdded(String.valueOf(sp.getCreated())).setAddedRelative(RenderingUtils.msRelative(sp.getCreated(), now))
				.setCheckedDate(String.valueOf(sp.getChecked()))
				.setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState())).setAccessible(accessible)
				.setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
				.setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy())).setExpired(sp.getExpirationDate())
				.setDescription(sp.getDescription()).setConsumed(sp.getConsumed()).setScheduleName(sp.getScheduleName())
				.setOriginalId(sp.getOriginalId()).setUseJobRetention(sp.getUseJobRetention()).setHasRootDisk(sp.hasRootDisk()).setEncrypted(false)
				.setLatest(false).setLastCorruptedRemaining(false).setLastUncorruptedRemaining(false).setHasDependentSp(false)
				.setLockedShared(false).setLockedExclusive(false).setLockReasons(null).setBelongIncrementalWithFullRepo(false)
				.setRepositoryDataStorageType(repositoryDataStorageType).setImmutableExpired(null).setImmutableSavepoint(false)
				.setHasImmutableExpired(false).setStatistics(sp.getStatistics())
				.setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, spEncryptionState.getOne()))
				.setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
				.setPendingRemoval(sp.isPendingRemoval());

	}

	/**
	 * Creates SavepointMetadataDto based on given SavepointMetadata data.
	 */
	public SavepointMetadataDto create(final SavepointMetadata metadata) {
		// The integration is chosen by the metadata's hypervisor type, and the conversion itself
		// is left entirely to that integration.
		final SavepointFacadeIntegration integration = integrationLocatorService.getIntegrations(SavepointFacadeIntegration.class)
				.get(metadata.getHvType());
		return integration.create(metadata);
	}

	/**
	 * Creates JobDto based on given job data.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public JobDto create(Job job) {
		// The parameter is replaced by the result of reattach, and every later read in this method
		// uses that result rather than the caller's instance. The transaction is read-only and is
		// declared not to roll back for any throwable.
		job = gr.reattach(job);
		final JobDto dto = new JobDto();

		final ApiConstants.HvType hvType = DtoHelperService.convertTo(ApiConstants.HvType.class, job.getHvType());
		final ApiConstants.JOB_TYPE jobType = DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType());
		// Goes through the JobOptions overload below, which dereferences its argument at once, so
		// a job reaching this point must carry options.
		JobOptionsDto jobOptions = create(job.getJobOptions());
		// Each schedule is converted with the flag set to true, and the array keeps the order of
		// the job's schedule list.
		ScheduleDto[] schedules = job.getJobSchedules().stream().map(jobSchedule -> DtoHelperService.createFromJobSchedule(jobSchedule, true))
				.toArray(ScheduleDto[]::new);
		// Rules are looked up by the job's inventory vid. A null or empty rule list yields null
		// ids, so the DTO then gets a null array rather than an empty one.
		List<BandwidthThrottlingRule> rules = bandwidthThrottlingService.getRuleList(InventoryTypeService.toVid(job));
		final List<Long> ruleIds = CollectionUtils.isNullOrEmpty(rules) ? null
				: rules.stream().map(BandwidthThrottlingRule::getId).collect(Collectors.toList());
		// The group id is null when the job has no group.
		dto.setName(job.getName()).setHvType(hvType).setId(job.getId()).setSchedules(schedules).setOptions(jobOptions)
				.setGroupId(job.getGroup() != null ? job.getGroup().getId() : null).setType(jobType)
				.setBandwidthThrottlingRuleIds(ruleIds != null ? ruleIds.toArray(new Long[ruleIds.size()]) : null)
				.setOriginalLocations(job.getOriginalLocations()).setScheduleRetention(job.getScheduleRetention())
				.setPrioritySchedule(job.getPrioritySchedule());

		final List<JobObject> jobObjects = job.getObjects();
		// Presized to the object count. The DTO list follows the order of job.getObjects(), so DTO
		// index i matches model object i.
		final List<JobObjectDto> jobObjectDtos = new ArrayList<>(jobObjects.size());
		for (final JobObject jo : jobObjects) {

			// Only jobs with a non-empty original-locations string do this. The integration for
			// the object's job hypervisor type updates the object's original location from its
			// last savepoint before the object is copied, so the DTO below sees the updated
			// object.
			if (StringUtils.isNotEmpty(job.getOriginalLocations())) {
				final JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class)
						.get(jo.getJob().getHvType());
				integration.updateOriginalLocationByLastSavepoint(jo.getJob().getType(), jo);

			}

			// The DTO is added to the list before its fields are filled, which keeps list order
			// equal to model order.
			final JobObjectDto joDto = new JobObjectDto();
			jobObjectDtos.add(joDto);
			// nextRunAction is forced to null. The selected realtime recovery point goes through
			// the private overload at the end, which maps a null point to null.
			joDto.setId(jo.getId()).setPosition(jo.getPosition()).setSavepointVid(jo.getSavepointVid()).setSourceVid(jo.getSourceVid())
					.setParentContainerSourceVid(jo.getParentContainer() == null ? null : jo.getParentContainer().getSourceVid())
					.setCredentialVid(jo.getCredentialVid()).setExchangeLogTruncationCredentialVid(jo.getExchangeLogTruncationCredentialVid())
					.setVmAgentStatus(DtoHelperService.convertTo(SourceObjectDto.VM_AGENT_STATUS.class, jo.getVmAgentStatus())).setSqlLogTruncationCredentialVid(jo.getSqlLogTruncationCredentialVid())
					.setFileIndexingCredentialVid(jo.getFileIndexingCredentialVid()).setFileIndexingEnabled(jo.getFileIndexingEnabled())
					.setTargetVid(jo.getTargetVid()).setTargetLuVid(jo.getTargetLuVid()).setTargetStorageVid(jo.getTargetStorageVid())
					.setTargetVmFolderVid(jo.getTargetVmFolderVid()).setTargetStoragePath(jo.getTargetStoragePath()).setTargetPoolVid(jo.getTargetPoolVid()).setTargetName(jo.getTargetName())
					.setNextRunAction(null).setTargetInstanceType(jo.getTargetInstanceType()).setTargetVpcVid(jo.getTargetVpcVid())
					.setTargetKeyPairVid(jo.getTargetKeyPairVid())
					.setLaunchIntoEc2Classic(jo.getLaunchIntoEc2Classic()).setAppAwareEnabled(jo.getAppAwareEnabled())
					.setExchangeLogTruncationEnabled(jo.getExchangeLogTruncationEnabled()).setSqlLogTruncationEnabled(jo.getSqlLogTruncationEnabled())
					.setReipEnabled(jo.getReipEnabled()).setReipCredentialVid(jo.getReipCredentialVid()).setNumberOfCpus(jo.getNumberOfCpus())
					.setNumberOfCores(jo.getNumberOfCores()).setMemorySize(jo.getMemorySize()).setTargetVappVid(jo.getTargetVappVid())
					.setSelectedRealtimeRecoveryPoint(create(jo.getSelectedRealtimeRecoveryPoint()))
					.setExcludedItems(jo.getExcludedItems());


			// The array is created with the job-object mapping element type and handed to the DTO
			// before it is filled, so the slots are written in place by index. An object with no
			// mappings gets an empty array, not null.
			final ComponentMappingDto[] cmDtos = new JobObjectComponentMappingDto[jo.getComponentMappings().size()];
			joDto.setMappings(cmDtos);
			List<? extends ComponentMapping> componentMappings = jo.getComponentMappings();
			for (int i = 0; i < componentMappings.size(); i++) {
				final ComponentMapping cm = componentMappings.get(i);

				String sourceIdentifier = null;
				// The inventory type of the source vid decides which entity is loaded: a virtual
				// disk, a volume or a virtual NIC, each giving its own identifier. A vid of any
				// other type, or an entity that is not found, leaves the identifier null at this
				// point.
				if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
					VmVirtualDisk vd = InventoryUtils.get(gr, cm.getSourceVid());
					if (vd != null) {
						sourceIdentifier = vd.getDiskIdentifier();
					}
				} else if (InventoryTypeService.isVolume(cm.getSourceVid())) {
					Volume volume = InventoryUtils.get(gr, cm.getSourceVid());
					if (volume != null) {
						sourceIdentifier = volume.getVolumeIdentifier();
					}
				} else if (InventoryTypeService.isVirtualNic(cm.getSourceVid())) {
					VmVirtualNic vn = InventoryUtils.get(gr, cm.getSourceVid());
					if (vn != null) {
						sourceIdentifier = vn.getNicIdentifier();
					}
				}
				// The identifier stored on the mapping is only a fallback; a live inventory
				// identifier wins. For example, a volume vid whose volume is not found, with a
				// stored identifier of only spaces, ends up null, because blank stored values are
				// ignored.
				if (sourceIdentifier == null && StringUtils.isNotBlank(cm.getSourceIdentifier())) {
					sourceIdentifier = cm.getSourceIdentifier();
				}

				// Slot i corresponds to mapping i. Mapping type and disk controller type are
				// converted to their DTO enums; all other fields are copied as they are.
				cmDtos[i] = new JobObjectComponentMappingDto().setSourceVid(cm.getSourceVid()).setSourceIdentifier(sourceIdentifier)
						.setTargetVid(cm.getTargetVid()).setTarget(cm.getTarget()).setSecurityGroupVids(cm.getSecurityGroupVids())
						.setAvailabilityZoneVid(cm.getAvailabilityZoneVid()).setPrimaryIp(cm.getPrimaryIp())
						.setType(DtoHelperService.convertTo(ComponentMappingDto.MAPPING_TYPE.class, cm.getType()))
						.setDiskControllerType(DtoHelperService.convertTo(ComponentMappingDto.DISK_CONTROLLER_TYPE.class, cm.getDiskControllerType()));
			}

			// Children are converted only when the list is present and non-empty; otherwise the
			// parent DTO's children are left unset.
			if (jo.getChildren() != null && !jo.getChildren().isEmpty()) {
				final List<ChildJobObjectDto> childJobObjectDtos = new ArrayList<>(jo.getChildren().size());
				for (final ChildJobObject childJo : jo.getChildren()) {
					final ChildJobObjectDto childJoDto = new ChildJobObjectDto();
					childJobObjectDtos.add(childJoDto);
					// The child DTO copies a subset of the parent's fields: VM agent status,
					// target pool, CPU, core and memory sizing, the selected recovery point and
					// excluded items are not set here. nextRunAction is again forced to null.
					childJoDto.setId(childJo.getId()).setPosition(childJo.getPosition()).setSavepointVid(childJo.getSavepointVid()).setSourceVid(childJo.getSourceVid())
							.setParentContainerSourceVid(childJo.getParentContainer() == null ? null : childJo.getParentContainer().getSourceVid())
							.setCredentialVid(childJo.getCredentialVid()).setExchangeLogTruncationCredentialVid(childJo.getExchangeLogTruncationCredentialVid())
							.setSqlLogTruncationCredentialVid(childJo.getSqlLogTruncationCredentialVid()).setFileIndexingCredentialVid(childJo.getFileIndexingCredentialVid())
							.setFileIndexingEnabled(childJo.getFileIndexingEnabled()).setTargetVid(childJo.getTargetVid())
							.setTargetLuVid(childJo.getTargetLuVid()).setTargetStorageVid(childJo.getTargetStorageVid())
							.setTargetVmFolderVid(childJo.getTargetVmFolderVid()).setTargetStoragePath(childJo.getTargetStoragePath()).setTargetName(childJo.getTargetName())
							.setNextRunAction(null).setTargetInstanceType(childJo.getTargetInstanceType()).setTargetVpcVid(childJo.getTargetVpcVid())
							.setTargetKeyPairVid(childJo.getTargetKeyPairVid())
							.setLaunchIntoEc2Classic(childJo.getLaunchIntoEc2Classic()).setAppAwareEnabled(childJo.getAppAwareEnabled())
							.setExchangeLogTruncationEnabled(childJo.getExchangeLogTruncationEnabled()).setSqlLogTruncationEnabled(childJo.getSqlLogTruncationEnabled())
							.setReipEnabled(childJo.getReipEnabled()).setReipCredentialVid(childJo.getReipCredentialVid())
							.setTargetVappVid(childJo.getTargetVappVid());


					// Filled in place after being attached to the child DTO, using the same
					// identifier resolution rules as the job-object mappings above.
					final ChildJobObjectComponentMappingDto[] dtos = new ChildJobObjectComponentMappingDto[childJo.getComponentMappings().size()];
					childJoDto.setMappings(dtos);
					List<? extends ComponentMapping> childCms = childJo.getComponentMappings();
					for (int i = 0; i < childCms.size(); i++) {
						final ComponentMapping cm = childCms.get(i);

						String sourceIdentifier = null;
						// Same order of checks as for job-object mappings: disk, then volume, then
						// NIC, each looked up by the source vid.
						if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
							VmVirtualDisk vd = InventoryUtils.get(gr, cm.getSourceVid());
							if (vd != null) {
								sourceIdentifier = vd.getDiskIdentifier();
							}
						} else if (InventoryTypeService.isVolume(cm.getSourceVid())) {
							Volume volume = InventoryUtils.get(gr, cm.getSourceVid());
							if (volume != null) {
								sourceIdentifier = volume.getVolumeIdentifier();
							}
						} else if (InventoryTypeService.isVirtualNic(cm.getSourceVid())) {
							VmVirtualNic vn = InventoryUtils.get(gr, cm.getSourceVid());
							if (vn != null) {
								sourceIdentifier = vn.getNicIdentifier();
							}
						}
						// The stored identifier is used only when inventory gave none and it is
						// not blank.
						if (sourceIdentifier == null && StringUtils.isNotBlank(cm.getSourceIdentifier())) {
							sourceIdentifier = cm.getSourceIdentifier();
						}

						dtos[i] = new ChildJobObjectComponentMappingDto().setSourceVid(cm.getSourceVid()).setSourceIdentifier(sourceIdentifier)
								.setTargetVid(cm.getTargetVid()).setTarget(cm.getTarget()).setSecurityGroupVids(cm.getSecurityGroupVids())
								.setAvailabilityZoneVid(cm.getAvailabilityZoneVid()).setPrimaryIp(cm.getPrimaryIp())
								.setType(DtoHelperService.convertTo(ComponentMappingDto.MAPPING_TYPE.class, cm.getType()))
								.setDiskControllerType(DtoHelperService.convertTo(ComponentMappingDto.DISK_CONTROLLER_TYPE.class, cm.getDiskControllerType()));
					}
				}
				// Children are set only after all of them are built, and they keep the model's
				// child order.
				joDto.setChildren(childJobObjectDtos.toArray(new ChildJobObjectDto[childJobObjectDtos.size()]));
			}
		}
		// Objects are set after the loop, so the DTO receives every converted object in model
		// order.
		dto.setObjects(jobObjectDtos.toArray(new JobObjectDto[jobObjectDtos.size()]));

		List<JobContainer> containers = job.getContainers();
		final JobContainerDto[] jobContainerDtos = new JobContainerDto[containers.size()];
		// The containers array is attached before it is filled and its slots are written by index
		// below. A job with no containers gets an empty array.
		dto.setContainers(jobContainerDtos);

		for (int i = 0; i < containers.size(); i++) {
			final JobContainer jobContainer = containers.get(i);
			final JobContainerDto jobContainerDto = new JobContainerDto();
			// Copies the scalar container fields. The target vid list is handled separately below
			// because it is turned into an array.
			jobContainerDto.setId(jobContainer.getId()).setSourceVid(jobContainer.getSourceVid()).setPosition(jobContainer.getPosition())
					.setTargetInstanceType(jobContainer.getTargetInstanceType()).setLaunchIntoEc2Classic(jobContainer.getLaunchIntoEc2Classic()).setTargetPath(jobContainer.getTargetPath());
			jobContainerDtos[i] = jobContainerDto;
			// The container's target vid list must not be null here because isEmpty is called on
			// it. An empty list leaves the DTO's target vid unset instead of setting an empty
			// array.
			if (!jobContainer.getTargetVid().isEmpty()) {
				List<String> targetVid = jobContainer.getTargetVid();
				jobContainerDtos[i].setTargetVid(targetVid.toArray(new String[targetVid.size()]));
			}
		}

		final List<SiteRecoveryAction> actions = job.getActions();
		final SiteRecoveryActionDto[] actionDtos = new SiteRecoveryActionDto[actions.size()];
		// Attached before filling, like containers, so the final DTO holds one action DTO per
		// model action, in list order.
		dto.setActions(actionDtos);

		for (int i = 0; i < actions.size(); i++) {
			final SiteRecoveryAction action = actions.get(i);
			// An action without options maps to null options. Otherwise it uses the same
			// JobOptions conversion as the job itself, including its defaults.
			final JobOptionsDto optionsDto = (action.getOptions() == null) ? null : create(action.getOptions());
			final SiteRecoveryActionDto actionDto = new SiteRecoveryActionDto().setId(action.getId()).setUuid(action.getUuid())
					.setType(DtoHelperService.convertTo(SiteRecoveryActionDto.TYPE.class, action.getType()))
					.setEnabled(action.getEnabled()).setActionMode(DtoHelperService.convertTo(SiteRecoveryActionDto.ACTION_MODE.class, action.getActionMode()))
					.setWaitingBehavior(DtoHelperService.convertTo(SiteRecoveryActionDto.WAITING_BEHAVIOR.class, action.getWaitingBehavior()))
					.setErrorHandlingMode(DtoHelperService.convertTo(SiteRecoveryActionDto.ERROR_HANDLING_MODE.class, action.getErrorHandlingMode()))
					.setPosition(action.getPosition()).setOptions(optionsDto);
			// The integration for the action's own hypervisor type adds platform-specific details
			// to the DTO after the common fields are set, so it can read or override them.
			final JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class)
					.get(action.getHvType());
			integration.createSiteRecoveryActionDetailsDto(action, actionDto);

			// The slot is filled only after the integration has finished with the DTO.
			actionDtos[i] = actionDto;
		}
		final ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType = DtoHelperService.convertTo(ApiConstants.JOB_TARGET_STORAGE_TYPE.class, job.getTargetStorageType());
		dto.setTargetStorageType(targetStorageType);

		PolicyRuleGroup policyRuleGroup = job.getPolicyRuleGroup();
		// The group is converted only when it has at least one rule. A null group, or a group with
		// null or empty rules, leaves the DTO's policy rule group unset.
		if (policyRuleGroup != null && policyRuleGroup.getPolicyRules() != null && !policyRuleGroup.getPolicyRules().isEmpty()) {
			PolicyRuleGroupDto policyRuleGroupDto = DtoHelperService.createPolicyRuleGroupDto(policyRuleGroup);
			dto.setPolicyRuleGroup(policyRuleGroupDto);
		}

		return dto;
	}

	/**
	 * Creates JobOptionsDto based on given JobOptions data.
	 */
	public JobOptionsDto create(final JobOptions jo) {
		// The enum conversions below are grouped first and then applied in one builder chain,
		// followed by the collection-based and conditional sections.
		final JobOptionsDto dto = new JobOptionsDto();

		final ApiConstants.TRANSPORTER_TYPE transporterType = DtoHelperService.convertTo(ApiConstants.TRANSPORTER_TYPE.class, jo.getTransporterType());
		final ApiConstants.TRANSPORTER_MODE transporterMode = DtoHelperService.convertTo(ApiConstants.TRANSPORTER_MODE.class, jo.getTransporterMode());
		final ApiConstants.TARGET_LOCATION_TYPE targetLocationType = DtoHelperService.convertTo(ApiConstants.TARGET_LOCATION_TYPE.class, jo.getTargetLocationType());
		final ApiConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode = DtoHelperService.convertTo(ApiConstants.REPLACEMENT_TRANSPORTER_MODE.class,
				jo.getReplacementTransporterMode());
		// A null recovery type defaults to SYNTHETIC; any other value is converted like the other
		// enums.
		ApiConstants.RECOVERY_TYPE recoveryType = null;
		if (jo.getRecoveryType() == null) {
			recoveryType = ApiConstants.RECOVERY_TYPE.SYNTHETIC;
		} else {
			recoveryType = DtoHelperService.convertTo(ApiConstants.RECOVERY_TYPE.class, jo.getRecoveryType());
		}

		final ApiConstants.LOG_TRUNCATION_MODE exchangeLogTruncationMode = DtoHelperService.convertTo(ApiConstants.LOG_TRUNCATION_MODE.class, jo.getExchangeLogTruncationMode());
		final ApiConstants.LOG_TRUNCATION_MODE sqlLogTruncationMode = DtoHelperService.convertTo(ApiConstants.LOG_TRUNCATION_MODE.class, jo.getSqlLogTruncationMode());

		final ApiConstants.APP_AWARE_MODE appAwareMode = DtoHelperService.convertTo(ApiConstants.APP_AWARE_MODE.class, jo.getApplicationAwareMode());
		final ApiConstants.USE_INSTALLED_VM_AGENTS useInstalledVmAgents = DtoHelperService.convertTo(ApiConstants.USE_INSTALLED_VM_AGENTS.class, jo.getUseInstalledVmAgents());
		final ApiConstants.APP_AWARE_AGENT_MODE appAwareAgentMode = DtoHelperService.convertTo(ApiConstants.APP_AWARE_AGENT_MODE.class, jo.getApplicationAwareAgentMode());

		final ApiConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = DtoHelperService.convertTo(ApiConstants.NETWORK_ACCELERATION_MODE.class,
				jo.getNetworkAccelerationMode());
		final ApiConstants.ENCRYPTION_MODE encryptionMode = DtoHelperService.convertTo(ApiConstants.ENCRYPTION_MODE.class, jo.getEncryptionMode());
		final ApiConstants.THIN_DISK_MODE thinDiskMode = DtoHelperService.convertTo(ApiConstants.THIN_DISK_MODE.class, jo.getThinDiskMode());
		final ApiConstants.EBS_VOLUME_MODE ebsVolumeMode = DtoHelperService.convertTo(ApiConstants.EBS_VOLUME_MODE.class, jo.getEbsVolumeMode());
		final ApiConstants.TEMPORARY_VOLUME_TYPE temporaryVolumeType = DtoHelperService.convertTo(ApiConstants.TEMPORARY_VOLUME_TYPE.class, jo.getTemporaryVolumeType());
		final ApiConstants.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode = DtoHelperService.convertTo(ApiConstants.DIFFERENTIAL_TRACKING_MODE.class,
				jo.getDifferentialTrackingMode());
		final ApiConstants.DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode = DtoHelperService.convertTo(ApiConstants.DIFFERENTIAL_TRACKING_FALLBACK_MODE.class,
				jo.getDifferentialTrackingFallbackMode());
		final ApiConstants.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior = DtoHelperService
				.convertTo(ApiConstants.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.class, jo.getDifferentialTrackingFallbackBehavior());

		// Pre and post script settings use the same enum types and are converted separately for
		// each phase.
		final ApiConstants.SCRIPT_EXECUTION_MODE preScriptExecutionMode = DtoHelperService.convertTo(ApiConstants.SCRIPT_EXECUTION_MODE.class, jo.getPreScriptExecutionMode());
		final ApiConstants.SCRIPT_EXECUTION_MODE postScriptExecutionMode = DtoHelperService.convertTo(ApiConstants.SCRIPT_EXECUTION_MODE.class,
				jo.getPostScriptExecutionMode());

		final ApiConstants.SCRIPT_BEHAVIOR preScriptBehavior = DtoHelperService.convertTo(ApiConstants.SCRIPT_BEHAVIOR.class, jo.getPreScriptBehavior());
		final ApiConstants.SCRIPT_BEHAVIOR postScriptBehavior = DtoHelperService.convertTo(ApiConstants.SCRIPT_BEHAVIOR.class, jo.getPostScriptBehavior());

		final ApiConstants.SCRIPT_ERROR_MODE preScriptErrorMode = DtoHelperService.convertTo(ApiConstants.SCRIPT_ERROR_MODE.class, jo.getPreScriptErrorMode());
		final ApiConstants.SCRIPT_ERROR_MODE postScriptErrorMode = DtoHelperService.convertTo(ApiConstants.SCRIPT_ERROR_MODE.class, jo.getPostScriptErrorMode());

		final ApiConstants.SCRIPT_TIMEOUT_TYPE preScriptTimeoutType = DtoHelperService.convertTo(ApiConstants.SCRIPT_TIMEOUT_TYPE.class, jo.getPreScriptTimeoutType());
		final ApiConstants.SCRIPT_TIMEOUT_TYPE postScriptTimeoutType = DtoHelperService.convertTo(ApiConstants.SCRIPT_TIMEOUT_TYPE.class, jo.getPostScriptTimeoutType());

		final ApiConstants.VM_VERIFICATION_TYPE vmVerificationType = DtoHelperService.convertTo(ApiConstants.VM_VERIFICATION_TYPE.class, jo.getVmVerificationType());

		// The full backup run settings type and the mode are converted here. The day, period and
		// failure fields are copied in the chain below.
		final ApiConstants.RUN_SETTINGS_TYPE fullBackupRunSettingsType = DtoHelperService.convertTo(ApiConstants.RUN_SETTINGS_TYPE.class, jo.getFullBackupRunSettingsType());
		final ApiConstants.FULL_BACKUP_MODE fullBackupMode= DtoHelperService.convertTo(ApiConstants.FULL_BACKUP_MODE.class, jo.getFullBackupMode());

		final ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = DtoHelperService.convertTo(ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.class,
				jo.getRecoveryTimeObjectiveType());

		final ApiConstants.REPLACEMENT_TRANSPORTER_MODE sourceReplacementTransporterMode = DtoHelperService.convertTo(ApiConstants.REPLACEMENT_TRANSPORTER_MODE.class,
				jo.getSourceReplacementTransporterMode());

		final ApiConstants.REPLACEMENT_TRANSPORTER_MODE targetReplacementTransporterMode = DtoHelperService.convertTo(ApiConstants.REPLACEMENT_TRANSPORTER_MODE.class,
				jo.getTargetReplacementTransporterMode());
		// Transporter hosts are turned into inventory vids. A null host gives a null vid instead
		// of a lookup, which applies to the source, target, replacement and proxy hosts alike.
		final String sourceReplacementTransporterVid = (jo.getSourceReplacementTransporterHost() != null)
				? InventoryTypeService.toVid(jo.getSourceReplacementTransporterHost())
				: null;
		final String targetReplacementTransporterVid = (jo.getTargetReplacementTransporterHost() != null)
				? InventoryTypeService.toVid(jo.getTargetReplacementTransporterHost())
				: null;

		final String sourceTransporterVid = (jo.getSourceTransporterHost() != null) ? InventoryTypeService.toVid(jo.getSourceTransporterHost())
				: null;
		final String targetTransporterVid = (jo.getTargetTransporterHost() != null) ? InventoryTypeService.toVid(jo.getTargetTransporterHost())
				: null;

		// Tape appending and the two skip options are plain enum conversions applied in the chain
		// below.
		final ApiConstants.TAPE_APPENDING tapeAppending = DtoHelperService.convertTo(ApiConstants.TAPE_APPENDING.class, jo.getTapeAppending());
		final ApiConstants.SKIP_SWAP_FILES_PARTITIONS skipSwapFilesPartitions = DtoHelperService.convertTo(ApiConstants.SKIP_SWAP_FILES_PARTITIONS.class,
				jo.getSkipSwapFilesPartitions());
		final ApiConstants.SKIP_UNUSED_BLOCKS skipUnusedBlocks = DtoHelperService.convertTo(ApiConstants.SKIP_UNUSED_BLOCKS.class, jo.getSkipUnusedBlocks());

		// Boolean options read through firstNonNull get a default when unset. Most default to
		// false, but powerSourceVmsOff defaults to true, and the recipient list defaults to an
		// empty string. For example, a null getPowerSourceVmsOff yields true, while a null
		// getGenerateMac yields false. The retention policy comes from DtoHelperService.create,
		// and the full-backup day of month is read with the argument false. A missing transporter
		// pool gives a null pool id.
		dto.setId(jo.getId()).setRetentionPolicy(DtoHelperService.create(jo)).setNetworkAccelerationMode(networkAccelerationMode)
				.setEncryptionMode(encryptionMode).setThinDiskMode(thinDiskMode).setEbsVolumeMode(ebsVolumeMode).setTemporaryVolumeType(temporaryVolumeType)
				.setDifferentialTrackingMode(differentialTrackingMode).setDifferentialTrackingFallbackMode(differentialTrackingFallbackMode)
				.setDifferentialTrackingFallbackBehavior(differentialTrackingFallbackBehavior).setPreScriptExecutionMode(preScriptExecutionMode)
				.setPostScriptExecutionMode(postScriptExecutionMode).setPreScriptExecutionPath(jo.getPreScriptExecutionPath())
				.setPostScriptExecutionPath(jo.getPostScriptExecutionPath()).setPreScriptBehavior(preScriptBehavior).setPostScriptBehavior(postScriptBehavior)
				.setPreScriptErrorMode(preScriptErrorMode).setPostScriptErrorMode(postScriptErrorMode).setPreScriptTimeoutType(preScriptTimeoutType)
				.setPostScriptTimeoutType(postScriptTimeoutType).setPreScriptTimeoutInSecs(jo.getPreScriptTimeoutInSecs())
				.setPostScriptTimeoutInSecs(jo.getPostScriptTimeoutInSecs())
				.setUseInstalledVmAgents(useInstalledVmAgents).setApplicationAwareMode(appAwareMode).setApplicationAwareAgentMode(appAwareAgentMode)
				.setTransporterType(transporterType).setTransporterMode(transporterMode).setReplacementTransporterMode(replacementTransporterMode)
				.setSourceReplacementTransporterMode(sourceReplacementTransporterMode).setTargetReplacementTransporterMode(targetReplacementTransporterMode)
				.setSourceReplacementTransporterVid(sourceReplacementTransporterVid).setTargetReplacementTransporterVid(targetReplacementTransporterVid)
				.setSourceTransporterVid(sourceTransporterVid).setTargetTransporterVid(targetTransporterVid)
				.setPowerVmsOn(ObjectUtils.firstNonNull(jo.getPowerVmsOn(), false)).setGenerateMac(ObjectUtils.firstNonNull(jo.getGenerateMac(), false))
				.setRecoveryType(recoveryType).setPowerSourceVmsOff(ObjectUtils.firstNonNull(jo.getPowerSourceVmsOff(), true)).setSendReports(ObjectUtils.firstNonNull(jo.getSendReports(), false))
				.setRecipientList(ObjectUtils.firstNonNull(jo.getRecipientList(), "")).setExchangeLogTruncationMode(exchangeLogTruncationMode)
				.setSqlLogTruncationMode(sqlLogTruncationMode).setFileIndexing(jo.getFileIndexing()).setVmVerificationType(vmVerificationType)
				.setVmVerificationTargetVid(jo.getVmVerificationTargetVid())
				.setVmVerificationStorageVid(jo.getVmVerificationStorageVid()).setVmVerificationStoragePath(jo.getVmVerificationStoragePath())
				.setVmVerificationDelay(jo.getVmVerificationDelay()).setVmVerificationLimit(jo.getVmVerificationLimit()).setVmVerificationRto(jo.getVmVerificationRto())
				.setVmVerificationDiscard(jo.getVmVerificationDiscard()).setSkipUnusedBlocks(skipUnusedBlocks)
				.setSkipSwapFilesPartitions(skipSwapFilesPartitions).setProfilingEnabled(jo.isProfilingEnabled())
				.setFullBackupRunSettingsType(fullBackupRunSettingsType)
				.setFullBackupDayOfWeek(jo.getFullBackupDayOfWeek())
				.setFullBackupDayOfMonth(jo.getFullBackupDayOfMonth(false))
				.setFullBackupEveryJobRuns(jo.getFullBackupEveryJobRuns())
				.setFullBackupMode(fullBackupMode)
				.setRunFullOnPreFullFailed(jo.getRunFullOnPreFullFailed())
				.setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
				.setRecoveryTimeObjective(jo.getRecoveryTimeObjective())
				.setEnabledLimitedTransporterLoad(ObjectUtils.firstNonNull(jo.getEnabledLimitedTransporterLoad(), false))
				.setLimitedTransporterLoad(jo.getLimitedTransporterLoad())
				.setTransporterPoolId(jo.getTransporterPool() != null ? jo.getTransporterPool().getId() : null)
				.setFoldersPerConcurrentTask(jo.getFoldersPerConcurrentTask())
				.setEnabledMultipleChannelsProcessing(ObjectUtils.firstNonNull(jo.getEnabledMultipleChannelsProcessing(), false))
				.setChannelsPerDisk(jo.getChannelsPerDisk())
				.setProxyTransporterVid(jo.getProxyTransporterHost() != null ? InventoryTypeService.toVid(jo.getProxyTransporterHost()) : null)
				.setTargetLocationType(targetLocationType).setTapeAppending(tapeAppending)
				.setArchivedLogBackupMode(DtoHelperService.convertTo(ApiConstants.ARCHIVED_LOG_BACKUP_MODE.class, jo.getArchivedLogBackupMode()))
				.setArchivedLogTruncationMode(DtoHelperService.convertTo(ApiConstants.ARCHIVED_LOG_TRUNCATION_MODE.class, jo.getArchivedLogTruncationMode()))
				.setBackupFromStorageSnapshotMode(DtoHelperService.convertTo(ApiConstants.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.class, jo.getBackupFromStorageSnapshotMode()))
				.setMapNewSourceItem(ObjectUtils.firstNonNull(jo.isMapNewSourceItem(), false))
				.setEnabledTargetStorageMinimumFreeSpaceCheck(ObjectUtils.firstNonNull(jo.getEnabledTargetStorageMinimumFreeSpaceCheck(), false))
				.setTargetStorageMinimumFreeSpace(jo.getTargetStorageMinimumFreeSpace())
				.setTargetStorageMinimumFreeSpaceType(DtoHelperService.convertTo(ApiConstants.FREE_SPACE_TYPE.class, jo.getTargetStorageMinimumFreeSpaceType()))
				.setBackupGroupMailboxesFiles(ObjectUtils.firstNonNull(jo.getBackupGroupMailboxesFiles(), false))
				.setBackupEmailMessages(ObjectUtils.firstNonNull(jo.getBackupEmailMessages(), false))
				.setBackupCalendarEvents(ObjectUtils.firstNonNull(jo.getBackupCalendarEvents(), false))
				.setBackupContacts(ObjectUtils.firstNonNull(jo.getBackupContacts(), false))
				.setBackupOneNotes(ObjectUtils.firstNonNull(jo.getBackupOneNotes(), false))
				.setBackupPublicFolders(ObjectUtils.firstNonNull(jo.getBackupPublicFolders(), false))
				.setBackupInPlaceArchive(ObjectUtils.firstNonNull(jo.getBackupInPlaceArchive(), false))
				.setBackupInPlaceHold(ObjectUtils.firstNonNull(jo.getBackupInPlaceHold(), false))
				.setBackupLitigationHold(ObjectUtils.firstNonNull(jo.getBackupLitigationHold(), false))
				.setJobPriority(jo != null ? jo.getJobPriority() : null)
				.setRemoveJournalDisks(ObjectUtils.firstNonNull(jo.getRemoveJournalDisks(), false))
				.setBackupEncryptionMode(DtoHelperService.convertTo(ApiConstants.BACKUP_ENCRYPTION.class, jo.getBackupEncryptionMode()))
				.setKmsKey(jo.getKmsKey())
				.setEncryptionPasswordId(jo.getEncryptionPasswordId());

		// Transporter mappings are copied only when present and non-empty; otherwise the DTO list
		// stays unset. Each goes through the TransporterMapping overload, which throws for
		// unsupported kinds, so one such mapping makes the whole options conversion fail.
		final List<TransporterMapping> mappingList = jo.getTransporterMapping();
		if ((mappingList != null) && !mappingList.isEmpty()) {
			dto.setTransporterMapping(new ArrayList<>(mappingList.size()));
			for (final TransporterMapping mapping : mappingList) {
				dto.getTransporterMapping().add(create(mapping));
			}
		}
		// Naming type is set unconditionally, after the transporter mappings.
		final ApiConstants.NAMING_TYPE namingType = DtoHelperService.convertTo(ApiConstants.NAMING_TYPE.class, jo.getNamingType());
		dto.setNamingType(namingType);

		// These vid lists are copied as arrays only when non-empty, so their getters must not
		// return null. Empty lists leave the DTO arrays unset.
		if (!jo.getExcludedVid().isEmpty()) {
			List<String> list = jo.getExcludedVid();
			dto.setExcludedVid(list.toArray(new String[list.size()]));
		}
		// The re-IP mode is set even when there are no re-IP rules, so a mode can appear with an
		// unset rule list.
		dto.setReIpMode(DtoHelperService.convertTo(ApiConstants.RE_IP_MODE.class, jo.getReIpMode()));
		if (!jo.getReIpRuleVidList().isEmpty()) {
			List<String> list = jo.getReIpRuleVidList();
			dto.setReIpRuleVidList(list.toArray(new String[list.size()]));
		}
		// The network mapping mode follows the same pattern as the re-IP mode: always converted,
		// while its vid list is copied only when non-empty.
		dto.setNetworkMappingMode(DtoHelperService.convertTo(ApiConstants.NETWORK_MAPPING_MODE.class, jo.getNetworkMappingMode()));
		if (!jo.getNetworkMappingVidList().isEmpty()) {
			List<String> list = jo.getNetworkMappingVidList();
			dto.setNetworkMappingVidList(list.toArray(new String[list.size()]));
		}

		// Scan settings are copied only when a scan server id is present. Without it the scan
		// type, malware detection and timeout stay unset even if they hold values.
		if (jo.getScanServerId() != null) {
			dto.setScanServerId(jo.getScanServerId()).setScanType(DtoHelperService.convertTo(ApiConstants.ANTIVIRUS_SCAN_TYPE.class, jo.getScanType()))
					.setScanMalwareDetection(DtoHelperService.convertTo(ApiConstants.SCAN_MALWARE_DETECTION.class, jo.getScanMalwareDetection()))
					.setScanTimeout(jo.getScanTimeout());
		}

		// The limit type is converted, while the enable flag and the value are copied as they are.
		final ApiConstants.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM limitDataStorageOnSourceHostPerVmType = DtoHelperService.convertTo(
				ApiConstants.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM.class, jo.getLimitDataStorageOnSourceHostPerVmType());

		dto.setEnableLimitDataStorageOnSourceHostPerVm(jo.getEnableLimitDataStorageOnSourceHostPerVm())
				.setLimitDataStorageOnSourceHostPerVmValue(jo.getLimitDataStorageOnSourceHostPerVmValue())
				.setLimitDataStorageOnSourceHostPerVmType(limitDataStorageOnSourceHostPerVmType);

		// Realtime replication retention is optional. When absent, every RPO and journal field of
		// the DTO stays unset; when present, each of its type fields is converted to its API enum.
		RealtimeReplicationJobRetention realtimeReplicationJobRetention = jo.getRealtimeReplicationJobRetention();
		if (realtimeReplicationJobRetention != null) {
			final ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveType = DtoHelperService.convertTo(ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE.class,
					realtimeReplicationJobRetention.getRecoveryPointObjectiveType());
			final ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveLimitType = DtoHelperService.convertTo(ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE.class,
					realtimeReplicationJobRetention.getRecoveryPointObjectiveLimitType());
			final ApiConstants.JOURNAL_LIMIT_TYPE journalLimitType = DtoHelperService.convertTo(ApiConstants.JOURNAL_LIMIT_TYPE.class, realtimeReplicationJobRetention.getJournalLimitType());
			final ApiConstants.JOURNAL_HISTORY_LIMIT_TYPE journalHistoryLimitType = DtoHelperService.convertTo(ApiConstants.JOURNAL_HISTORY_LIMIT_TYPE.class,
					realtimeReplicationJobRetention.getJournalHistoryLimitType());
			final ApiConstants.JOURNAL_SIZE_TYPE journalSizeAlertType = DtoHelperService.convertTo(ApiConstants.JOURNAL_SIZE_TYPE.class,
					realtimeReplicationJobRetention.getJournalSizeAlertType());
			final ApiConstants.JOURNAL_SIZE_TYPE journalSizeLimitType = DtoHelperService.convertTo(ApiConstants.JOURNAL_SIZE_TYPE.class,
					realtimeReplicationJobRetention.getJournalSizeLimitType());
			final ApiConstants.JOURNAL_MODE journalMode = DtoHelperService.convertTo(ApiConstants.JOURNAL_MODE.class, realtimeReplicationJobRetention.getJournalMode());
			// The recovery point objective and its limit share one enum type, and so do the
			// journal size alert and the journal size limit, but each is converted from its own
			// source field.
			dto.setRecoveryPointObjective(realtimeReplicationJobRetention.getRecoveryPointObjective())
					.setRecoveryPointObjectiveType(recoveryPointObjectiveType).setFailJobIfRpoExceeds(realtimeReplicationJobRetention.getFailJobIfRpoExceeds())
					.setRecoveryPointObjectiveLimit(realtimeReplicationJobRetention.getRecoveryPointObjectiveLimit())
					.setRecoveryPointObjectiveLimitType(recoveryPointObjectiveLimitType).setJournalLimitType(journalLimitType)
					.setJournalHistoryLimit(realtimeReplicationJobRetention.getJournalHistoryLimit()).setJournalHistoryLimitType(journalHistoryLimitType)
					.setAlertWhenJournalSizeReachedLimit(realtimeReplicationJobRetention.getAlertWhenJournalSizeReachedLimit())
					.setJournalSizeAlert(realtimeReplicationJobRetention.getJournalSizeAlert()).setJournalSizeAlertType(journalSizeAlertType)
					.setJournalSizeLimit(realtimeReplicationJobRetention.getJournalSizeLimit()).setJournalSizeLimitType(journalSizeLimitType)
					.setJournalMode(journalMode);
		}

		return dto;
	}

	/**
	 * Creates TransporterMappingDto based on given TransporterMapping data.
	 */
	public TransporterMappingDto create(final TransporterMapping mapping) {
		final TransporterMappingDto dto = new TransporterMappingDto();
		final TransporterMappingDto.KIND kind;
		// Only SOURCE and TARGET kinds are supported; any other kind throws
		// FeatureNotSupportedException. A null kind makes the enum switch throw
		// NullPointerException before any case is reached.
		switch (mapping.getKind()) {
		case SOURCE:
			kind = TransporterMappingDto.KIND.SOURCE;
			break;
		case TARGET:
			kind = TransporterMappingDto.KIND.TARGET;
			break;
		default:
			throw new FeatureNotSupportedException();
		}
		// Transporter and replacement transporter hosts become inventory vids, and a null host
		// gives a null vid.
		dto.setId(mapping.getId()).setKind(kind).setSourceVid(mapping.getSourceVid())
				.setTransporterVid(mapping.getTransporterHost() != null ? InventoryTypeService.toVid(mapping.getTransporterHost()) : null)
				.setReplacementTransporterMode(DtoHelperService.convertTo(ApiConstants.REPLACEMENT_TRANSPORTER_MODE.class, mapping.getReplacementTransporterMode()))
				.setReplacementTransporterVid(mapping.getReplacementTransporterHost() != null ? InventoryTypeService.toVid(mapping.getReplacementTransporterHost()) : null);

		return dto;
	}
	

	/**
	 * Returns the enabled schedules of the listed jobs, replacing each trigger schedule with the
	 * schedules of its triggering job, all converted to DTOs. The excluded job is marked as
	 * processed in advance, so its schedules are never collected and triggers pointing at it are
	 * not followed. Example: idList [5], job 5 triggered by job 7, excludeJobId 7, so only job 5's
	 * own non-trigger schedules are returned.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public List<ScheduleDto> getEffectiveSchedules(@N Long excludeJobId, Long[] idList) {
		List<JobScheduleProperties> scheduleList = new ArrayList<>();
		Set<Long> processedJobs = new HashSet<>();
		if (excludeJobId != null) {
			processedJobs.add(excludeJobId);
		}
		// Ids that resolve to no job are skipped. Repeated ids, and jobs already reached through a
		// trigger, are not collected twice because of the shared processed set.
		for (Long jobId : idList) {
			Job job = gr.get(Job.class, jobId);
			if (job != null) {
				collectSchedules(job, scheduleList, processedJobs);
			}
		}
		// Result order is the depth-first collection order: within a job, schedules in list order,
		// with the schedules of a triggering job inserted at the trigger's position.
		return scheduleList.stream().map(jobSchedule -> DtoHelperService.createFromJobSchedule(jobSchedule, true)).collect(Collectors.toList());
	}

	private void collectSchedules(Job job, List<JobScheduleProperties> schedules, Set<Long> processedJobs) {
		// The visited check at entry ends trigger cycles. For example, A triggered by B and B
		// triggered by A yields each job's schedules once and then stops.
		if (processedJobs.contains(job.getId())) {
			return;
		}
		// The job is marked before its schedules are walked, so recursion that leads back to it
		// returns immediately.
		processedJobs.add(job.getId());

		for (JobScheduleProperties jsp : job.getJobSchedules()) {
			// Disabled schedules are dropped entirely; a disabled trigger does not pull in its
			// parent's schedules.
			if (jsp.getEnabled()) {
				ScheduleConstants.ScheduleType type = jsp.getType();
				JobScheduleConstants.ScheduleRetentionType scheduleRtnType = jsp.getScheduleRetentionType();
				// A trigger schedule contributes its parent's schedules and is never added itself.
				// A trigger with no trigger item falls through to the type and retention check
				// below.
				if (jsp.isTrigger() && jsp.getTriggerItem() != null) {
					// triggered schedules inherit the schedules of the triggering job
					Job parentJob = InventoryUtils.get(gr, jsp.getTriggerItem());
					// A trigger item that resolves to no job adds nothing.
					if (parentJob != null) {
						collectSchedules(parentJob, schedules, processedJobs);
					}
				} else if ((type != null && type != ScheduleConstants.ScheduleType.NONE) ||
						   (scheduleRtnType != null && scheduleRtnType != JobScheduleConstants.ScheduleRetentionType.NONE)) {
					// A non-trigger schedule is kept when it has a real schedule type or a real
					// retention type. One with both null or NONE is dropped.
					schedules.add(jsp);
				}
			}
		}
	}
	
	private RealtimeRecoveryPointDto create(RealtimeRecoveryPoint realtimeRecoveryPoint) {
		// A missing recovery point maps to null, so job objects with no selection get a null field
		// rather than an empty DTO.
		if (realtimeRecoveryPoint == null) {
			return null;
		}
		RealtimeRecoveryPointDto dto = new RealtimeRecoveryPointDto();
		dto.setTime(realtimeRecoveryPoint.getTime()).setName(realtimeRecoveryPoint.getName())
		   .setJournalExtentId(realtimeRecoveryPoint.getJournalExtentId())
		   .setAppAware(realtimeRecoveryPoint.getAppAware())
		   .setSelectedTimeRange(realtimeRecoveryPoint.getSelectedTimeRange())
		   .setDurationConfig(realtimeRecoveryPoint.getDurationConfig())
		   .setDescription(realtimeRecoveryPoint.getDescription());
		return dto;
	}
}
