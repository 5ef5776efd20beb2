/*
 * Exposes self-backup management to remote clients: reading the configuration and state, checking
 * and applying settings, starting and stopping backups, starting restores, and marking
 * repositories whose self-backups are destroyed on removal. Each operation checks its input with
 * ValidationUtils, loads entities by id, delegates the work to SelfBackupService or a related
 * service, and wraps failures in SelfBackupManagementException. Encryption passwords arrive either
 * as an existing credential id or as a plain password, and toCredential turns both forms into a
 * Credential. The configuration report is built in steps: options and targets come from the
 * service, the state comes from getSelfBackupState, per-repository last backup dates come from
 * getDateLastSelfBackupRepository, and toDto then merges them into one holder. The class keeps no
 * state of its own beyond its injected services.
 */
package com.company.product.services.selfbackup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.api.services.selfbackup.SelfBackupManagement;
import com.company.product.api.services.selfbackup.SelfBackupManagementException;
import com.company.product.api.services.selfbackup.dto.ApplySelfBackupSettingsRequest;
import com.company.product.api.services.selfbackup.dto.CheckCorrectSavepointPasswordRequest;
import com.company.product.api.services.selfbackup.dto.CheckCorrectSavepointPasswordResponse;
import com.company.product.api.services.selfbackup.dto.CheckEncryptionSettingsRequest;
import com.company.product.api.services.selfbackup.dto.CheckEncryptionSettingsResponse;
import com.company.product.api.services.selfbackup.dto.EncryptionPasswordRequest;
import com.company.product.api.services.selfbackup.dto.SelectedBackupRepositoryDto;
import com.company.product.api.services.selfbackup.dto.SelfBackupInfoHolderDto;
import com.company.product.api.services.selfbackup.dto.SelfBackupStateDto;
import com.company.product.api.services.selfbackup.dto.SelfBackupTargetAttachmentDto;
import com.company.product.api.services.selfbackup.dto.StartBackupRequest;
import com.company.product.api.services.selfbackup.dto.StartRestoreRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.credential.core.call.CreateCredentialRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.ApplySettingsRequest;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StartRestoreSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.core.model.SelfBackupTarget;
import com.company.product.services.selfbackup.execution.SelfBackupExecutionService;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every remote method here sets isTenantAllowed = false except isMatchedPassword,
 * getSelfBackupTargetHasBackupObject and getDateLastSelfBackupRepository, which carry a bare
 * RemotingApiMethod annotation.
 */
@Service
@RemotingApiAction(SelfBackupManagement.class)
public class SelfBackupFacade implements SelfBackupManagement {
	
	@Autowired
	private SelfBackupService selfBackupService;
	@Autowired
	private BackupService backupService;
	@Autowired
	private LicensingService licensingService;
	@Autowired
	private JobService jobService;
	@Autowired
	private GenericResolver gr;

	@Autowired
	private SelfBackupExecutionService selfBackupExecutionService;
	@Autowired
	private FileIndexingService fileIndexingService;
	@Autowired
	private CredentialService credentialService;
	@Autowired
	private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

	/**
	 * Passed together with the daily schedule to jobService.hasScheduleConflicts, so changing it
	 * changes what checkScheduleConflictsWithJobs reports.
	 */
	private static final int MAX_ESTIMATION_WITHIN_MINUTES = 2;	
	
	/**
	 * Generates a Self-backup configuration report
	 *
	 * @return SelfBackupInfoHolderDto object
	 */

	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_VIEW_SELF_BACKUP")
	@Transactional(readOnly = true)
	public SelfBackupInfoHolderDto getSelfBackupInfo() throws SelfBackupManagementException {
		try {
			// Options may be null; toDto substitutes a default for every field it reads from them.
			SelfBackupOptions sbOptions = selfBackupService.getSelfBackupOptions();
			List<BackupRepository> sbTargets = selfBackupService.getSelfBackupTargets();
			// Calls this class's own method directly and embeds the resulting state in the report.
			SelfBackupStateDto dto = getSelfBackupState();

			// Repository ids of the current targets, used as keys for the last-backup-date lookup.
			List<Long> collect = sbTargets.stream().map(BackupRepository::getId).collect(Collectors.toList());

			// Dates are only queried when at least one target exists; with no targets an empty map
			// is used, so every repository DTO is left without a date.
			Map<Long, DateTime> dateLastSelfBackupBrs = CollectionUtils.isNotEmpty(collect) ? getDateLastSelfBackupRepository(collect.toArray(new Long[collect.size()])) : new HashMap<>();
			// Guarantees a non-null map, because toDtoBackupRepositories calls get on it for every
			// repository.
			return toDto(sbOptions, sbTargets, dto, ObjectUtils.firstNonNull(dateLastSelfBackupBrs, new HashMap<>()));
		} catch (Exception e) {
			// Every exception, checked or runtime, reaches the caller as a
			// SelfBackupManagementException.
			throw new SelfBackupManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public CheckEncryptionSettingsResponse checkEncryptionSettings(CheckEncryptionSettingsRequest request) throws SelfBackupManagementException {
		try {
			// The two request fields select one of three cases: a password without an id means a
			// new credential, neither field means encryption is being turned off, and an id means
			// an existing credential is chosen.
			boolean isNewCredential = request.getProtectionPassword() != null && request.getPasswordId() == null;
			boolean disableEncryption = request.getProtectionPassword() == null && request.getPasswordId() == null;
			SelfBackupOptions sbOptions = selfBackupService.getSelfBackupOptions();			
			// A stored options object without a password id means encryption is currently off.
			boolean isEncryptionDisabled = sbOptions.getEncryptionPasswordId() == null;

			if (isNewCredential) {
				CreateCredentialRequest credentialRequest = new CreateCredentialRequest();
				// The credential is stored as a password-encryption type with an empty username
				// and no key material.
				credentialRequest
					.setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION)
					.setUsername("")
					.setPassword(request.getProtectionPassword())
					.setPrivateKey(null)
					.setPrivateKeyFileName(null)
					.setKeyPassword(null)
					.setDescription(request.getPasswordDescription());
	
				credentialService.create(credentialRequest);
			}

			// A security warning is returned only when the request asks for no encryption and none
			// is configured now; this early return skips the encryption-change check.
			if (disableEncryption && isEncryptionDisabled) {
				return new CheckEncryptionSettingsResponse().setSecurityWarning(true);
			}

			boolean existingSelfBackup = selfBackupService.hasSelfBackups();
			// For example, stored id 5 with requested id 7 counts as changed, stored 5 with
			// requested 5 does not, and any newly supplied password always counts as changed.
			boolean encryptionChanged = isNewCredential || !Objects.equals(sbOptions.getEncryptionPasswordId(), request.getPasswordId());


            // The change warning is raised only when self-backups already exist that the new
            // setting could affect.
            return new CheckEncryptionSettingsResponse().setEncryptionChangedWarning(encryptionChanged && existingSelfBackup);
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public boolean checkScheduleConflictsWithJobs(ScheduleDto selfBackupScheduleDto) throws SelfBackupManagementException {
		try {
			// A schedule with on <= 0, or multitenant mode, reports true without consulting jobs,
			// since true means no conflict.
			if (selfBackupScheduleDto.getOn() <= 0 || VersionService.isMultitenantMode()) {
				return true;
			}
			
			// Only the start time, timezone and on value of the DTO feed the daily schedule; every
			// other argument is null.
			Schedule selfBackupSchedule = Schedule.createDaily(null, null, selfBackupScheduleDto.getStartTime(),
					null, selfBackupScheduleDto.getTimezone(), selfBackupScheduleDto.getOn(), null);
			// Negated, so a conflict found by the job service makes this method return false.
			return !jobService.hasScheduleConflicts(selfBackupSchedule, MAX_ESTIMATION_WITHIN_MINUTES);
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	/**
	 * Apply Self Backup settings
	 * 
	 * @param request 
	 * @throws SelfBackupManagementException
	 */
	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public void applySettings(ApplySelfBackupSettingsRequest request) throws SelfBackupManagementException {
		// These three checks run outside the try, so their failures are not wrapped by the catch
		// below.
		ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
		ValidationUtils.assertNotNull(request.getSchedule(), "common.error.empty.value", "schedule");
		// Retention must lie between the self-backup minimum and maximum constants.
		ValidationUtils.assertInRange(request.getRetention(), CommonConstants.MIN_SELF_BACKUP_RETENTION, CommonConstants.MAX_SELF_BACKUP_RETENTION, "common.error.valid.number.range", "retention");

		try {
			// The schedule is stored as a daily-schedule string; toDto turns it back into a DTO
			// with fromDailyScheduleString.
			String scheduleStr = ScheduleUtils.toDailyScheduleString(DtoHelperService.create(request.getSchedule()));

			// Looks up the credential by id, creates one from a plain password, or yields a blank
			// Credential when neither is given.
			Credential credential = toCredential(request);

			ApplySettingsRequest applyRequest = new ApplySettingsRequest().setAllRepositories(request.isAllRepositories())
					.setSchedule(scheduleStr)
					.setRepositoryIds(Arrays.stream(request.getRepositoryIds()).boxed().collect(Collectors.toList()))
					.setRetention(request.getRetention())
					.setIncludeFileIndexingData(request.isIncludeFileIndexingData())
					.setEncryptionPasswordId(credential.getId());
			selfBackupService.applySettings(applyRequest);
		} catch(Exception e) {
			throw new SelfBackupManagementException(e);
		}
		
	}

	/**
	 * Specifies if already created backups should be destroyed when repository is removed from the Self Backup
	 * 
	 * @param brId repository id
	 * @param isDestroy specifies if backups should be destroyed when repository is removed from the Self backup
	 * @throws SelfBackupManagementException
	 */
	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public void setDestroyBackupsOnRemove(long brId, boolean isDestroy) throws SelfBackupManagementException {

		// Rejects an invalid id before any lookup is made.
		ValidationUtils.assertValidId(brId, "common.error.valid.id", "brId");
		
		try {
			BackupRepository br = gr.get(BackupRepository.class, brId);
			// Finds the self-backup target rows that reference the repository; when there are
			// none, nothing changes and no error is raised.
			List<SelfBackupTarget> targets = gr.getMultipleByAttribute(SelfBackupTarget.class, null, "repository", br);
			if (!targets.isEmpty()) {
				// Only the first matching target is updated.
				SelfBackupTarget target = targets.get(0);
				selfBackupService.setDestroyBackupsOnRemove(target, isDestroy);
			}
		} catch(Exception e) {
			throw new SelfBackupManagementException(e);
		}
		
	}

	/**
	 * Specifies if already created backups should be destroyed when repository is removed from the Self Backup
	 *
	 *
	 * @param isDestroy specifies if backups should be destroyed when repository is removed from the Self backup
	 * @param brIds repository collection id of {@link BackupRepository}
	 * @throws SelfBackupManagementException
	 */
	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public void setDestroyBackupsOnRemoveBackupRepositories(boolean isDestroy, Long... brIds) throws SelfBackupManagementException {
		ValidationUtils.assertValidId(brIds, "common.error.valid.id", "brIds");

		try {
			// All repositories are loaded in one call, then each is mapped to its self-backup
			// targets.
			List<BackupRepository> brs = gr.get(BackupRepository.class, brIds);
			brs.stream()
					.map(br -> gr.getMultipleByAttribute(SelfBackupTarget.class, null, "repository", br))
					.filter(targets -> !targets.isEmpty())
					.forEach(targets -> {
						try {
							selfBackupService.setDestroyBackupsOnRemove(targets.get(0), isDestroy);
						} catch (SelfBackupServiceException e) {
							// The checked service exception cannot leave the lambda, so it is
							// wrapped in a RuntimeException and then wrapped again by the outer
							// catch. forEach stops at the first failure, and targets updated
							// before it keep their new flag.
							throw new RuntimeException(e);
						}
					});
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	/**
	 * Retrieves backup object id for the given backup repository. 
	 * 
	 * @param brId backup repository id
	 * @return backup object id, or -1 if does not exist
	 * @throws SelfBackupManagementException
	 */
	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public long getBackupObject(long brId) throws SelfBackupManagementException {
		ValidationUtils.assertValidId(brId, "common.error.valid.id", "brId");

		try {
			BackupRepository br = gr.get(BackupRepository.class, brId);
			List<BackupObject> boList = backupService.getSelfBackupObject(br);
			// Returns -1 when the repository has no self-backup object; when there are several,
			// the first in the service's order is used.
			return boList.isEmpty() ? -1 : boList.get(0).getId();
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}		
	}
	
	/**
	 * Issues Self backup execution.
	 * 
	 * @param request start backup request containing target repositories, encryption settings
	 * @throws SelfBackupManagementException 
	 */
	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, value = true)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public void startBackup(StartBackupRequest request) throws SelfBackupManagementException {
		ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
		// At least one repository id is required.
		ValidationUtils.assertNotEmpty(request.getRepositoryIds(), "common.error.empty.value", "repositoryIds");
		
		try {
			// When none of the ids resolve to a repository, no backup is started and no error is
			// raised.
			List<BackupRepository> brTargets = gr.get(BackupRepository.class, request.getRepositoryIds());
			if (!brTargets.isEmpty()) {
				// Supplying only a plain password creates a new credential before the backup
				// starts.
				Credential credential = toCredential(request);

				// The credential id is passed as is, so an id of null reaches the backup request
				// unchanged.
				StartBackupSystemRequest backupRequest = new StartBackupSystemRequest(brTargets, credential.getId() != null? credential.getId() : null);
				// The request is asynchronous and marked as user-initiated, so this call returns
				// before the backup finishes.
				backupRequest.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
				
				selfBackupService.startBackupSystem(backupRequest);
			}
		} catch(Exception e) {
			throw new SelfBackupManagementException(e);
		}		
	}
	
	/**
	 * Issues Self backup execution stop.
	 * 
	 * @throws SelfBackupManagementException 
	 */
	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.SELF_BACKUP_CAN_STOP, value = true)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public void stopSelfBackup() throws SelfBackupManagementException {
		try {
			StopBackupSystemRequest stopRequest = new StopBackupSystemRequest();
			// Asynchronous, so the call returns without waiting for the backup to stop.
			stopRequest.setAsync(true);
			
			selfBackupService.stopBackupSystem(stopRequest);
		} catch(Exception e) {
			throw new SelfBackupManagementException(e);
		}		
	}

	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, value = true)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public void startRestore(StartRestoreRequest request) throws SelfBackupManagementException {
		ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
		ValidationUtils.assertValidId(request.getSavepointId(), "common.error.valid.id", "savepointId");
		// The reset flag must be present because it is passed straight into the restore request.
		ValidationUtils.assertNotNull(request.isResetCustomState(), "common.error.empty.value", "resetCustomState");
		
		try {
			// The licence restore limit is checked before the savepoint is touched; the error
			// message includes the limit, and the catch below wraps this exception once more.
			if (licensingService.isRestoreLimitReached()) {
				Integer restoreLimit = licensingService.getRestoreLimit();
				throw new SelfBackupManagementException(Lang.get("selfbackup.restore.system.limit.reached", String.valueOf(restoreLimit)));
			}
			
			Savepoint sp = gr.get(Savepoint.class, request.getSavepointId());
			boolean isEncrypted = savepointEncryptionOptionsService.isEncrypted(sp);
			Credential cre = null;
			// A savepoint id that resolves to nothing is reported as an invalid savepointId.
			if (sp == null) {
				throw new IllegalArgumentException(LangPlatform.get("common.error.valid.id", new Object[]{"savepointId"}));
			}
			
			if (isEncrypted) {
				// An explicitly supplied password id takes precedence; otherwise the password id
				// recorded in the savepoint's encryption options is used.
				cre = request.getProtectionPasswordId() != null
						? credentialService.get(request.getProtectionPasswordId())
						: credentialService.get(savepointEncryptionOptionsService.get(sp).getPasswordId());

				// An encrypted savepoint whose credential cannot be found is reported as an
				// invalid passwordId.
				if (cre == null) {
					throw new IllegalArgumentException(LangPlatform.get("common.error.valid.id", new Object[]{"passwordId"}));
				}
			}

			// The password is passed only for encrypted savepoints; unencrypted ones get null.
			StartRestoreSystemRequest restoreRequest = new StartRestoreSystemRequest(sp, request.isResetCustomState(), isEncrypted ? cre.getPassword() : null);
			// Asynchronous: the restore runs after this call returns.
			restoreRequest.setAsync(true);
			
			selfBackupService.startRestoreSystem(restoreRequest);
			
		} catch(Exception e) {
			throw new SelfBackupManagementException(e);
		}		
	}

	/**
	 * Dismisses Self backup state.
	 * 
	 * @throws SelfBackupManagementException 
	 */
	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public void dismissState() throws SelfBackupManagementException {
		// Not wrapped in try, so any exception from the service reaches the caller unchanged.
		selfBackupService.dismissState();
	}

	@Override
	@RemotingApiMethod
	@Licensed(property = LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, value = true)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public CheckCorrectSavepointPasswordResponse isMatchedPassword(CheckCorrectSavepointPasswordRequest request) throws SelfBackupManagementException {
		// A password id is required because the credential is looked up from it.
		ValidationUtils.assertNotNull(request.getPasswordId(), "common.error.empty.value", "passwordId");

		try {
			List<SavepointDto> successSavepoints = new ArrayList<>();
			Long passwordId = request.getPasswordId();
			Credential credential = credentialService.get(passwordId);
			for (Long spId : request.getSavepointIds()) {
				Savepoint sp = gr.get(Savepoint.class, spId);
				StartRestoreSystemRequest restoreRequest = new StartRestoreSystemRequest(sp, false, credential.getPassword());
				if (selfBackupService.isMatchedPassword(restoreRequest)) {
					return new CheckCorrectSavepointPasswordResponse(1, 0, successSavepoints);
				}
			
					return new CheckCorrectSavepointPasswordResponse(0, 1, successSavepoints);
			}
			return new CheckCorrectSavepointPasswordResponse(1, 0, successSavepoints);
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	private SelfBackupInfoHolderDto toDto(SelfBackupOptions options, List<BackupRepository> targets, SelfBackupStateDto stateDto, Map<Long, DateTime> dateLastSelfBackupBrs) throws SelfBackupManagementException {
		try {
			// Each field read from options falls back to a default when options is null: an empty
			// schedule, false for both flags, the default retention, and a null password id.
			String scheduleStr = options == null ? "" : options.getSchedule();
			boolean isAllRepos = options != null && options.getAllRepositories();
			boolean includeFileIndexingData = options == null ? false : options.getIncludeFileIndexingData();
			// The indexing data size is fetched whether or not indexing data is included, so the
			// client can display it either way.
			long fileIndexingDataSize = fileIndexingService.getFileIndexingDataSize();
			// A credential is looked up only when the options store a password id.
			Credential credential = options != null && options.getEncryptionPasswordId() != null ? credentialService.get(options.getEncryptionPasswordId()) : null;
			String password = credential == null ? null : credential.getPassword();
			
			ScheduleDto scheduleDto = null;
			// A null or empty stored schedule falls back to the service's default schedule, so the
			// DTO always carries a schedule.
			if (scheduleStr != null && !scheduleStr.isEmpty()) {
				Schedule schedule = ScheduleUtils.fromDailyScheduleString(scheduleStr);
				scheduleDto = DtoHelperService.create(schedule);
			} else {
				scheduleDto = DtoHelperService.create(selfBackupService.getDefaultSchedule());
			}

			SelfBackupExecution recentExecution = selfBackupExecutionService.getRecentExecution();
			// Builds the report handed back to the caller of getSelfBackupInfo.
			return new SelfBackupInfoHolderDto()
					.setAllRepositories(isAllRepos)
					.setRetention(options == null ? CommonConstants.DEFAULT_SELF_BACKUP_RETENTION : options.getRetention())
					.setSchedule(scheduleDto)
					.setEncryptionPasswordId(options == null ? null : options.getEncryptionPasswordId())
					.setProtectionPassword(!StringUtils.isEmpty(password) ? "$FAKE_PASSWORD$" : null)
					.setRepositories(toDtoBackupRepositories(targets, dateLastSelfBackupBrs))
					.setState(stateDto)
					.setHasLastRun(recentExecution != null)
					.setLastRunStatus(recentExecution != null ? DtoHelperService.convertTo(ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS.class, recentExecution.getState()) : null)
					.setIncludeFileIndexingData(includeFileIndexingData)
					.setFileIndexingDataSize(fileIndexingDataSize);
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}
	

	private List<SelectedBackupRepositoryDto> toDtoBackupRepositories(List<BackupRepository> list, Map<Long, DateTime> dateLastSelfBackupBrs) {
		// Null and empty inputs both yield an immutable empty list.
		if (list == null || list.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<SelectedBackupRepositoryDto> dtoList = new ArrayList<>(list.size());
		for (BackupRepository br : list) {
			SelectedBackupRepositoryDto dto = new SelectedBackupRepositoryDto()
					.setId(br.getId())
					.setName(br.getName())			
					.setAttached(br.getStateInfo().getAttached()); 
			// A date is set only when the map holds a non-null value for this id; repositories
			// without one keep the DTO's default date.
			if (dateLastSelfBackupBrs.get(br.getId()) != null) {
				dto.setLastSelfBackupDate(dateLastSelfBackupBrs.get(br.getId()));
			}
			dtoList.add(dto);
		}
		return dtoList;
	}
	
	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_VIEW_SELF_BACKUP_STATE")
	public SelfBackupStateDto getSelfBackupState() {
		// The state snapshot supplies the three values mapped below.
		SelfBackupState state = selfBackupService.getStateCopy();
		
		// The service's mode and state enums are converted into the DTO's enums by
		// DtoHelperService.convertTo.
		return new SelfBackupStateDto()
				.setMode(DtoHelperService.convertTo(SelfBackupStateDto.MODE.class, state.getMode()))
				.setState(DtoHelperService.convertTo(SelfBackupStateDto.STATE.class, state.getState()))
				.setFailureReason(state.getFailureReason());
	}
	
	/**
	 * Checks whether restore limit is reached.
	 * 
	 * @throws SelfBackupManagementException 
	 */
	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public boolean isRestoreLimitReached() throws SelfBackupManagementException {
		try {
			// Delegates to the licensing service and wraps any failure in
			// SelfBackupManagementException.
			return licensingService.isRestoreLimitReached();
		} catch(Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	/**
	 * Checks whether backup repository is backup target.
	 * 
	 * @param brId repository id
	 * @return true if backup repository is backup target; otherwise false
	 * @throws SelfBackupManagementException
	 */
	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public boolean isBackupTarget(long brId) throws SelfBackupManagementException {
		
		ValidationUtils.assertValidId(brId, "common.error.valid.id", "brId");
		
		try {
			BackupRepository br = gr.get(BackupRepository.class, brId);
			// An id that resolves to no repository returns false instead of raising an error.
			if (br == null) {
				return false;
			}
					
			return selfBackupService.isBackupTarget(br);

		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
		
	}

	@Override
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	public List<Long> getSelfBackupTargetIds(Long... brIds) throws SelfBackupManagementException{
		ValidationUtils.assertValidId(brIds, "common.error.valid.id", "brId");
		List<Long> backupRepIds = new ArrayList<>();
		try {
			List<BackupRepository> brs = gr.get(BackupRepository.class, brIds);
			// Returns the empty list when none of the ids resolve to a repository.
			if(brs.isEmpty()) return backupRepIds;

			// Ids are collected in the order the repositories were loaded, keeping only those the
			// service reports as targets.
			for (BackupRepository br: brs) {
				if (selfBackupService.isBackupTarget(br)) {
					backupRepIds.add(br.getId());
				}
			}
			return backupRepIds;
		} catch (Exception e){
			throw new SelfBackupManagementException(e);
		}

	}

	@RemotingApiMethod
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	@Transactional(readOnly = true)
	public List<SelfBackupTargetAttachmentDto> getSelfBackupTargetHasBackupObject(Long... brIds) throws SelfBackupManagementException {

		ValidationUtils.assertValidId(brIds, "common.error.valid.id", "brIds");

		try {
			List<BackupRepository> brs = gr.get(BackupRepository.class, brIds);
			// Keeps only the repositories that hold a self-backup object and maps each to a DTO
			// carrying just its attached flag.
			List<SelfBackupTargetAttachmentDto> selfBackupTargetAttachmentDtos = brs.stream()
					.filter((br) -> backupService.hasSelfBackupObject(br))
					.map((br -> {
						try {
							return toDto(br);
						} catch (Exception e) {
							// A checked exception cannot leave the lambda, so it is wrapped here
							// and wrapped again by the outer catch.
							throw new RuntimeException(e);
						}
					}))
					.collect(Collectors.toList());
			return selfBackupTargetAttachmentDtos;
		} catch (Exception ex) {
			throw new SelfBackupManagementException(ex);
		}
	}

	@RemotingApiMethod
	@Secured("PERMISSION_MANAGE_SELF_BACKUP")
	@Transactional(readOnly = true)
	public Map<Long, DateTime> getDateLastSelfBackupRepository(Long... brIds) throws SelfBackupManagementException {
		ValidationUtils.assertValidId(brIds, "common.error.valid.id", "brIds");

		try {
			// Keyed by repository id; repositories without a self-backup object get no entry.
			Map<Long, DateTime> maps = new HashMap<>();
			List<BackupRepository> brs = gr.get(BackupRepository.class, brIds);
			// Sorts newest first by updated time, so element 0 is the latest self-backup object.
			// Objects without an updated time go behind all that have one.
			Comparator<BackupObject> comparator = Comparator.comparing(BackupObject::getUpdated, Comparator.nullsLast(Comparator.reverseOrder()));

			// Federated repositories and their members are skipped, so they never get a date. For
			// example, ids 3 and 4 where only 3 holds self-backup objects give {3: newest updated
			// time of 3}.
			brs.stream().filter(br -> !br.isFederatedRepositoryMember() && !br.isFederatedRepository()).forEach((br -> {
				List<BackupObject> selfBackupObjects = backupService.getSelfBackupObject(br);
				if (CollectionUtils.isNotEmpty(selfBackupObjects)) {
					// Sorts the list returned by the service in place.
					selfBackupObjects.sort(comparator);
					// The map value may still be null if no object has an updated time.
					maps.put(br.getId(), selfBackupObjects.get(0).getUpdated());
				}
			}));

			return maps;
		} catch (Throwable t) {
			// Catches Throwable, so errors as well as exceptions are wrapped.
			throw new SelfBackupManagementException(t);
		}
	}

	private SelfBackupTargetAttachmentDto toDto(BackupRepository br) {
		SelfBackupTargetAttachmentDto dto = new SelfBackupTargetAttachmentDto();
		// Only the attached flag is set; the DTO carries no other field.
		dto.setAttached(br.getStateInfo().getAttached());
		return dto;
	}

	private Credential toCredential(EncryptionPasswordRequest request) throws SelfBackupManagementException {
		// Returned as is when the request gives neither a password id nor a password.
		Credential credential = new Credential();
		try {
			// A password id takes precedence over a plain password when both are present.
			if (request.getPasswordId() != null) {
				credential = credentialService.get(request.getPasswordId());
			} else if (request.getProtectionPassword() != null) {
				CreateCredentialRequest createCredentialRequest = new CreateCredentialRequest();
				createCredentialRequest
					.setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION)
					.setUsername("")
					.setPassword(request.getProtectionPassword())
					.setDescription(request.getPasswordDescription())
					.setTenantUuid(MultitenancyInfoService.getTenantIdentifier());

				credential = credentialService.create(createCredentialRequest);
			}
			return credential;
		} catch (Exception ex) {
			throw new SelfBackupManagementException(ex);
		}
	}
}
