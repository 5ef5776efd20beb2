/*
 * Drives product registration and the sending of CRM bundles, tracking progress in the setting
 * "system.product.register.status". That setting moves from null to REGISTER_ACCOUNT_COMPLETED,
 * then SEND_FIRST_CRM_COMPLETED, then SEND_SECOND_CRM_COMPLETED. register stores the default
 * credentials, and isReadyToSendCrmBundle decides from the status whether a send is due.
 * createAndSendCrmBundle queues a background task that builds, sends and records a bundle. Once
 * the second bundle is recorded, a 30-day periodic task keeps resending. The static lock and flag
 * are shared by every instance and coordinate these paths; two further methods vet a registration
 * email address.
 */
package com.company.product.services.registration.core;

import com.company.product.api.support.crmBundle.CrmBundleConstants;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.registration.core.call.CreateCrmBundleRequest;
import com.company.product.services.registration.core.call.CreateEncodedCrmBundleResponse;
import com.company.product.services.registration.core.call.SendCrmBundleRequest;
import com.company.product.services.registration.core.operations.CheckFakeEmailOperation;
import com.company.product.services.registration.core.operations.CreateCrmBundleOperation;
import com.company.product.services.registration.core.operations.SendCrmBundleOperation;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class RegistrationService
{
    @Autowired
    private AuthenticationService                  authenticationService;
    @Autowired
    private ConfigurationInfoService               configurationInfoService;
    @Autowired
    private TaskExecutorService                    taskExecutorService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService                        settingsService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter                                alerter;
    @Autowired
    private SendCrmBundleOperation                 sendCrmBundleOperation;
    @Autowired
    private CreateCrmBundleOperation               createCrmBundleOperation;
    @Autowired
    private CallHomeDialogService                  callHomeDialogService;
    @Autowired
    private CheckFakeEmailOperation                checkFakeEmailOperation;
    @Value("classpath:registration/public-domains.txt")
    private Resource                               publicDomains;
    @Autowired
    private LicensingService                   licensingService;
    
    /**
     * Static, so one lock covers every instance; it keeps the status check and its update, and the
     * SENDING_NOW test-and-set, from interleaving across threads.
     */
    private static final Object                    CRM_LOCK                = new Object();
    /**
     * Set under CRM_LOCK before a send task is queued and cleared in that task's finally block, so
     * only one task from createAndSendCrmBundle is pending or running at a time;
     * isReadyToSendCrmBundle also reports false while it is set.
     */
    private static final AtomicBoolean             SENDING_NOW             = new AtomicBoolean( false );
    private static final int                       EVERY_24_HOURS          = 24;
    private static final int                       EVERY_30_DAYS           = 30;
    /**
     * Fixed id, so scheduleSendCrmBundleEvery30days can find an already created schedule by it and
     * skip making a second one.
     */
    private static final String                    SCHEDULED_TASK_SEND_CRM_EVERY_30_DAYS_UUID = "DD754559458E48AE8F7FD90D22731476";
    
    /**
     * Values are stored by name in the status setting; the send checks compare against these
     * names, so renaming a constant orphans stored values.
     */
    private enum REGISTER_PRODUCT_STATUS
    {
        REGISTER_ACCOUNT_COMPLETED,
        SEND_FIRST_CRM_COMPLETED,
        SEND_SECOND_CRM_COMPLETED,
    }

    @RunAsMasterTenant
    public void register( String fullname, String login, String email, String password ) throws RegistrationServiceException
    {
        try
        {
            synchronized( CRM_LOCK )
            {
                // Any non-null status counts as registered, including the later send stages.
                if ( isRegisterAccountCompleted() )
                {
                    String reason = Lang.get( "services.registration.crm.bundle.already.registered" );
                    throw new RegistrationServiceException( reason );
                }
                // Credentials are written before the status, so if configureDefaultCredentials
                // throws, the status stays unset and register can be called again; the
                // already-registered exception is also caught below and wrapped, so callers see it
                // as the cause.
                authenticationService.configureDefaultCredentials( fullname, login, email, password );
                settingsService.setValue( "system.product.register.status", REGISTER_PRODUCT_STATUS.REGISTER_ACCOUNT_COMPLETED.toString() );
            }
        }
        catch( Exception e )
        {
            throw new RegistrationServiceException( e );
        }
    }

    /**
     * Builds a bundle for the browser to transfer: no lock, no SENDING_NOW change and no status
     * update here. The file bytes are encrypted and returned with the key the browser needs.
     */
    public CreateEncodedCrmBundleResponse createEncodedCrmBundle( User user, boolean isLast ) throws RegistrationServiceException
    {
        File cbFile = null;
        try
        {
            CreateCrmBundleRequest request = new CreateCrmBundleRequest()
                    .setUser( user )
                    .setTransferType( CrmBundleConstants.TRANSFER_TYPE.BROWSER )
                    .setOrderType( isLast ? CrmBundleConstants.ORDER_TYPE.LAST : CrmBundleConstants.ORDER_TYPE.INITIAL );
            cbFile = createCrmBundleOperation.run( request );
            byte[] cbFileContents = FileUtils.readFileToByteArray( cbFile );
            // now, crm bundle is ready, but it is not ready to transfer to web-client for sending
            EncryptDataChunkResponse encryptResponse = callHomeDialogService.encryptDataChunk( cbFileContents );
            return new CreateEncodedCrmBundleResponse()
                    .setBundleFileContents( encryptResponse.getEncryptedData() )
                    .setKey( encryptResponse.getEncryptionKey() );
        }
        catch( Exception e )
        {
            // deleteQuietly accepts null, which covers a failure inside
            // createCrmBundleOperation.run before cbFile is assigned.
            FileUtils.deleteQuietly( cbFile );
            throw new RegistrationServiceException( e );
        }
    }
    
    /**
     * Returns without error when a send is already pending or data collection is off; otherwise
     * the work happens later on the task executor, and this call only queues it.
     */
    public void createAndSendCrmBundle( User user, boolean isLast ) throws RegistrationServiceException
    {
        try
        {
            synchronized( CRM_LOCK )
            {
                if ( SENDING_NOW.get() )
                    return;
                // The flag is raised before isDisableDataCollection so that an exception there
                // reaches the outer catch, which lowers it again.
                SENDING_NOW.set( true );
                if ( isDisableDataCollection() )
                {
                    SENDING_NOW.set( false );
                    return;
                }
                String nameSendCrm = Lang.get( "services.registration.task.send.crm.bundle.now" );
                // The lock is released as soon as queue returns; the closure captures user and
                // isLast and runs on another thread.
                taskExecutorService.queue( nameSendCrm, BasicAccountInfo.createSystem(), factory -> {
                    File cbFile = null;
                    try
                    {
                        CreateCrmBundleRequest request = new CreateCrmBundleRequest()
                                .setUser( user )
                                .setTransferType( CrmBundleConstants.TRANSFER_TYPE.SERVER )
                                .setOrderType( isLast ? CrmBundleConstants.ORDER_TYPE.LAST : CrmBundleConstants.ORDER_TYPE.INITIAL );
                        cbFile = createCrmBundleOperation.run( request );
                        sendCrmBundleOperation.run( new SendCrmBundleRequest( cbFile ) );
                        // Status advances only after the send succeeded. With isLast true it
                        // becomes SEND_SECOND_CRM_COMPLETED, which is what lets the next call
                        // create the 30-day schedule; after an initial send that call returns at
                        // its first check.
                        markSendCrmBundleCompleted( isLast );
                        scheduleSendCrmBundleEvery30days();
                    }
                    catch( Exception e )
                    {
                        // Errors are logged, not rethrown; the status is left unchanged, so a
                        // later attempt can retry.
                        if ( Utils.isConnectionException( e ) )
                            alerter.l7error( "services.registration.cannot.send", Utils.getDescription( e ) );
                        else
                            alerter.error( e );
                    }
                    finally
                    {
                        SENDING_NOW.set( false );
                        FileUtils.deleteQuietly( cbFile );
                    }
                });
            }
        }
        catch( Exception e )
        {
            SENDING_NOW.set( false );
            throw new RegistrationServiceException( e );
        }
    }
    
    /**
     * A settings read failure is logged and reported as not registered.
     */
    public boolean isRegisterAccountCompleted()
    {
        try
        {
            return settingsService.getValue( "system.product.register.status" ) != null ;
        }
        catch( SettingServiceException e )
        {
            alerter.error( e );
            return false;
        }
    }
    
    private boolean isSendFirstCrmBundleCompleted()
    {
        try
        {
            String value = settingsService.getValue( "system.product.register.status" );
            // The first send counts as done once either send stage is recorded.
            return REGISTER_PRODUCT_STATUS.SEND_FIRST_CRM_COMPLETED.toString().equals( value ) ||
                   REGISTER_PRODUCT_STATUS.SEND_SECOND_CRM_COMPLETED.toString().equals( value ) ;
        }
        catch( SettingServiceException e )
        {
            alerter.error( e );
            return false;
        }
    }

    private boolean isSendSecondCrmBundleCompleted()
    {
        try
        {
            return REGISTER_PRODUCT_STATUS.SEND_SECOND_CRM_COMPLETED.toString().equals( settingsService.getValue( "system.product.register.status" ) );
        }
        catch( SettingServiceException e )
        {
            alerter.error( e );
            return false;
        }
    }
    
    /**
     * Without an installed license, collection counts as disabled; otherwise the setting defaults
     * to false, so collection stays off unless it is explicitly enabled.
     */
    private boolean isDisableDataCollection()
    {
        LicenseInfoResponse response = licensingService.getLicenseInfo();
        if ( !response.isInstalled() )
            return true;
        return !settingsService.getBooleanValue( "system.product.usage.enable.data.collection", false );
    }
    
    public boolean isReadyToSendCrmBundle( User user, boolean isLast ) throws RegistrationServiceException
    {
        try
        {
            synchronized( CRM_LOCK )
            {
                if ( isSendSecondCrmBundleCompleted() )
                    return false;
                if ( SENDING_NOW.get() )
                    return false;
                String email = user.getEmail();
                String deploymentUuid = configurationInfoService.getProductInstallationUuid();
                // A user without an email, or a missing installation UUID, blocks sending in every
                // status.
                if ( StringUtils.isEmpty( email ) || StringUtils.isEmpty( deploymentUuid ) )
                    return false;
                ProductConfigurationResponse productConfiguration = configurationInfoService.getProductConfiguration();
                // Example: status REGISTER_ACCOUNT_COMPLETED gives true whatever isLast is. Status
                // SEND_FIRST_CRM_COMPLETED gives true only for isLast with every product part
                // configured and multitenancy off. A null status gives false.
                return ( isRegisterAccountCompleted() && !isSendFirstCrmBundleCompleted() ) ||
                       ( isLast && isSendFirstCrmBundleCompleted() && productConfiguration.areAllConfigured() && !MultitenancyInfoService.isMultitenancyModeEnabled() );
            }
        }
        catch( Exception e )
        {
            throw new RegistrationServiceException( e );
        }
    }
    
    /**
     * Overwrites the status without checking its current value.
     */
    public void markSendCrmBundleCompleted( boolean isLast ) throws Exception
    {
        settingsService.setValue( "system.product.register.status", isLast ? REGISTER_PRODUCT_STATUS.SEND_SECOND_CRM_COMPLETED.toString() : REGISTER_PRODUCT_STATUS.SEND_FIRST_CRM_COMPLETED.toString() );
    }
    
    public void scheduleSendCrmBundleEvery30days()
    {
        try
        {
            // Periodic sending starts only after the second bundle is recorded, and it is not
            // created while data collection is off.
            if ( !isSendSecondCrmBundleCompleted() )
                return;
            if ( isDisableDataCollection() )
                return;
            Schedule existingSchedule = taskExecutorService.getTaskSchedule( SCHEDULED_TASK_SEND_CRM_EVERY_30_DAYS_UUID );
            if ( existingSchedule != null )
                return;
            String nameSendCrm = Lang.get( "services.registration.task.send.crm.bundle.every.30d" );
            String value = settingsService.getValue( "system.product.register.last.crm.sent" );
            // The stored text is parsed as an ISO date-time; when the setting is absent, no
            // reference time is passed.
            DateTime referenceTime = value != null ? DateTime.parse( value ) : null;
            // A 30-day period, anchored at referenceTime when one was read.
            Schedule scheduleSendCrm = Schedule.createPeriodical( SCHEDULED_TASK_SEND_CRM_EVERY_30_DAYS_UUID, nameSendCrm, ScheduleConstants.EveryType.DAY, EVERY_30_DAYS, referenceTime );
            taskExecutorService.queueUnique( nameSendCrm, BasicAccountInfo.createSystem(), scheduleSendCrm, ( TaskClosure ) factory -> {
                try
                {
                    // Rechecked on each run, because the license or setting can change between
                    // runs.
                    if ( isDisableDataCollection() )
                        return;
                    // Sends on behalf of the oldest master-tenant user with an email, falling back
                    // to the system user with a warning.
                    User targetUser = authenticationService.getOldestMasterTenantUserWithEmail();
                    if ( targetUser == null )
                    {
                        alerter.l7warn( "services.registration.using.system.user" );
                        targetUser = authenticationService.getSystemUser();
                    }
                    alerter.l7info( "services.registration.using.detected.user", targetUser );
                    // Calls createAndSendCrmBundle directly, without isReadyToSendCrmBundle, so it
                    // sends even though the status is already at the second stage; the scheduling
                    // call after that send returns because this schedule exists.
                    createAndSendCrmBundle( targetUser, true );
                }
                catch( Exception e )
                {
                    alerter.error( e );
                }
            });
        }
        catch ( Throwable t )
        {
            // Catches Throwable, so a scheduling failure is only logged and never reaches the
            // caller.
            alerter.error( t );
        }
    }


    public void scheduleSendCrmBundleIn24h( User user )
    {
        String nameSendCrm = Lang.get( "services.registration.task.send.crm.bundle.in.24h" );
        // A fresh random id on each call, so every call gets its own schedule id; the 24-hour
        // periodical schedule is passed through runOnce.
        Schedule scheduleSendCrm = Schedule.createPeriodical( UUID.randomUUID(), nameSendCrm, ScheduleConstants.EveryType.HOUR, EVERY_24_HOURS, null ).runOnce();
        taskExecutorService.queueUnique( nameSendCrm, BasicAccountInfo.createSystem(), scheduleSendCrm, ( TaskClosure ) factory -> {
            try
            {
                // Readiness is checked when the task runs rather than when it is scheduled, since
                // the status or the user's email may change in the meantime.
                if ( isReadyToSendCrmBundle( user, true ) )
                    createAndSendCrmBundle( user, true );
            }
            catch( RegistrationServiceException e )
            {
                alerter.error( e );
            }
        });
    }
    
    // ===========================================================================
    // always returns true outside production mode
    // ===========================================================================
    public boolean checkFakeEmail( String email )
    {
        if ( VersionService.isProductionMode() )
            return checkFakeEmailOperation.run( email );
        return true;
    }
    
    public boolean checkUserEmailNonPublic( String email ) throws RegistrationServiceException
    {
        try( InputStream inputStream = publicDomains.getInputStream() )
        {
            // The domain file is read on every call; quotes are stripped and lines are split on
            // CRLF only, so an LF-only file becomes one element and no domain matches.
            List<String> domainList = Arrays.asList( IOUtils.toString( inputStream, StandardCharsets.UTF_8 ).replaceAll( "\"", "").split( "\r\n" ) );
            String emailDomain = email.substring( email.indexOf( "@" ) + 1 ).toLowerCase();
            // Exact, case-sensitive match, so listed domains must be lowercase with no surrounding
            // spaces to be found.
            return !domainList.contains( emailDomain );
        }
        catch( Exception e )
        {
            throw new RegistrationServiceException( e );
        }
    }

}
