/*
 * Restores the email notification and report settings to fixed defaults, either for the current
 * context or for every enabled local tenant plus the master. The all-tenants path either runs
 * inline or is queued on TaskExecutorService under a system account. Each tenant is processed
 * through RunAsClosure.runAsSystem with its id, calling the same single-context reset. A failure
 * for one tenant is sent to the alerter and the loop moves on to the next tenant.
 */
package com.company.product.services.notification.message.report;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.call.ResetNotificationsReportsTenantsSettingRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class NotificationReportService {
	
	@Autowired @Qualifier("AlerterMain")
	private Alerter alerter;
	 
	@Autowired @Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired 
	private TaskExecutorService taskExecutorService;
	
    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    
    /**
     * In async mode, only an error while queuing reaches the outer catch, and the task's outcome
     * is reported through request.success or request.failure. In sync mode, per-tenant errors are
     * absorbed inside the loop.
     */
    public void resetNotificationReportsSettingsAllTenants(final ResetNotificationsReportsTenantsSettingRequest request) throws BrandingServiceException {
        try {
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("services.notification.task.reset"),
                        BasicAccountInfo.createSystem(),
                        factory -> {
                            try {
                            	doResetNotificationReportsSettingsAllTenants();
                                // Runs only after the loop finishes. Because tenant errors are
                                // caught inside the loop, failure fires mainly when fetching the
                                // tenant map throws.
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
            	doResetNotificationReportsSettingsAllTenants();
            }
        } catch (Throwable t) {
            throw new BrandingServiceException(t);
        }
    }

    private void doResetNotificationReportsSettingsAllTenants() {
        // The map keys are the tenant ids handed to runAsSystem; the TenantInfo values are not
        // used here.
        final Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
        for (String tid : tenants.keySet()) {
            try {
                // Calls the outer instance's reset through runAsSystem for this tenant id; the
                // closure's return value is always null and ignored.
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                    	NotificationReportService.this.resetNotificationReportsSettings();
                        return null;
                    }
                }.runAsSystem(tid);
            } catch (Throwable t) {
                // The catch is inside the loop, so with three tenants where the second fails, the
                // first and third are still reset and one error is logged.
                alerter.error(t);
            }
        }
    }

    
    public void resetNotificationReportsSettings() throws NotificationReportServiceException {
        try {
            // The arguments are key, value pairs. All send flags are set to false, except job
            // reports, whose value is cleared to null. Recipient lists and the report schedule are
            // cleared, and limiting is turned on at the stored text values 10 for frequency and 3
            // for notifications per hour.
            settingsService.setValues(
                    "system.email.send.errors",Boolean.FALSE.toString(),
                    "system.email.send.warnings",Boolean.FALSE.toString(),
                    "system.email.recipient.list",null,
                    "system.email.limit.notification",Boolean.TRUE.toString(),
                    "system.email.notification.frequency","10",
                    "system.email.notifications.per.hour","3",
                    "system.email.attach.pdf",Boolean.FALSE.toString(),
                    "system.email.attach.csv",Boolean.FALSE.toString(),
                    "system.email.send.job.reports",null,
                    "system.email.job.report.recipient.list",null,
                    "system.email.send.scheduled.failed.item.protection.reports",Boolean.FALSE.toString(),
                    "system.email.scheduled.failed.item.protection.report.recipient.list",null,
                    "system.email.send.scheduled.reports",Boolean.FALSE.toString(),
                    "system.email.scheduled.report.recipient.list",null,
                    "system.email.send.scheduled.protection.coverage.reports",Boolean.FALSE.toString(),
                    "system.email.scheduled.protection.coverage.report.recipient.list",null,
                    "system.email.scheduled.report.schedule", null
            );

        } catch (Throwable e) {
            // Any failure from SettingsService, runtime errors included, comes out as
            // NotificationReportServiceException.
            throw new NotificationReportServiceException(e);
        }
    }

   
    

}
