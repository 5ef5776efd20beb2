/*
 * Registers, refreshes and removes a recurring background task that builds and sends a support
 * bundle, driven entirely by settings values. startScheduling reads the schedule setting and
 * removes any registered task when the setting is empty. Otherwise it builds a daily Schedule
 * under a fixed task id and queues it through queueUnique, unless an equal schedule is already
 * registered. When the task fires, generateAutomaticSendSupportBundles rereads the settings, maps
 * them to collection targets and asks SupportService to create the bundle asynchronously. The
 * fixed task id is the only state shared by startScheduling, stopScheduling and getSchedule, so
 * all three act on the same registered task.
 */
package com.company.product.services.support.core.operations;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.SupportService;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ScheduleSupportBundleSendingOperation {

    @Autowired
    @Qualifier( "SettingsService" )
    private SettingsService settingsService;

    @Autowired
    @Qualifier( "AlerterMain" )
    protected Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private SupportService supportService;

    /**
     * Fixed id used for every lookup, registration and removal of the task, which is what lets the
     * public methods find the task queued earlier.
     */
    private static final String SCHEDULED_AUTO_SEND_SUPPORT_BUNDLES_UUID = "EFE80F2B39694299977E70E079A5510C";

    /**
     * Any failure inside, including runtime errors, reaches the caller only as a
     * SupportBundleServiceException wrapping the original throwable.
     */
    public void startScheduling( ) throws SupportBundleServiceException {

        try {

            String parsedSchedule = settingsService.getValue( "system.send.support.bundles.schedule" );

            // The system account is used only when the task is queued, so the scheduled run
            // executes under it rather than under the caller.
            BasicAccountInfo systemAccountInfo = BasicAccountInfo.createSystem();
            String taskUuid = SCHEDULED_AUTO_SEND_SUPPORT_BUNDLES_UUID;
            String scheduleString = parsedSchedule;
            // An absent or empty schedule means the feature is off: a registered task is removed
            // only if one exists, a warning is logged, and nothing is queued.
            if ( scheduleString == null || scheduleString.isEmpty() ) {
                // Clear if previous schedule was registered
                Schedule previousSchedule = this.taskExecutorService.getTaskSchedule( taskUuid );
                if ( previousSchedule != null ) {
                    this.taskExecutorService.removeTask( taskUuid );
                }
                this.alerter.l7warn( "services.support.cannot.parse.schedule" );
                return;
            }
            // Only the start time, resolved timezone, "on" value and interval of the parsed
            // schedule carry over; the name is localized and the id is fixed. A parsed schedule
            // with no interval gets every = 1.
            Schedule schedule = ScheduleUtils.fromDailyScheduleString( scheduleString );
            Schedule dailySchedule = Schedule.createDaily( taskUuid,
                                                           Lang.get( "services.support.schedule.name" ),
                                                           schedule.getStartTime(),
                                                           null,
                                                           schedule.resolveTimezone(),
                                                           schedule.getOn(),
                                                           null,
                                                           null,
                                                           schedule.getEvery( ) == null ? 1 : schedule.getEvery( ) );
            // Logged before the equality check, so the built schedule appears in the log even when
            // queuing is then skipped.
            this.alerter.l7info( "services.support.schedule.information", dailySchedule.toString( ) );

            // If equals, simple skip
            Schedule lastSchedule = this.taskExecutorService.getTaskSchedule( taskUuid );
            // Comparing against the currently registered schedule keeps an unchanged setting from
            // being queued again on every update call.
            if ( dailySchedule.equals( lastSchedule ) ) {
                this.alerter.l7info( "services.support.same.schedule" );
                return;
            }

            // The factory argument handed to the task is ignored; each run simply calls
            // generateAutomaticSendSupportBundles.
            this.taskExecutorService.queueUnique( dailySchedule.getName( ),
                                                  systemAccountInfo,
                                                  dailySchedule,
                                                  ( factory ) -> generateAutomaticSendSupportBundles( ) );

        }
        catch ( Throwable t ) {
            throw new SupportBundleServiceException( t );
        }
    }

    /**
     * Delegates fully, since startScheduling already covers both removing the task for an empty
     * setting and replacing a changed schedule.
     */
    public void updateScheduling( ) throws SupportBundleServiceException {
        startScheduling( );
    }

    /**
     * Removes without first checking that a task is registered, unlike the empty-schedule path in
     * startScheduling.
     */
    public void stopScheduling( ) {
        this.taskExecutorService.removeTask( SCHEDULED_AUTO_SEND_SUPPORT_BUNDLES_UUID );
    }

    /**
     * Runs on each trigger of the queued task; every failure is logged through the alerter instead
     * of propagating to the task executor.
     */
    private void generateAutomaticSendSupportBundles( ) {
        try {

            // Handle case if setting was disabled but schedule somehow kicked in after unregister
            List<String> values = this.settingsService.getValues( "system.send.support.bundles.schedule",
                                                                  "system.send.support.bundles.contact.email",
                                                                  "system.send.support.bundles.all.tenant.logs",
                                                                  "system.send.support.bundles.main.database",
                                                                  "system.send.support.bundles.tenant.databases" );
            // Values come back in the order the keys were requested, so index 0 is the schedule; a
            // null schedule means the feature was turned off after queuing, and the run does
            // nothing.
            if ( values.get( 0 ) == null ) {
                return;
            }

            String contactEmail = values.get( 1 );
            // parseBoolean yields true only for "true" in any case; null or any other text gives
            // false, so a missing setting turns that collection off.
            boolean allTnLogs = Boolean.parseBoolean( values.get( 2 ) );
            boolean mainDatabase = Boolean.parseBoolean( values.get( 3 ) );
            boolean tenantDatabases = Boolean.parseBoolean( values.get( 4 ) );

            // Calculate details for creation call
            CreateSupportBundleRequest.LOG_COLLECTION_TARGET logTarget = null;
            if ( allTnLogs ) {
                // Collecting logs for all tenants is allowed only on the master tenant; elsewhere
                // the exception lands in the outer catch, is logged, and no bundle is created.
                if ( !MultitenancyInfoService.isMasterTenant( ) ) {
                    throw new FeatureNotSupportedException( );
                }
                logTarget = CreateSupportBundleRequest.LOG_COLLECTION_TARGET.ALL_TENANTS;
            }
            else {
                logTarget = CreateSupportBundleRequest.LOG_COLLECTION_TARGET.CURRENT_TENANT;
            }
            CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET databaseTarget = null;
            // Tenant databases take precedence over the main database: both true gives
            // ALL_TENANTS, main only gives CURRENT_TENANT, both false gives NONE.
            if ( tenantDatabases ) {
                if ( !MultitenancyInfoService.isMasterTenant( ) ) {
                    throw new FeatureNotSupportedException( );
                }
                databaseTarget = CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.ALL_TENANTS;
            }
            else if ( mainDatabase ) {
                databaseTarget = CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.CURRENT_TENANT;
            }
            else {
                databaseTarget = CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.NONE;
            }

            // Master tenant collects subsystems of all tenants, any other tenant only its own
            CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget = MultitenancyInfoService.isMasterTenant( )
                    ? CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET.ALL_TENANTS
                    : CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET.CURRENT_TENANT;

            // System info is collected only when the current user belongs to the master tenant
            CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET systemInfoTarget = AuthenticationInfoService.isCurrentUserMasterTenant( )
                    ? CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET.ALL
                    : CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET.NONE;

            // Create request and execute
            CreateSupportBundleRequest request = ( CreateSupportBundleRequest ) new CreateSupportBundleRequest( ).setTargetEmail( null )
                                                                                   .setBackEmail( contactEmail )
                                                                                   .setDescription( Lang.get( "services.support.send.support.bundles.on.schedule.description" ) )
                                                                                   .setLogCollectionTarget( logTarget )
                                                                                   .setDatabaseCollectionTarget( databaseTarget )
                                                                                   .setRepositoryMetadataCollectionTarget( CreateSupportBundleRequest.REPOSITORY_METADATA_COLLECTION_TARGET.NONE )
                                                                                   .setSystemInfoCollectionTarget( systemInfoTarget )
                                                                                   .setSubsystemCollectionTarget( subsystemCollectionTarget )
                                                                                   .setCollectSupportOption( SupportBundle.COLLECT_SUPPORT_OPTION.ALL )
                                                                                   .setTarget( SupportBundle.TARGET.AUTO )
                                                                                   .setAsync( true );
            // SupportServiceException is logged here, and anything else reaches the outer catch,
            // so a failed creation always ends as a log entry.
            try {
                this.supportService.create( request );
            }
            catch ( SupportServiceException e ) {
                this.alerter.error( e );
            }
        }
        catch ( Throwable t ) {
            this.alerter.error( t );
        }
    }

    /**
     * Returns whatever the executor holds for the fixed id, the same lookup startScheduling uses
     * to skip or remove the task.
     */
    public Schedule getSchedule( ) {
        return this.taskExecutorService.getTaskSchedule( SCHEDULED_AUTO_SEND_SUPPORT_BUNDLES_UUID );
    }

}
