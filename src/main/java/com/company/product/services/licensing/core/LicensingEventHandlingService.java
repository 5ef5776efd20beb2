/*
 * Keeps licensing state in step with tenant lifecycle calls and application events by handing each
 * case to LicensingService. On tenant enable, a non-master tenant gets a license built from its
 * allocation, then every tenant's state is reloaded and a license event is raised. The master
 * tenant also gets a repeating 30-second compliance task, and at startup this instance is passed
 * to the alerter's addListenersForInstance. Events then map to checks: job events check one job,
 * monitoring, alert-template and report events check monitoring, and discovery and limited-mode
 * events check everything. Bundle imports charge the time elapsed since the bundle was created,
 * and restores raise a restore counter.
 */
package com.company.product.services.licensing.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.events.JobCreatedEvent;
import com.company.product.services.job.management.core.events.JobModifiedEvent;
import com.company.product.services.job.management.core.events.JobRemovedEvent;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.operations.RunPeriodicLicensingCheckOperation;
import com.company.product.services.licensing.events.LicenseLoadedEvent;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.monitoring.alert.core.events.AlertTemplateDeletedEvent;
import com.company.product.services.monitoring.alert.core.events.AlertTemplateSavedEvent;
import com.company.product.services.monitoring.metric.core.events.MonitoringModifiedEvent;
import com.company.product.services.monitoring.report.core.events.MonitoringReportDeletedEvent;
import com.company.product.services.monitoring.report.core.events.MonitoringReportSavedEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.selfbackup.core.event.RestoreSystemFinishedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LicensingEventHandlingService implements TenantLifecycleAware {

	@Autowired
	private LicensingService licensingService;
	@Autowired
	private RunPeriodicLicensingCheckOperation runPeriodicLicensingCheckOperation;
	@Autowired
	@Qualifier("AlerterLicensing")
	private Alerter alerter;
	@Autowired
	private TaskExecutorService taskExecutorService;

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		// Runs for every tenant, master included. Because it throws on failure, a failed install
		// or reload also skips the task scheduling and alerter registration below.
		handleTenantEnable(request);
			
		if (request.isMasterTenant()) { 
			/* queue periodic task */
			String taskName = Lang.get("services.licensing.task.periodic");
			// The schedule gets a fresh random UUID on each call. queueUnique is keyed by the
			// localized task name, and the closure ignores its factory argument and only runs the
			// periodic check operation.
			Schedule schedule = 
					Schedule.createPeriodical(UUID.randomUUID(), taskName, ScheduleConstants.EveryType.SECOND, 30, null)
					.beSilent();			
			taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule, 
					(TaskClosure)  factory -> runPeriodicLicensingCheckOperation.run());
		}
		
		// Limited to startup, so a later re-enable of the master tenant does not pass this
		// instance to addListenersForInstance a second time.
		if(request.isMasterTenant() && request.isStartup()){
			alerter.addListenersForInstance(this);
		}
	}
	
	@Override
	public void tenantAfterEnable(TenantLifecycleRequest request) {
		// Runs the full compliance check under the system identity of the tenant being enabled.
		// tenantAfterEnable declares no checked exceptions, so the NoException variant of the
		// closure runner is the one called here.
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				licensingService.runCheckAllLicenseCompliance();
				return null;
			}
		}.runAsSystemNoException(request.getTid());
	}
	
	@Override
	public void tenantDisable(TenantLifecycleRequest request) throws Exception {
		// Uses runAsSystem rather than the NoException variant, matching this method's throws
		// Exception declaration. The closure's null return value is not used.
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				licensingService.handleTenantDisable();
				return null;
			}
		}.runAsSystem(request.getTid());
	}

	@EventListener
	private void handleDiscoveryFinish(DiscoveryItemUpdatedEvent dfe) {
		alerter.l7info("services.licensing.queueing.discovery.finish");
		licensingService.runCheckAllLicenseCompliance();
	}
	
	@EventListener
	private void onLimitedModeEnter(LimitedModeEnter event) {
		// Only the master tenant reacts, and only when multitenancy mode is off. Other tenants,
		// and a master in multitenant mode, ignore the event.
		if (MultitenancyInfoService.isMasterTenant() && !MultitenancyInfoService.isMultitenancyModeEnabled()) {
			alerter.l7info("services.licensing.queueing.limited.mode.enter");	
			licensingService.runCheckAllLicenseCompliance();
		}
	}
			
	@EventListener
	private void onBundleImportFinish(BundleImportFinishedEvent event) {
		if (MultitenancyInfoService.isMasterTenant()) {
			DateTime created = event.getBundleCreateTime(); 
			// Elapsed time is the current time minus the bundle's creation time. For a bundle
			// created 2 hours ago, durationMs is 7,200,000, and accountElapsedTime receives
			// 7,200,000,000,000 (milliseconds times one million, which is nanoseconds). A creation
			// time equal to now or in the future gives durationMs of zero or less, so nothing is
			// charged.
			long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - created.getMillis();
			if (durationMs > 0) {
				licensingService.accountElapsedTime(durationMs * 1000000);
				/* If the bundle is more than one day old, re-check jobs and monitoring as well */
				if (durationMs > DateTimeConstants.MILLIS_PER_DAY) {		
					licensingService.runCheckAllJobsForAllEnabledTenants();
					licensingService.runCheckMonitoringForAllEnabledTenants();
				}
			}
		}
	}
		
	/**
	 * The creation, modification and removal handlers are identical. Each logs the job name under
	 * the same message key and checks only the job whose id the event carries.
	 */
	@EventListener
	private void handleJobModification(JobModifiedEvent event) {
		alerter.l7info("services.licensing.queueing.job", event.getJobName());
		licensingService.checkJobLicenseCompliance(event.getJobInfo().getJobId());
	}
	
	@EventListener		
	private void handleJobCreation(JobCreatedEvent event) {
		alerter.l7info("services.licensing.queueing.job", event.getJobName());
		licensingService.checkJobLicenseCompliance(event.getJobInfo().getJobId());
	}
	
	@EventListener
	private void handleJobRemoval(JobRemovedEvent event) {
		alerter.l7info("services.licensing.queueing.job", event.getJobName());
		licensingService.checkJobLicenseCompliance(event.getJobInfo().getJobId());
	}

	@EventListener
	private void handleSystemRestoreFinished(RestoreSystemFinishedEvent event) {
		alerter.l7info("services.licensing.restore.system.completed");
		// A failure to raise the counter is reported through the alerter and not rethrown, so the
		// event dispatch continues.
		try {
			licensingService.increaseRestoreCounter();
		} catch (LicensingServiceException e) {
			alerter.error(e);
		}
	}	

	/**
	 * Exactly one license event fires per successful call. licenseInstalled becomes true only for
	 * a non-master tenant, and if installTenantLicense throws, the method exits before any event
	 * is sent. The master tenant therefore always gets LicenseLoadedEvent, and other tenants
	 * always get NewLicenseInstalledEvent.
	 */
	private void handleTenantEnable(TenantLifecycleRequest request) throws Exception {
		boolean licenseInstalled = false;
		final String tid = request.getTid();
		if (!MultitenancyInfoService.isMasterTenant(tid)) {
			LicenseAllocationInfo lai = request.getLicenseAllocationInfo();
			// The eleven allocation values are passed by position, so their order must match the
			// AllocationInfo constructor's parameter order.
			AllocationInfo allocationInfo = new AllocationInfo(
					lai.getAllocated(), 
					lai.getAllocatedProtectedVms(),  
					lai.getAllocatedEc2Instances(), 
					lai.getAllocatedPhysicalServers(), 
					lai.getAllocatedPhysicalWorkstations(),
					lai.getAllocatedOffice365Users(), 
					lai.getAllocatedOracleDatabases(),
					lai.getAllocatedTotalNasSize(), 
					lai.getAllocatedForRtr(), 
					lai.getAllocatedProtectedVmsForRtr(),
					lai.getAllocatedForMonitoring());			
			licensingService.installTenantLicense(tid, allocationInfo);
			licenseInstalled = true;
		}
		
		// The reload runs for master and non-master tenants alike, and it runs after any install,
		// so getProductLicense below reads the refreshed state.
		licensingService.reloadTenantState(tid, false);
		
		if (licenseInstalled) {
			alerter.eventInfo(EventConstants.SOURCE.LICENSING,
					new NewLicenseInstalledEvent(tid, licensingService.getProductLicense(tid)));
		}
		if (MultitenancyInfoService.isMasterTenant(tid)) {
			alerter.eventInfo(EventConstants.SOURCE.LICENSING,
					new LicenseLoadedEvent(tid, licensingService.getProductLicense(tid)));
		}
	}

	/**
	 * This and the four handlers after it all run the same monitoring check with argument true.
	 * Each reports a LicensingServiceException through the alerter instead of propagating it.
	 */
	@EventListener
	private void handleMonitoringModification(MonitoringModifiedEvent mme) {
		try {
			licensingService.checkMonitoringLicenseCompliance(true);
		} catch (LicensingServiceException e) {
			alerter.error(e);
		}
	}

	@EventListener
	private void handleAlertTemplateModification(AlertTemplateSavedEvent mme) {
		try {
			licensingService.checkMonitoringLicenseCompliance(true);
		} catch (LicensingServiceException e) {
			alerter.error(e);
		}
	}

	@EventListener
	private void handleAlertTemplateRemoval(AlertTemplateDeletedEvent mme) {
		try {
			licensingService.checkMonitoringLicenseCompliance(true);
		} catch (LicensingServiceException e) {
			alerter.error(e);
		}
	}

	@EventListener
	private void handleMonitoringReportModification(MonitoringReportSavedEvent mme) {
		try {
			licensingService.checkMonitoringLicenseCompliance(true);
		} catch (LicensingServiceException e) {
			alerter.error(e);
		}
	}

	@EventListener
	private void handleMonitoringReportRemoval(MonitoringReportDeletedEvent mme) {
		try {
			licensingService.checkMonitoringLicenseCompliance(true);
		} catch (LicensingServiceException e) {
			alerter.error(e);
		}
	}
}
