/*
 * Runs a daily check, for the master tenant only, of how many days remain on the current server
 * certificate and on any intermediate certificate, and turns the result into alarms on the
 * injected alerter. When ten or fewer days remain on the server certificate, it can ask the queue
 * install operation to generate a queued certificate. Once the server certificate has expired, it
 * asks that operation to restore queued certificates. Certificate data comes from
 * SslCertificateService, and the queue certificate type comes from a setting.
 */
package com.company.product.services.sslcertificate.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.operation.InstallQueueSslCertificateOperation;
import com.company.product.services.sslcertificate.core.operation.InstallSslCertificateOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SslCertificateEventHandlingService
    implements TenantLifecycleAware
{

    /**
     * Alerter qualified as "AlerterIct"; it must be injected before init runs, because init
     * registers this bean as a listener on it.
     */
    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter               alerter;
    @Autowired
    private TaskExecutorService     taskExecutorService;
    @Autowired
    private SslCertificateService   sslCertificateService;
    @Autowired
    private InstallSslCertificateOperation installSslCertificateOperation;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private InstallQueueSslCertificateOperation installQueueSslCertificateOperation;
    @PostConstruct
    private void init()
    {
        alerter.addListenersForInstance(this);
    }

    //-----------------------------------------------------------------------
    @Override
    public void tenantEnable(
            TenantLifecycleRequest request)
        throws Exception
    {
        // Only the master tenant schedules the check; enabling any other tenant does nothing here.
        if ( request.isMasterTenant() ) {
            // check if the certificates are expired and create a warning message
            final String nameCheckCertExpires = Lang.get( "sslcertificate.task.check.certificate.expires" );
            // Periodical schedule repeating every 1 day under a fresh random UUID, marked silent.
            final Schedule scheduleCheckCertExpires = Schedule.createPeriodical( UUID.randomUUID(), nameCheckCertExpires, ScheduleConstants.EveryType.DAY, 1, null).beSilent();
            // The check runs as the system account through queueUnique, under the localized task
            // name.
            taskExecutorService.queueUnique( nameCheckCertExpires, BasicAccountInfo.createSystem(), scheduleCheckCertExpires, ( TaskClosure ) ( factory ) -> {
                try {

                    GetSslCertificateResponse response = sslCertificateService.getCurrentSslCertificate();
                    DateTime notAfter = response.getNotAfter();
                    // One is added to the day difference, so a difference of 9 gives expireDays
                    // 10, and a difference of -1 gives 0, which counts as expired below.
                    long expireDays = DatetimeUtils.getDateDifferenceDays( DateTime.now().getMillis(),  response.getNotAfter().getMillis() ) + 1;
                    alerter.info( Lang.get( "sslcertificate.day.certificate.expires", expireDays ));
                    // When expireDays is exactly 10 and no queued certificate is reported, a
                    // queued certificate is created.
                    if (expireDays == 10 && !installQueueSslCertificateOperation.isQueueSslCertificateExist()) {
                        createQueueSslCertificate(expireDays);
                    }
                    // Any value of 10 or less, including negative values, qualifies here;
                    // existence is queried again, so the outcome depends on what the queue
                    // operation reports after the call above.
                    if (expireDays <= 10 && !installQueueSslCertificateOperation.isQueueSslCertificateExist()) {
                        createQueueSslCertificate(expireDays);
                    }
                    // Any earlier expired alarm is dismissed before a new one is raised, so only
                    // one stays active; queued certificates are then restored.
                    if (expireDays <= 0) {
                        alerter.dismissAlarmsWithName( SslCertificateExpiredAlarm.class );
                        alerter.alarmError( EventConstants.SOURCE.ICT, new SslCertificateExpiredAlarm( notAfter )  );
                        // restore queue certificates
                        installQueueSslCertificateOperation.restoreQueueSslCertificates();
                    } else if ( expireDays <= CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.get( 0 ) ) {
                        // Inside the warning window, an alarm is raised only on the exact day
                        // counts in the list. On days between those values nothing changes, so the
                        // last alarm stays.
                        if ( CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.contains( expireDays ) ) {
                            alerter.dismissAlarmsWithName( SslCertificateExpiresAlarm.class );
                            alerter.alarmError( EventConstants.SOURCE.ICT, new SslCertificateExpiresAlarm( notAfter ) );
                        }
                    } else {
                        // Beyond the window, both the expires and the expired alarms for the
                        // server certificate are cleared.
                        alerter.dismissAlarmsWithName( SslCertificateExpiresAlarm.class, SslCertificateExpiredAlarm.class );
                    }
                    // The intermediate follows the same rules but creates no queued certificate; a
                    // null response means there is no intermediate, and it is skipped.
                    response = sslCertificateService.getCurrentSslIntermediateCertificate();
                    if ( response != null ) {
                        notAfter = response.getNotAfter();
                        expireDays = DatetimeUtils.getDateDifferenceDays( DateTime.now().getMillis(), response.getNotAfter().getMillis() ) + 1;
                        if ( expireDays <= 0 ) {
                            alerter.dismissAlarmsWithName( SslIntermediateCertificateExpiredAlarm.class );
                            alerter.alarmError( EventConstants.SOURCE.ICT, new SslIntermediateCertificateExpiredAlarm( notAfter ) );
                        } else if ( expireDays <= CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.get( 0 ) ) {
                            if ( CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.contains( expireDays ) ) {
                                alerter.dismissAlarmsWithName( SslIntermediateCertificateExpiresAlarm.class );
                                alerter.alarmError( EventConstants.SOURCE.ICT, new SslIntermediateCertificateExpiresAlarm( notAfter ) );
                            }
                        } else {
                            alerter.dismissAlarmsWithName( SslIntermediateCertificateExpiresAlarm.class, SslIntermediateCertificateExpiredAlarm.class );
                        }
                    }
                } catch ( SslCertificateServiceException e ) {
                    // A failed certificate lookup is reported through the alerter instead of
                    // leaving the task closure; other exception types are not caught here.
                    alerter.error( e );
                }
            } );
        }
    }

    /**
     * Logs the day count, then reads the queue certificate type setting, which defaults to
     * SELF_SIGNED. Only SELF_SIGNED generates a certificate. A setting value that is not an enum
     * name makes valueOf throw IllegalArgumentException.
     */
    private void createQueueSslCertificate(long expireDays) {
        alerter.info( Lang.get( "sslcertificate.day.certificate.expires", expireDays));
        CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE queueSslCertType = CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE.valueOf(settingsService.getStringValue("system.product.queue.ssl.certificate.type",CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE.SELF_SIGNED.name()));
        if (queueSslCertType == CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE.SELF_SIGNED) {
            installQueueSslCertificateOperation.generateQueuedSslCertificate();
        }
    }

}
