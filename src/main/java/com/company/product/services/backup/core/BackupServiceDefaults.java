/*
 * Creates a default backup repository once, in the background, for the master tenant. Enabling
 * that tenant queues a periodic task that calls checkDefaults every waitDelay seconds and removes
 * its own schedule once the call returns true. checkDefaults reads the default-repository settings
 * and stops early when a skip condition applies. Otherwise it waits for a usable local transporter
 * and raises a warning event after waitAlarmTrigger seconds of counted waiting. It then builds a
 * create request and passes it to doCreateOrImport, which creates and attaches the repository or
 * falls back to opening what already exists at the path. Success is recorded in the
 * "system.repo.autocreated" setting, and the waited counter is instance state carried across task
 * runs.
 */
package com.company.product.services.backup.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.event.OnboardBackupRepositoryCreateFailedEvent;
import com.company.product.services.backup.core.event.OnboardBackupRepositoryCreatedEvent;
import com.company.product.services.backup.core.event.OnboardBackupRepositoryNotCreatedYetEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BackupServiceDefaults implements TenantLifecycleAware {

	@Autowired
	@Qualifier("AlerterBackup")
	private Alerter alerter;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private UserdataSettingsService userdataSettingsService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    
	@Autowired
	private BackupRepositoryService repositoryService;

	@Autowired
	private TransporterService transporterService;

	@Autowired
	private BackupService backupService;
	
	@Autowired
	private ConfigurationInfoService configurationInfoService;	

	/**
	 * Period of the background check task, in seconds; each counted check also adds this amount to
	 * waited.
	 */
	private final int waitDelay = 30; // seconds

	/**
	 * Counted wait at which the not-created-yet warning is raised; in 30-second steps it is
	 * reached on the eighth counted check (8 × 30 = 240).
	 */
	private final int waitAlarmTrigger = 240; // seconds

	/**
	 * Never reset, and compared with equality against waitAlarmTrigger, so the warning event fires
	 * at most once for the life of this bean.
	 */
	private int waited = 0;

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		// Tenants other than the master tenant get no default repository.
		if (request.isMasterTenant()) {
			// On an AWS EC2 install nothing is queued at all, so this setup never runs there.
			if(configurationInfoService.isAwsEc2Install()) {
				alerter.l7info("services.backup.repo.default.skipping2");
				return;
			}
			String name = Lang.get("services.backup.repo.task.defaults.check");
			// Random schedule id, captured by the closure so the task can remove its own schedule.
			String scheduleUuid = UUID.randomUUID().toString();

			// try to create default repo on background
			taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
					Schedule.createPeriodical(scheduleUuid, name, ScheduleConstants.EveryType.SECOND, waitDelay, null).beSilent(),
					(TaskClosure) c -> {
						// True means there is nothing left to do (created, already created, or
						// skipped on purpose); false, including after any exception, keeps the
						// task repeating.
						if (checkDefaults()) {
							taskExecutorService.removeTask(scheduleUuid);
						}
					});
		}

	}

	/**
	 * Returns true when the task should stop and false when it should try again on the next tick;
	 * every Throwable is logged and turned into false.
	 */
	private boolean checkDefaults() {
		try {
			// Written only after a successful creation, so once it is set every later check exits
			// at once.
			boolean isAlreadyCreated = settingsService.getBooleanValue("system.repo.autocreated", false);
			if (isAlreadyCreated) {
				alerter.l7info("services.backup.repo.defaults.skip.already");
				return true;
			}

			// The values come back in the order of these keys, and the index reads below rely on
			// that order.
			final List<String> defaultValues = settingsService.getValues(
				"system.repository.default.create",
				"system.repository.default.datastorage.type",
				"system.repository.default.path",
				"system.repository.default.use.deduplication",
				"system.repository.default.use.encryption",
				"system.repository.default.compression.level",
				"system.repository.default.type",
				"system.repository.default.username",
				"system.repository.default.password",
				"system.repository.default.advanced.mount.options");

			// A missing flag means off; Boolean.parseBoolean gives false for any text other than
			// "true", ignoring case.
			boolean autoCreate = defaultValues.get(0) != null && Boolean.parseBoolean(defaultValues.get(0));
			// A missing value falls back to a default, but a present one goes through
			// Enum.valueOf, which throws on an unknown name; the catch below then makes the check
			// return false and retry.
			BackupRepository.DATA_STORAGE_TYPE dataStorageType = defaultValues.get(1) == null ? BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS : BackupRepository.DATA_STORAGE_TYPE.valueOf(defaultValues.get(1));
			String path = defaultValues.get(2);
			// Unlike autoCreate, deduplication and encryption default to on when the setting is
			// absent.
			Boolean useDeduplication = defaultValues.get(3) == null || Boolean.parseBoolean(defaultValues.get(3));
			Boolean useEncryption = defaultValues.get(4) == null || Boolean.parseBoolean(defaultValues.get(4));
			Storage.COMPRESSION compression = defaultValues.get(5) == null ? Storage.COMPRESSION.FAST : Storage.COMPRESSION.valueOf(defaultValues.get(5));
			BackupRepository.TYPE type = defaultValues.get(6) == null ? BackupRepository.TYPE.LOCAL : BackupRepository.TYPE.valueOf(defaultValues.get(6));
			String username = defaultValues.get(7);
			String password = defaultValues.get(8);
			String advancedMountOptions = defaultValues.get(9);
			
			// Each skip below returns true, which ends the periodic task rather than retrying it.
			if (!autoCreate) {
				alerter.l7info("services.backup.repo.defaults.skip.no.flag");
				return true;
			}
			
			if (path == null || path.isEmpty()) {
				alerter.l7warn("services.backup.repo.defaults.skip.bad.path");
				return true;
			}
			
			// A repository of type AMAZON_EBS is never auto-created.
			if (type == BackupRepository.TYPE.AMAZON_EBS) {
				alerter.l7warn("services.backup.repo.defaults.skip.bad.type", type);
				return true;
			}

			// Counted only on checks that get past the configuration tests, so the alarm measures
			// time spent waiting for the transporter.
			waited += waitDelay;

			// find local transporter
			TransporterHost transporterHost = transporterService.getLocalTransporter();			
			// If the local transporter already has assigned repositories, nothing is created and
			// the task ends.
			if (transporterHost != null) {
				List<BackupRepository> repos = repositoryService.getAssignedRepositories(transporterHost);
				if (!repos.isEmpty()) {	
					alerter.l7info("services.backup.repo.defaults.skip.local.has.repos");
					return true;
				}
			}
			
			// if the local transporter is not usable, do not go further
			if (transporterHost == null || (transporterHost.getStateInfo().getChangeStatus().createIsPending()) || (!transporterHost.getState().isOk()) || transporterHost.isOutdated()) {
				// send an notification if timeout reached
				if (waited == waitAlarmTrigger) {
					// No transporter and a transporter that is pending, not OK or outdated get
					// different warning messages.
					String reason = transporterHost == null ? "services.backup.repo.defaults.skip.no.local.transporter" : "services.backup.repo.defaults.skip.local.transporter.inaccessible";
					alerter.eventWarning(EventConstants.SOURCE.BACKUP, new OnboardBackupRepositoryNotCreatedYetEvent(Lang.get(reason)));
				}
				// Keeps retrying for as long as the transporter stays unusable; only the single
				// alarm above is raised.
				return false;
			}
						
			// getAbsolutePath resolves a relative configured path against the process working
			// directory.
			File targetDir = new File(path);

			CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest().
				setDataStorageType(dataStorageType).
				setCompression(compression).
				setDeduplication(useDeduplication).
				setEncryption(useEncryption);
			// transporterHost is non-null here because the check above returns when it is null.
			request.setTransporterId(transporterHost.getId()).
				setName(Lang.get("services.backup.repo.defaults.name")).
				setDescription(Lang.get("services.backup.repo.defaults.description", BrandingResolver.getApplicationName())).
				setPreventModification(false).
				setType(type).
				setPath(targetDir.getAbsolutePath()).
				setAutoSize(false).
				setUsername(username).
				setPassword(password).
				setAdvancedMountOptions(advancedMountOptions).
				setEnforceExplicitFileSystemSync(false).
				setMaintenanceInfo(MaintenanceInfo.createDefault()).
				setRepositoryType(BackupRepository.REPOSITORY_TYPE.NORMAL);

			alerter.l7info("services.backup.repo.defaults.creating", targetDir.getAbsolutePath());
			if (doCreateOrImport(request)) {
				// Set only on success, so a failed attempt is retried on the next tick.
				settingsService.setValue("system.repo.autocreated", Boolean.TRUE.toString());
				return true;
			}
		} catch (Throwable t) {
			alerter.error(t);
		}

		return false;
	}

	/**
	 * Returns true if either a fresh create or an import of an existing repository ends up
	 * attached, and false after raising a create-failed event.
	 */
	private boolean doCreateOrImport(CreateBackupRepositoryRequest request) {
		// Stays null if create itself throws, in which case no import is attempted.
		BackupRepository br = null;
		try {
			// create
			br = backupService.create(request);
			AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
			attachRequest.setSilent(true);
			backupService.attach(attachRequest);

			alerter.eventInfo(EventConstants.SOURCE.BACKUP, new OnboardBackupRepositoryCreatedEvent(br));
			return true;
		} catch (Throwable t) {
			alerter.error(t);

			if (br != null) {
				// try to import
				try {
					// Drops the record of the repository just created before the same request is
					// opened as an existing repository.
					repositoryService.remove(br);
					br = backupService.open(request);
					AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
					attachRequest.setSilent(true);
					backupService.attach(attachRequest);

					alerter.eventInfo(EventConstants.SOURCE.BACKUP, new OnboardBackupRepositoryCreatedEvent(br));
					return true;
				} catch (Throwable t1) {
					alerter.error(t1);

					// br is the opened repository if open succeeded and the later attach failed;
					// otherwise it is still the one created earlier.
					RemoveBackupRepositoryRequest removeRequest = new RemoveBackupRepositoryRequest().setBackupRepository(br).setDestroy(true);
					try {
						backupService.remove(removeRequest);
					} catch (BackupServiceException e1) {
						alerter.error(e1);
					}
				}
			}

			// The event carries the description of the first failure, t, not any failure from the
			// import attempt.
			alerter.eventError(EventConstants.SOURCE.BACKUP, new OnboardBackupRepositoryCreateFailedEvent(Utils.getDescription(t)));
		}

		return false;
	}
	
}
