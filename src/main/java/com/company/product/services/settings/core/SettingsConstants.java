package com.company.product.services.settings.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.services.settings.core.model.SettingMetadata.ACCESS;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants;
import com.company.product.services.util.expert.syslog.core.SyslogIntegrationConstants;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.core.net.Facility;

/** 
 * This class stores all the system and user settings names and populates it's default values.
 **/
public class SettingsConstants {
    /**
     * Display system in debug mode. If true, it logs more messages and add some debugging functions.
     */
    public static final String SYSTEM_DEBUG_MODE_ENABLED = "system.debug.mode.enabled";
    /**
     * Specify, after how many minutes debug mode turned off.
     */
    public static final String SYSTEM_DEBUG_MODE_ENABLED_RESET_IN = "system.debug.mode.enabled.reset.in";
    /**
     * if debug mode enabled, log passwords also.
     */
    public static final String SYSTEM_DEBUG_MODE_LOG_PASSWORDS = "system.debug.mode.log.passwords";
    /**
     * if debug mode enabled, log api requests.
     */
    public static final String SYSTEM_DEBUG_MODE_LOG_API_REQUESTS = "system.debug.mode.log.api.requests";
    /**
     * if debug mode enabled, log socket requests.
     */
    public static final String SYSTEM_DEBUG_MODE_LOG_SOCKET_REQUESTS = "system.debug.mode.log.socket.requests";
    /**
     * if debug mode enabled, log thread dump.
     */
    public static final String SYSTEM_DEBUG_MODE_LOG_THREAD_DUMP = "system.debug.mode.log.thread.dump";
    /**
     * Frequency of inventory discovery in seconds.
     */
    public static final String SYSTEM_INVENTORY_DISCOVERY_FREQ = "system.discovery.frequency";
    /**
     * Frequency for backup discovery
     */
    public static final String SYSTEM_BACKUP_DISCOVERY_FREQ = "system.backup.discovery.frequency";
    /**
     * Frequency for transporter discovery
     */
    public static final String SYSTEM_TRANSPORTER_DISCOVERY_FREQ = "system.transporter.discovery.frequency";
    /**
     * Frequency of removing deleted external users and groups from users.
     */
    public static final String SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ = "system.deleted.users.groups.remove.frequency";
    /**
     * Frequency for tape discovery
     */
    public static final String SYSTEM_TAPE_DISCOVERY_FREQ = "system.tape.discovery.frequency";
    /**
     * Discover transporter before execute job
     */
    public static final String SYSTEM_TRANSPORTER_DISCOVERY_BEFORE_JOB_RUN = "system.transporter.discovery.before.job.run";
    /**
     * Clock display format
     */
    public static final String SYSTEM_CLOCK_FORMAT = "system.clock.format";
    /**
     * Short date format
     */
    public static final String SYSTEM_SHORT_DATE_FORMAT = "system.short.date.format";
    /**
     * Long date format
     */
    public static final String SYSTEM_LONG_DATE_FORMAT = "system.long.date.format";
    /**
     * First day of week
     */
    public static final String SYSTEM_FIRST_DAY_OF_WEEK = "system.first.day.of.week";
    /**
     * Decimal symbol
     */
    public static final String SYSTEM_DECIMAL_SYMBOL = "system.decimal.symbol";
    /**
     * Default timezone for new users
     */
    public static final String SYSTEM_DEFAULT_TIMEZONE = "system.default.timezone";
    /**
     * Default localization locale for service messages
     */
    public static final String SYSTEM_LOCALIZATION_DEFAULT_LOCALIZATION_MODULE_IDENTIFIER = "system.localization.default.localization.module.identifier";
    /**
     * SMTP host
     */
    public static final String SYSTEM_EMAIL_HOST = "system.email.host";
    /**
     * SMTP user
     */
    public static final String SYSTEM_EMAIL_USER = "system.email.user";
    /**
     * SMTP pass
     */
    public static final String SYSTEM_EMAIL_PASS = "system.email.pass";
    /**
     * Sender of emails.
     */
    public static final String SYSTEM_EMAIL_FROM = "system.email.from";
    /**
     * Receiver of emails.
     */
    public static final String SYSTEM_EMAIL_TO = "system.email.to";
    /**
     * SMTP port
     */
    public static final String SYSTEM_EMAIL_PORT = "system.email.port";
    /**
     * Connection encryption for sending emails.
     */
    public static final String SYSTEM_EMAIL_SSL = "system.email.ssl";
    /**
     * Setting name for attaching a PDF file to e-mails. It is registered in defaultSettings
     * through createNoRemote with a default of false, and it does not appear in
     * defaultExpertSettings. The string itself is the key under which its default entry is put
     * into defaultSettingsMap, so renaming the string means anything looking it up by the old text
     * no longer finds a default.
     */
    public static final String SYSTEM_EMAIL_ATTACH_PDF = "system.email.attach.pdf";
    /**
     * Setting name for attaching a CSV file to e-mails, the counterpart of
     * SYSTEM_EMAIL_ATTACH_PDF. It is also registered through createNoRemote with a default of
     * false and is not in the expert list. Changing it has the same effect on map lookups as the
     * PDF key above.
     */
    public static final String SYSTEM_EMAIL_ATTACH_CSV = "system.email.attach.csv";
    /**
     * system.email.send.job.reports setting name
     */
    public static final String SYSTEM_EMAIL_SEND_JOB_REPORTS = "system.email.send.job.reports";
    /**
     * system.email.job.report.recipient.list setting name
     */
    public static final String SYSTEM_EMAIL_JOB_REPORT_RECIPIENT_LIST = "system.email.job.report.recipient.list";
    /**
     * system.email.send.scheduled.reports setting name
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_OVERVIEW_REPORTS = "system.email.send.scheduled.reports";
    /**
     * system.email.scheduled.report.recipient.list setting name
     */
    public static final String SYSTEM_EMAIL_SCHEDULED_OVERVIEW_REPORT_RECIPIENT_LIST = "system.email.scheduled.report.recipient.list";
    /**
     * system.email.send.scheduled.protection.coverage.reports setting name
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_PROTECTION_COVERAGE_REPORTS = "system.email.send.scheduled.protection.coverage.reports";
    /**
     * system.email.scheduled.protection.coverage.report.recipient.list setting name
     */
    public static final String SYSTEM_EMAIL_SCHEDULED_PROTECTION_COVERAGE_REPORT_RECIPIENT_LIST = "system.email.scheduled.protection.coverage.report.recipient.list";
    /**
     * system.email.send.scheduled.failed.item.protection.reports setting name
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORTS = "system.email.send.scheduled.failed.item.protection.reports";
    /**
     * system.email.scheduled.failed.item.protection.report.recipient.list setting name
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_RECIPIENT_LIST = "system.email.scheduled.failed.item.protection.report.recipient.list";
    /**
     * system.email.scheduled.failed.item.protection.report.prior.time setting name
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_PRIOR_TIME = "system.email.scheduled.failed.item.protection.report.prior.time";
    /**
     * system.email.scheduled.failed.item.protection.report.time.type setting name
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_TIME_TYPE = "system.email.scheduled.failed.item.protection.report.time.type";
    /**
     * Schedule for sending scheduled overview reports.
     */
    public static final String SYSTEM_EMAIL_SCHEDULED_REPORT_SCHEDULE = "system.email.scheduled.report.schedule";
    /**
     * Last run time for scheduled overview report.
     */
    public static final String SYSTEM_EMAIL_SCHEDULED_REPORT_LAST_RUN = "system.email.scheduled.report.last.run";
    /**
     * Send emails also for ERROR state
     */
    public static final String SYSTEM_EMAIL_SEND_ERRORS = "system.email.send.errors";
    /**
     * Send emails also for WARNING state
     */
    public static final String SYSTEM_EMAIL_SEND_WARNINGS = "system.email.send.warnings";
    /**
     * Comma separated list of emails, where we send emails.
     */
    public static final String SYSTEM_EMAIL_RECIPIENT_LIST = "system.email.recipient.list";
    /**
     * Mode of the local host name used in SMTP EHLO/HELO command.
     */
    public static final String SYSTEM_EMAIL_SMTP_LOCAL_HOST_MODE = "system.email.smtp.localhost.mode";
    /**
     * Custom local host name for SMTP_LOCAL_HOST_MODE.
     */
    public static final String SYSTEM_EMAIL_SMTP_LOCAL_HOST_NAME = "system.email.smtp.localhost.name";
    /**
     * TLS version used during connection to SMTP servers.
     */
    public static final String SYSTEM_EMAIL_SMTP_TLS_VERSION = "system.email.smtp.tls.version";
    /**
     * Limit sending e-mails.
     */
    public static final String SYSTEM_EMAIL_LIMIT_NOTIFICATION = "system.email.limit.notification";
     /**
     * Send email frequency in minutes.
     */
    public static final String SYSTEM_EMAIL_NOTIFICATION_FREQUENCY = "system.email.notification.frequency";
    /**
     * Number of email per hour.
     */
    public static final String SYSTEM_EMAIL_NOTIFICATIONS_PER_HOUR = "system.email.notifications.per.hour";
    /**
     * Notification sent in current hour
     */
    public static final String SYSTEM_EMAIL_NOTIFICATIONS_IN_CURRENT_HOUR = "system.email.notifications.in.current.hour";
    /**
     * Creation datetime of last email notification report.
     */
    public static final String SYSTEM_EMAIL_LAST_CREATION_DATETIME = "system.email.last.creation.datetime";
    /**
     * ID of last event in last email notification report.
     */
    public static final String SYSTEM_EMAIL_LAST_MAX_EVENT_ID = "system.email.last.max.event.id";
    /**
     * ID of last critical event in last email notification report.
     */
    public static final String SYSTEM_EMAIL_LAST_MAX_CRITICAL_EVENT_ID = "system.email.last.max.critical.event.id";
    /**
     * List of events that will be not included in email notification report.
     */
    public static final String SYSTEM_EMAIL_NOTIFICATIONS_SKIP_EVENT_LIST = "system.email.notifications.skip.event.list";
    /**
     * How many database backups keep.
     */
    public static final String SYSTEM_DATABASE_SCHEDULED_BACKUP_MAX_COUNT = "system.database.scheduled.backup.max.count";
    /**
     * The folder to which will be stored scheduled backup files.
     */
    public static final String SYSTEM_DATABASE_SCHEDULED_BACKUP_PATH = "system.database.scheduled.backup.path";
    /**
     * Transporter info screen has been seen.
     */
    public static final String SYSTEM_TRANSPORTER_INFO_SCREEN_SEEN = "system.transporter.info.screen.seen";
    /**
     * Default maximum load of onboard transporter.
     */
    public static final String SYSTEM_TRANSPORTER_DEFAULT_MAX_ONBOARD_LOAD = "system.transporter.default.max.onboard.load";
    /**
     * Automatically create Onboard transporter.
     */
    public static final String SYSTEM_TRANSPORTER_ONBOARD_AUTO_CREATE = "system.transporter.onboard.auto.create";
    /**
     * Master password for Onboard transporter.
     */
    public static final String SYSTEM_TRANSPORTER_ONBOARD_MASTER_PASSWORD = "system.transporter.onboard.master.password";
    /**
     * Skip installing VC redistributable during transporter agent injection.
     */
    public static final String SYSTEM_TRANSPORTER_AGENT_INJECTION_SKIP_VC_REDIST = "system.transporter.agent.injection.skip.vc.redist";
    /**
     * Maximum time in hours for jobs to stay in created state.
     */
    public static final String SYSTEM_TRANSPORTER_LOAD_MAX_TIME_CREATED_STATE = "system.transporter.load.max.time.created.state.hours";
    /**
     * Percent for deviation for path selecting. If deviation of best path cost is greater than value, selection is randomly.
     */
    public static final String SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT = "system.transporter.load.path.cost.variation.percent";
    /**
     * Cost for deviation for path selecting. If deviation from best path cost is greater than value, selection is randomly.
     */
    public static final String SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_THRESHOLD = "system.transporter.load.path.cost.variation.threshold";
    /**
     * Option of variation in path. If deviations happened, we use random path, selected from all paths if difference is in way variation option.
     */
    public static final String SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_OPTION = "system.transporter.load.path.cost.variation.option";
    /**
     * Accept all transporter certificates.
     */
    public static final String SYSTEM_TRANSPORTER_ACCEPT_ALL_TRANSPORTER_CERTIFICATE = "system.transporter.accept.all.transporter.certificate";
    /**
     * Enforce usage of preshared key for transporter communication.
     */
    public static final String SYSTEM_TRANSPORTER_ENFORCE_USAGE_OF_PRESHARED_KEY = "system.transporter.enforce.usage.of.preshared.key";
    /**
     * Server allows communicate with transporters with expired certificate.
     */
    public static final String SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_EXPIRED = "system.transporter.trust.certificate.expired";
    /**
     * Server allows communicate with transporters with certificate whose validity has not yet started.
     */
    public static final String SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_NOT_YET_VALID = "system.transporter.trust.certificate.not.yet.valid";
    /**
     * Server allows communicate with transporter with version older than is supported by server.
     */
    public static final String SYSTEM_TRANSPORTER_ALLOW_OLD = "system.transporter.allow.old";
    /**
     * Server allows communicate with transporter with version newer than is supported by server.
     */
    public static final String SYSTEM_TRANSPORTER_ALLOW_NEW = "system.transporter.allow.new";
    /**
     * Minimum connect timeout in seconds for transporter communication.
     */
    public static final String SYSTEM_TRANSPORTER_MIN_CONNECT_TIMEOUT_SECONDS = "system.transporter.min.connect.timeout.seconds";
    /**
     * Minimum write timeout in seconds for transporter communication.
     */
    public static final String SYSTEM_TRANSPORTER_MIN_WRITE_TIMEOUT_SECONDS = "system.transporter.min.write.timeout.seconds";
    /**
     * Minimum idle timeout in seconds for transporter communication.
     */
    public static final String SYSTEM_TRANSPORTER_MIN_IDLE_TIMEOUT_SECONDS = "system.transporter.min.idle.timeout.seconds";
    /**
     * Allow transporters with duplicate UUID.
     */
    public static final String SYSTEM_TRANSPORTER_ALLOW_DUPLICATE_UUID = "system.transporter.allow.duplicate.uuid";
    /**
     * Use single name for SAN in transporter certificates.
     */
    public static final String SYSTEM_TRANSPORTER_USE_SINGLE_WITH_SAN = "system.transporter.use.single.with.san";
    /**
     * Flag to control, if application should automatically create default repository or not.
     */
    public static final String SYSTEM_REPOSITORY_AUTO_CREATE = "system.repository.default.create";
    /**
     * Default repository was automatically created.
     */
    public static final String SYSTEM_REPOSITORY_AUTO_CREATED = "system.repo.autocreated";
    /**
     * The default repository data storage type, used during create new repositories.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_DATA_STORAGE_TYPE = "system.repository.default.datastorage.type";
    /**
     * The default repository type, used during create new repositories.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_TYPE = "system.repository.default.type";
    /**
     * The default repository path.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_PATH = "system.repository.default.path";
    /**
     * The default repository compression level.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_COMPRESSION_LEVEL = "system.repository.default.compression.level";
    /**
     * The default repository deduplication.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_USE_DEDUPLICATION = "system.repository.default.use.deduplication";
    /**
     * The default repository encryption.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_USE_ENCRYPTION = "system.repository.default.use.encryption";
    /**
     * The default repository username.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_USERNAME = "system.repository.default.username";
    /**
     * The default repository password.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_PASSWORD = "system.repository.default.password";
    /**
     * The default repository advanced mount options.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_ADVANCED_MOUNT_OPTIONS = "system.repository.default.advanced.mount.options";
    /**
     * Minimum free space percentage for resizing repository storage on AWS EC2 instances.
     */
    public static final String SYSTEM_REPOSITORY_EC2_MIN_FREE_SPACE_RESIZE_PERCENT = "system.repository.ec2.min.free.space.resize.percent";
    /**
     * Maximum free space percentage for resizing repository storage on AWS EC2 instances.
     */
    public static final String SYSTEM_REPOSITORY_EC2_MAX_FREE_SPACE_RESIZE_PERCENT = "system.repository.ec2.max.free.space.resize.percent";
    /**
     * Minimum free space percentage for repositories.
     */
    public static final String SYSTEM_REPOSITORY_MIN_FREE_SPACE_PERCENT = "system.repository.min.free.space.percent";
    /**
     * Minimum free space in bytes for repositories.
     */
    public static final String SYSTEM_REPOSITORY_MIN_FREE_SPACE_BYTE = "system.repository.min.free.space.byte";
    /**
     * Timeout in seconds for interrupting repository maintenance.
     */
    public static final String SYSTEM_REPOSITORY_MAINTENANCE_INTERRUPT_TIMEOUT_SECONDS = "system.repository.maintenance.interrupt.timeout.seconds";
    /**
     * Calculate size of backups during repository refresh.
     */
    public static final String SYSTEM_REPOSITORY_REFRESH_BACKUP_SIZE_CALCULATION = "system.repository.refresh.backup.size.calculation";
    /**
     * Remove backups recovery points.
     */
    public static final String SYSTEM_REPOSITORY_REMOVE_BACKUPS_RECOVERY_POINTS = "system.repository.remove.backups.recoverypoints";
    /**
     * Defines maximum time in seconds to wait for repository refresh operation.
     */
    public static final String SYSTEM_REPOSITORY_REFRESH_TIMEOUT_SECONDS = "system.repository.refresh.timeout.seconds";
    /**
     * Skip periodic refresh for repositories connected to transporters that are busy with a job.
     */
    public static final String SYSTEM_REPOSITORY_SKIP_PERIODIC_REFRESH_ON_TRANSPORTER_BUSY_WITH_JOB = "system.repository.skip.periodic.refresh.on.transporter.busy.with.job";
    /**
     * Data chunk size for upload to Amazon S3 bucket or for Amazon S3 compatible repository.
     */
    public static final String SYSTEM_REPOSITORY_S3_UPLOAD_CHUNK_SIZE = "system.repository.s3.upload.chunk";
    /**
     * Minimal retry delay in miliseconds for all repositories(in case there are issues with  throttling on AWS S3)
     */
    public static final String SYSTEM_REPOSITORY_S3_MIN_RETRY_DELAY = "system.repository.s3.min.retry.delay";
    /**
     * Data chunk size for download from Amazon S3 bucket or for Amazon S3 compatible repository.
     */
    public static final String SYSTEM_REPOSITORY_S3_DOWNLOAD_CHUNK_SIZE = "system.repository.s3.download.chunk";
    /**
     * Defines if the X.509 certificate of Certification Authority should be used for S3 connection.
     */
    public static final String SYSTEM_REPOSITORY_S3_USE_CA_CERTIFICATE = "system.repository.s3.use.ca.certificate";
    /**
     * Application automatically send repositories and job history bundles to Bundle collector.
     */
    public static final String SYSTEM_AUTOSEND_BUNDLES = "system.autosend.bundles";
    /**
     * Start time of automatic sending of bundles.
     */
    public static final String SYSTEM_AUTOSEND_BUNDLES_START = "system.autosend.bundles.start.time";
    /**
     * Build, for which are the admins already notified to update the application.
     */
    public static final String SYSTEM_PRODUCT_INSTALL_NOTIFIED_FOR_BUILD = "system.product.install.notified.for.build";
    /**
     * Skip SSL certificate verification of the update server.
     */
    public static final String SYSTEM_PRODUCT_SKIP_UPDATE_SERVER_SSL_CERTIFICATE_VERIFICATION = "system.product.skip.update.server.ssl.certificate.verification";
    /**
     * Registration informations: state of registration.
     */
    public static final String SYSTEM_PRODUCT_REGISTER_STATUS = "system.product.register.status";
    /**
     * Registration : select if can use user's web browser to send CRM info
     */
    public static final String SYSTEM_CANNOT_SEND_CRM_BY_SERVER = "system.cannot.send.crm.by.server";
    /**
     * Date of last successfully send of registration CRM info.
     */
    public static final String SYSTEM_PRODUCT_REGISTER_LAST_CRM_SENT = "system.product.register.last.crm.sent";
    /**
     * Product usage data was sent before license expiration.
     */
    public static final String SYSTEM_PRODUCT_USAGE_BEFORE_LICENSE_EXPIRE_SENT = "system.product.usage.before.license.expire.sent";
    /**
     * Select if can use user's web browser to send product usage data
     */
    public static final String SYSTEM_CANNOT_SEND_PRODUCT_USAGE_BY_SERVER = "system.cannot.send.product.usage.by.server";
    /**
     * Enable or disable product usage data collection.
     */
    public static final String SYSTEM_PRODUCT_USAGE_ENABLE_DATA_COLLECTION = "system.product.usage.enable.data.collection";
    /**
     * Product usage data collection: state of data sending.
     */
    public static final String SYSTEM_PRODUCT_USAGE_STATUS = "system.product.usage.status";
    /**
     * Product usage data collection: date of last successfully send of data to server
     */
    public static final String SYSTEM_PRODUCT_USAGE_LAST_SENT_TIME = "system.product.usage.last.sent.time";
    /**
     * Product usage data collection : last time usage data counters were reset
     */
    public static final String SYSTEM_PRODUCT_USAGE_LAST_RESET_COUNTER_TIME = "system.product.usage.last.reset.counter.time";
    /**
     * Product usage data collection: number of application runs by automatic updates
     */
    public static final String SYSTEM_PRODUCT_USAGE_AUTO_UPDATE_RUN_COUNT = "system.product.usage.auto.update.run.count";
    /**
     * Product usage data collection: number of live chats started
     */
    public static final String SYSTEM_PRODUCT_USAGE_LIVE_CHAT_STARTED_COUNT = "system.product.usage.live.chat.started.count";
    /**
     * Product usage data collection: number of application runs of self backup jobs
     */
    public static final String SYSTEM_PRODUCT_USAGE_SELF_BACKUP_RUN_COUNT = "system.product.usage.self.backup.run.count";
    /**
     * Product usage data collection: number of application jobs created from Calendar
     */
    public static final String SYSTEM_PRODUCT_USAGE_JOB_CREATED_FROM_CALENDAR_COUNT = "system.product.usage.job.created.from.calendar.count";
    /**
     * Product usage data collection: number of application runs of global search
     */
    public static final String SYSTEM_PRODUCT_USAGE_GLOBAL_SEARCH_RUN_COUNT = "system.product.usage.global.search.run.count";
    /**
     * Product usage data collection: number of API called by user
     */
    public static final String SYSTEM_PRODUCT_USAGE_API_CALLED_BY_USER_COUNT = "system.product.usage.api.called.by.user.count";
    /**
     * Product usage data collection: number of local user created
     */
    public static final String SYSTEM_PRODUCT_USAGE_LOCAL_USER_CREATED_COUNT = "system.product.usage.local.user.created.count";
    /**
     * Product usage data collection: number of custom roles created
     */
    public static final String SYSTEM_PRODUCT_USAGE_CUSTOM_ROLE_CREATED_COUNT = "system.product.usage.custom.role.created.count";
    /**
     * Product usage data collection: number of brand updates
     */
    public static final String SYSTEM_PRODUCT_USAGE_BRAND_CONFIGURATION_UPDATED_COUNT = "system.product.usage.brand.configuration.updated.count";
    /**
     * Stores periodic time for sending bundles to support.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_SCHEDULE = "system.send.support.bundles.schedule";
    /**
     * Stores e-mail address that user used in support bundles wizard.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_CONTACT_EMAIL = "system.send.support.bundles.contact.email";
    /**
     * Include or exclude log files from tenants.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_ALL_TENANT_LOGS = "system.send.support.bundles.all.tenant.logs";
    /**
     * Include or exclude main database.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_MAIN_DATABASE = "system.send.support.bundles.main.database";
    /**
     * Include or exclude all tenant databases.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_TENANT_DATABASES = "system.send.support.bundles.tenant.databases";
    /**
     * Allow to send additional product usage data to licensing server
     */
    public static final String SYSTEM_PRODUCT_QUALIFIED_LEAD_ENABLE = "system.product.qualified.lead.enable";
    /**
     * Frequency with which the bandwidth plan is activated/deactivated for repositories under bandwidth throttling management.
     */
    public static final String SYSTEM_BANDWIDTH_THROTTLING_FREQUENCY = "system.bandwidth.throttling.frequency";
    /**
     * Minimal number of thread in thread pool that executes scheduled and requested tasks.
     */
    public static final String SYSTEM_TASK_POOL_THREAD_MIN = "system.task.pool.thread.min";
    /**
     * Maximal number of thread in thread pool that executes scheduled and requested tasks.
     */
    public static final String SYSTEM_TASK_POOL_THREAD_MAX = "system.task.pool.thread.max";
    /**
     * Number of requests cached in thread pool queue that executes scheduled and requested tasks.
     */
    public static final String SYSTEM_TASK_POOL_QUEUE_LENGTH = "system.task.pool.queue.length";
    /**
     * Idle time after thread that is neither corePoolSize nor maximumPoolSize will terminate.
     */
    public static final String SYSTEM_TASK_POOL_IDLE_SECONDS = "system.task.pool.idle.seconds";
    /**
     * Minimal number of thread in thread pool that executes jobs.
     */
    public static final String SYSTEM_JOB_POOL_THREAD_MIN = "system.job.pool.thread.min";
    /**
     * Maximal number of thread in thread pool that executes jobs.
     */
    public static final String SYSTEM_JOB_POOL_THREAD_MAX = "system.job.pool.thread.max";
    /**
     * Number of requests cached in thread pool queue that executes jobs.
     */
    public static final String SYSTEM_JOB_POOL_QUEUE_LENGTH = "system.job.pool.queue.length";
    /**
     * Idle time after thread that is neither corePoolSize nor maximumPoolSize will terminate.
     */
    public static final String SYSTEM_JOB_POOL_IDLE_SECONDS = "system.job.pool.idle.seconds";
    /**
     * Source virtual machine is locked during job execution.
     */
    public static final String SYSTEM_JOB_RUN_LOCK_SOURCE_VM = "system.job.run.lock.source.vm";
    /**
     * Job automatically removes inaccessible source vm.
     */
    public static final String SYSTEM_JOB_AUTO_REMOVE_INACCESSIBLE_VM = "system.job.auto.remove.inaccessible.vm";
    /**
     * Job run uses APTARE integration.
     */
    public static final String SYSTEM_JOB_USE_APTARE_INTEGRATION = "system.job.use.aptare.integration";
    /**
     * During job run, when some issue occurs, we try to run job again. This setting specify how many times to retry.
     */
    public static final String SYSTEM_JOB_RUN_RETRY_COUNT = "system.job.run.retry.count";
    /**
     * Interval between job run retries.
     */
    public static final String SYSTEM_JOB_RUN_RETRY_INTERVAL = "system.job.run.retry.interval";
    /**
     * Retry job run also on critical errors.
     */
    public static final String SYSTEM_JOB_RUN_RETRY_CRITICAL_ERRORS = "system.job.run.retry.critical.errors";
    /**
     * If enabled, reduces the number of days set for the <b>Make recovery points immutable for</b>
     *     setting to the number of minutes given (.e.g. 30 days will be just 30 minutes)
     */
    public static final String SYSTEM_JOB_RUN_TEST_TREAT_IMMUTABLE_DAYS_AS_MINUTES = "system.job.run.test.treat.immutable.days.as.minutes";
    /**
     * If enabled, reduces the number of days set for the <b>Keep deleted backup data for</b>
     *     setting to the number of minutes given (.e.g. 30 days will be just 30 minutes)
     */
    public static final String SYSTEM_JOB_RUN_TEST_TREAT_KEEP_BACKUP_DAYS_AS_MINUTES = "system.job.run.test.treat.keep.backup.days.as.minutes";
    /**
     * Check insufficient memory on the target host, which is included in the inventory
     */
    public static final String SYSTEM_JOB_CHECK_INSUFFICIENT_RAM_TARGET_HOST = "system.job.check.insufficient.ram.target.host";
    /**
     * Resolve host hostname on transporter.
     */
    public static final String SYSTEM_JOB_RESOLVE_HOST_HOSTNAME_ON_TRANSPORTER = "system.job.resolve.host.hostname.on.transporter";
    /**
     * Resolve transporter hostname on transporter.
     */
    public static final String SYSTEM_JOB_RESOLVE_TRANSPORTER_HOSTNAME_ON_TRANSPORTER = "system.job.resolve.transporter.hostname.on.transporter";
    /**
     * It specifies the bandwidth throttling of the source side.
     */
    public static final String SYSTEM_JOB_BANDWIDTH_THROTTLING_SOURCE = "system.job.bandwidth.throttling.source";
    /**
     * It specifies the bandwidth throttling of the target side.
     */
    public static final String SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET = "system.job.bandwidth.throttling.target";
    /**
     * It specifies the bandwidth throttling of the network.
     */
    public static final String SYSTEM_JOB_BANDWIDTH_THROTTLING_NETWORK = "system.job.bandwidth.throttling.network";
    /**
     * Skip manual job's TP data path network validation
     */
    public static final String SYSTEM_JOB_SKIP_MANUAL_TRANSPORTER_DATA_PATH_VALIDATION = "system.job.skip.manual.transporter.data.path.validation";
    /**
     * Recover to location where source item was in scope of job
     */
    public static final String SYSTEM_JOB_MAP_NEW_SOURCE_ITEM_SCOPE = "system.job.map.new.source.item.scope";
    /**
     * During replica/instant recovery, exclude from recovery new disks that was added after protection was configured.
     */
    public static final String SYSTEM_JOB_ICT_SKIP_NEW_DISK = "system.job.ict.skip.new.disk";
    /**
     * During replica/instant recovery, exclude from recovery new items that was added after protection was configured.
     */
    public static final String SYSTEM_JOB_ICT_SKIP_NEW_SOURCE_ITEM = "system.job.ict.skip.new.source.item";
    /**
     * Suffix appended to replica VM name.
     */
    public static final String SYSTEM_JOB_REPLICA_VM_SUFFIX = "system.job.replica.vm.suffix";
    /**
     * Suffix appended to recovered VM name.
     */
    public static final String SYSTEM_JOB_RECOVERED_VM_SUFFIX = "system.job.recovered.vm.suffix";
    /**
     * After quiesced snapshot failure, try to get normal snapshot.
     */
    public static final String SYSTEM_JOB_FORCE_NORMAL_SNAPSHOT_ON_QUIESCED_FAILURE = "system.job.force.normal.snapshot.on.quiesced.failure";
    /**
     * Hide informative message about switching job's scheduler.
     */
    public static final String SYSTEM_JOB_HIDE_MESSAGE_SWITCH_SCHEDULER = "system.job.hide.message.switch.scheduler";
    /**
     * Default block size for jobs.
     */
    public static final String SYSTEM_JOB_BLOCK_SIZE = "system.job.block.size";
    /**
     * Default retention approach for job creation wizards.
     */
    public static final String SYSTEM_JOB_DEFAULT_RETENTION_APPROACH = "system.job.default.retention.approach";
    /**
     * Skip infrastructure refresh during job run.
     */
    public static final String SYSTEM_JOB_RUN_SKIP_INFRASTRUCTURE_REFRESH = "system.job.run.skip.infrastructure.refresh";
    /**
     * Logout inactive users after the given amount of minutes.
     */
    public static final String SYSTEM_AUTH_LOGOUT_DELAY = "system.auth.logout.delay";
    /**
     * Application allows user to specify maximum count of failed login attempts. Once exceeded, user is locked for a configurable amount of time.
     */
    public static final String SYSTEM_AUTH_USE_LOCKOUT = "system.auth.use.lockout";
    /**
     * Maximum count of failed login attempts. 
     */
    public static final String SYSTEM_AUTH_MAX_LOGIN_ATTEMPT_COUNT = "system.auth.max.login.attempt.count";
    /**
     * Period of time in minutes from the moment when failed attempt was registered, used for user locking
     */
    public static final String SYSTEM_AUTH_LOGIN_HISTORY_PERIOD = "system.auth.login.history.period";
    /**
     * Timeout is amount of minutes during which user having failed login exceeding maxLoginAttempts is locked until unlockdate is exceeded.
     */
    public static final String SYSTEM_AUTH_LOCKOUT_TIMEOUT = "system.auth.lockout.timeout";
    /**
     * Date of security string.
     */
    public static final String USER_AUTH_SEC_STRING_DATE = "system.auth.security.string.date";
    /**
     *  Security string value.
     */
    public static final String USER_AUTH_SEC_STRING_VALUE = "system.auth.security.string.value";
    /**
     * Allow authentication to application using Active Directory integration.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_ENABLED = "system.auth.ad.integration.enabled";
    /**
     * Active Directory domain name.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_DOMAIN_NAME = "system.auth.ad.integration.domain.name";
    /**
     * Active Directory preferred domain controller.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_PREFERRED_DC = "system.auth.ad.integration.preferred.dc";
    /**
     * Groups which should be automatically added with admin privileges.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_ADMIN_GROUPS = "system.auth.ad.integration.admin.groups";
    /**
     * Groups which should be automatically added with guest privileges.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_GUEST_GROUPS = "system.auth.ad.integration.guest.groups";
    /**
     * Follow referrals to other directory service when signing in.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_FOLLOW_REFERRALS = "system.auth.ad.integration.follow.referrals";
    /**
     * Connect timeout for authentication to Active Directory integration.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_CONNECT_TIMEOUT = "system.auth.ad.integration.connect.timeout";
    /**
     * Read timeout for authentication to Active Directory integration.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_READ_TIMEOUT = "system.auth.ad.integration.read.timeout";
    /**
     * Maximum count of failed 2FA login attempts.
     */
    public static final String SYSTEM_AUTH_MAX_LOGIN_2FA_ATTEMPT_COUNT = "system.auth.max.login.2fa.attempt.count";
    /**
     * Timeout is amount of minutes during which user having failed 2FA login exceeding maximum attempts is locked.
     */
    public static final String SYSTEM_AUTH_LOCKOUT_2FA_TIMEOUT = "system.auth.lockout.2fa.timeout";
    /**
     * The number of the next proposed user name (IdentityService).
     */
    public static final String SYSTEM_IDENTITY_NEXT_USER = "system.identity.next.user";
    /**
     * If value is true, User must to agree EULA.
     */
    public static final String SYSTEM_LICENSING_EULA_MUST_AGREE = "system.licensing.eula.must.agree";
    /**
     * User has agreed on EULA.
     */
    public static final String SYSTEM_LICENSING_EULA_AGREED = "system.licensing.eula.agreed";
    /**
     * This property stores information, if lics are regenerated already.
     */
    public static final String SYSTEM_LICENSING_LIC13_REGENERATED = "system.licensing.lic13.regenerated";
    /**
     * Serialized full working license, that is set when user tries all features.
     */
    public static final String SYSTEM_LICENSING_TRY_FULL_LICENSE_CONTENT = "system.licensing.try.full.license.content";
    /**
     * Flag stores information, that trial was started.
     */
    public static final String SYSTEM_LICENSING_TRY_FULL_LICENSE_FLAG = "system.licensing.try.full.license.flag";
    /**
     * After displaying message about trying all features. We mark this setting as true.
     */
    public static final String SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_SEEN = "system.licensing.try.all.features.message.seen";
    /**
     * Display dialog with message about trying all features.
     */
    public static final String SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_DIALOG_DISPLAY = "system.licensing.try.all.features.message.dialog.display";
    /**
     * Content of license used when user tries all features.
     */
    public static final String SYSTEM_LICENSING_TRY_ALL_FEATURES_CONTENT = "system.licensing.try.all.features.content";
    /**
     * Product version that was used for trying all features.
     */
    public static final String SYSTEM_LICENSING_TRY_All_FEATURES_VERSION = "system.licensing.try.all.features.version";
    /**
     * Datetime string of last viewed license alarms in ISO8601 format.
     */
    public static final String SYSTEM_LICENSE_LAST_VIEWED_TIME = "system.licensing.last.viewed.time";
    /**
     * Path to bookmark icon.
     */
    public static final String BRANDING_BOOKMARK_ICON_PATH = "branding.bookmark.icon.path";
    /**
     * Path to common logo.
     */
    public static final String BRANDING_LOGO_PATH = "branding.logo.path";
    /**
     * Path to background.
     */
    public static final String BRANDING_BG_PATH = "branding.bg.path";
    /**
     * Path to footer logo.
     */
    public static final String BRANDING_FOOTER_LOGO_PATH = "branding.footer.logo.path";
    /**
     * Path to tenant logo.
     */
    public static final String BRANDING_TENANT_LOGO_PATH = "branding.tenant.logo.path";
    /**
     * Product title.
     */
    public static final String BRANDING_PRODUCT_TITLE = "branding.product.title";
    /**
     * Company title.
     */
    public static final String BRANDING_COMPANY_TITLE = "branding.company.title";
    /**
     * Website url.
     */
    public static final String BRANDING_WEBSITE_URL = "branding.website.url";
    /**
     * Contact email.
     */
    public static final String BRANDING_CONTACT_EMAIL = "branding.contact.email";
    /**
     * Support email.
     */
    public static final String BRANDING_SUPPORT_EMAIL = "branding.support.email";
    /**
     * Contact phone.
     */
    public static final String BRANDING_CONTACT_PHONE = "branding.contact.phone";
    /**
     * Header, footer color. Stored as comma separated RGB values.
     */
    public static final String BRANDING_HEADER_FOOTER_COLOR = "branding.header.footer.color";
    /**
     * Header, footer color opacity 
     */
    public static final String BRANDING_HEADER_FOOTER_OPACITY = "branding.header.footer.opacity";
    /**
     * Main body color. Stored as comma separated RGB values.
     */
    public static final String BRANDING_MAIN_BODY_COLOR = "branding.main.body.color";
    /**
     * Main body color opacity 
     */
    public static final String BRANDING_MAIN_BODY_OPACITY = "branding.main.body.opacity";
    /**
     * Navigation background color. Stored as comma separated RGB values.
     */
    public static final String BRANDING_NAVIGATION_BG_COLOR = "branding.navigation.bg.color";
    /**
     * Navigation active item background color. Stored as comma separated RGB values.
     */
    public static final String BRANDING_NAVIGATION_ACTIVE_ITEM_BG_COLOR = "branding.navigation.active.item.bg.color";
    /**
     * Navigation active color. Stored as comma separated RGB values.
     */
    public static final String BRANDING_NAVIGATION_ACTIVE_ITEM_COLOR = "branding.navigation.active.item.color";
    /**
     * Navigation active accent background color. Stored as comma separated RGB values.
     */
    public static final String BRANDING_NAVIGATION_ACTIVE_ACCENT_BG_COLOR = "branding.navigation.active.accent.bg.color";
    /**
     * Navigation item color. Stored as comma separated RGB values.
     */
    public static final String BRANDING_NAVIGATION_ITEM_COLOR = "branding.navigation.item.color";
    /**
     * Timeout for FLR operations
     */
    public static final String SYSTEM_PLUGIN_FLR_OPERATION_TIMEOUT_SECONDS = "system.plugin.flr.operation.timeout.seconds";
    /**
     * Defines whether modern transporter settings are inherited from tenant or system or given by other transporter 
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_SETTINGS_SOURCE = "system.transporter.modern.settings.source";
    /**
     * Minimal size of Heap memory in megabytes for modern Transporter
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_MIN_HEAP_SIZE = "system.transporter.modern.min.heap.size.megabyte";
    /**
     * Maximal size of Heap memory in megabytes for modern Transporter
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_MAX_HEAP_SIZE = "system.transporter.modern.max.heap.size.megabyte";
    /**
     * Size of thread stack memory in kilobytes for modern Transporter
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_THREAD_STACK_SIZE = "system.transporter.modern.thread.stack.size.kilobyte";
    /**
     * Maximum thread count in one job in the modern transporter
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_JOB_HANDLER_MAX_THREAD_COUNT = "system.transporter.modern.job.handler.max.thread.count";
    /**
     * Maximum concurrent job/REST requests in the modern transporter at a time
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_SERVICE_HANDLER_MAX_THREAD_COUNT = "system.transporter.modern.service.handler.max.thread.count";
    /**
     * Requirement of RAM in Bytes for ModernTransporter (by default)
     */
    public static final String SYSTEM_TRANSPORTER_JVM_RAM_REQUIREMENT = "system.transporter.jvm.ram.requirement";
    /**
     * Modern transporter thread pool size
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_THREAD_POOL_SIZE = "system.transporter.modern.thread.pool.size";
    /**
     * Modern transporter idle timeout
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_IDLE_TIMEOUT = "system.transporter.modern.idle.timeout";
    /**
     * Modern transporter arguments
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_ARGUMENTS = "system.transporter.modern.arguments";
    /**
     * Skip zero bytes instead of writing them to repositories during backup job run.
     */
    public static final String SYSTEM_JOB_SKIP_ZERO_BYTE = "system.job.skip.zero.byte";
    /**
     * Hide skipped items notifications.
     */
    public static final String SYSTEM_JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS = "system.job.skipped.items.hide.notifications";
    /**
     * Maximum index of log files.
     */
    public static final String SYSTEM_LOGGING_MAX_INDEX = "system.logging.max.index";
    /**
     * Reset delay
     */
    public static final Integer STOP = -1;
    /**
     * Time (in minutes) after which message with link to the survey should be displayed
     */
    public static final String SYSTEM_SURVEY_MESSAGE_DELAY = "system.survey.message.delay";
    /**
     * If set to true, survey message was seen.
     */
    public static final String SYSTEM_SURVEY_MESSAGE_SEEN = "system.survey.message.seen";
    /**
     * Stores how many times the message with survey message was shown.
     */
    public static final String SYSTEM_SURVEY_MESSAGE_INDEX = "system.survey.message.index";
    /**
     * User enabled to see Multi tenancy info screen or not.
     */
    public static final String USER_MT_INFO_SCREEN_SEEN = "system.mt.info.screen.seen";
    /**
     * User skip Inventory settings step for infos in tenant wizard.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_INVENTORY_STEP_SEEN = "system.mt.tenant.wizard.info.inventory.step.seen";
    /**
     * User skip Transporter settings step for new transporter in tenant wizard.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_TRANSPORTER_STEP_SEEN = "system.mt.tenant.wizard.info.transporter.step.seen";
    /**
     * User skip Repository settings step for infos in tenant wizard.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_REPOSITORY_STEP_SEEN = "system.mt.tenant.wizard.info.repository.step.seen";
    /**
     * User skip User settings step for infos in tenant wizard.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_USER_STEP_SEEN = "system.mt.tenant.wizard.info.user.step.seen";
    /**
     * If value is true, user has already seen message and has receded it.
     */
    public static final String USER_TRANSPORTER_INFO_SCREEN_SEEN = "system.transporter.info.screen.seen";
    /**
     * UUID of the product instance.
     */
    public static final String SYSTEM_PRODUCT_INSTANCE_UUID = "system.product.instance.uuid";
    /**
     * Anonymized product instance id.
     */
    public static final String SYSTEM_PRODUCT_USAGE_ANONYMIZED_ID = "system.product.anonymized.id";
    /**
     * Store job executions in days.
     */
    public static final String SYSTEM_JOB_EXECUTIONS_STORE_DAYS = "system.job.executions.store.days";
    /**
     * Store repository maintenance executions in days.
     */
    public static final String SYSTEM_REPO_MAINTENANCE_EXECUTIONS_STORE_DAYS = "system.repo.maintenance.executions.store.days";
    /**
     * Store self backup executions in days.
     */
    public static final String SYSTEM_SELF_BACKUP_EXECUTIONS_STORE_DAYS = "system.selfbackup.executions.store.days";
    /**
     * Minimal free disk space on product instance.
     */
    public static final String SYSTEM_PRODUCT_MIN_FREE_SPACE_BYTE = "system.product.min.free.space.byte";
    /**
     * Check minimal free disk space, when job is planed for run. 
     */
    public static final String SYSTEM_PRODUCT_MIN_FREE_SPACE_ENFORCE = "system.product.min.free.space.enforce";
    /**
     * Free memory threshold of the product.
     */
    public static final String SYSTEM_PRODUCT_FREE_MEMORY_THRESHOLD = "system.product.free.memory.threshold";
    /**
     * Time of last viewed warning and error events in ISO8601 format.
     */
    public static final String SYSTEM_ACTIVITIES_LAST_VIEWED_TIME = "system.activities.last.viewed.time";
    /**
     * Maximum size of uploaded files in bytes.
     */
    public static final String HTTP_MAX_UPLOAD_SIZE = "http.max.upload.size";
    /**
     * Product version
     */
    public static final String SYSTEM_PRODUCT_VERSION = "system.product.version";
    /**
     * Is multitenancy mode enabled.
     */
    public static final String SYSTEM_MULTITENANCY_MODE_ENABLED = "system.mt";
    /**
     * System language.
     */
    public static final String SYSTEM_LANG = "system.lang";
    /**
     * Last time when DB health check daemon recognized that product is alive/running.
     */
    public static final String SYSTEM_PRODUCT_ALIVE = "system.product.alive";
    /**
     * Encryption test value.
     */
    public static final String SYSTEM_ENCRYPTION_TEST = "system.encryption.test";
    /**
     * Last time when database performance capability was checked
     */
    public static final String SYSTEM_DATABASE_PERFORMANCE_CAPABILITY_CHECKED = "system.database.performance.capability.checked";
    /**
     * Last time when database size capability was checked
     */
    public static final String SYSTEM_DATABASE_SIZE_CAPABILITY_CHECKED = "system.database.size.capability.checked";
    /**
     * Once user seen email settings, remember it for system.
     */
    public static final String SYSTEM_EMAIL_SETTINGS_SEEN = "system.email.settings.seen";
    /**
     * Once user seen self backup tab, remember it for system.
     */
    public static final String SYSTEM_SELF_BACKUP_SEEN = "system.self.backup.seen";
    /**
     * Once user seen bandwidth throttling tab, remember it for system.
     */
    public static final String SYSTEM_BANDWIDTH_THROTTLING_SEEN = "system.bandwidth.throttling.seen";
    /**
     * Once user seen branding tab, remember it for system.
     */
    public static final String SYSTEM_BRANDING_SEEN = "system.branding.seen";
    /**
     * Name of custom PQL file.
     */
    public static final String SYSTEM_PQL_CUSTOM_FILE_NAME = "system.pql.custom.file.name";
    /**
     * How long (in hours) PQL queries are cached
     */
    public static final String SYSTEM_PQL_CACHE_TTL_HOURS = "system.pql.cache.ttl.hours";
    /**
     * Once user seen free license message, he won't be reminded later.
     */
    public static final String USER_FREE_LICENSE_MESSAGE_SEEN = "user.free.license.message.seen";
    /**
     * EC2 instance id of this product instance.
     */
    public static final String SYSTEM_METADATA_EC2_INSTANCE_ID = "system.metadata.ec2.instance.id";
    /**
     * Disable updating of EC2 instance id.
     */
    public static final String SYSTEM_METADATA_DISABLE_EC2_INSTANCE_ID_UPDATE = "system.metadata.disable.ec2.instance.id.update";
    /**
     * Job list screen - Alarms portlet.
     */
    public static final String USER_UI_JOB_INFO_PORTLET_ALARMS_IS_COLLAPSED = "ui.jobinfo.portlet.alarms.isCollapsed";
    /**
     * Hidden application features.
     */
    public static final String UI_HIDDEN_FEATURES = "ui.hidden.features";
    /**
     * Default sb contact e-mail from last creation .
     */
    public static final String USER_UI_SB_CONTACT_EMAIL = "user.ui.sb.contact.email";
    /**
     * Include or exclude log files from tenants.
     */
    public static final String USER_UI_SB_INCLUDE_TENANT_LOGS = "user.ui.sb.include.tenant.logs";
    /**
     * Include or exclude all tenant databases.
     */
    public static final String USER_UI_SB_INCLUDE_TENANT_DATABASES = "user.ui.sb.include.tenant.databases";
    /**
     * Include or exclude main database.
     */
    public static final String USER_UI_SB_INCLUDE_MAIN_DATABASE = "user.ui.sb.include.main.database";
    /**
     * Include or exclude repository metadata.
     */
    public static final String USER_UI_SB_INCLUDE_REPOSITORY_METADATA = "user.ui.sb.include.repository.metadata";
    /**
     * Product version, for which user clicked "Skip this update".
     */
    public static final String USER_PRODUCT_UPDATE_SKIP_TO_BUILD = "user.product.update.skip.to.build";
    /**
     * Notify user already about update with can perform.
     */
    public static final String USER_PRODUCT_UPDATE_SEEN_UPDATE_BUILD = "user.product.update.seen.update.build";
    /**
     * Scheduled time and date of the auto-update process in the format yyyy-MM-ddTHH:mm:ss (e.g. 2018-10-01T10:00:00).
     */
        public static final String SYSTEM_AUTO_UPDATE_SCHEDULE_DATETIME = "system.auto.update.schedule.datetime";
    /**
     * Timezone of the scheduled auto-update process (e.g. Europe/Berlin).
     */
        public static final String SYSTEM_AUTO_UPDATE_SCHEDULE_TIMEZONE = "system.auto.update.schedule.timezone";
    /**
     * E-mail of the user that runs the scheduled update.
     */
        public static final String SYSTEM_AUTO_UPDATE_SCHEDULE_INITIATED_USER_EMAIL = "system.auto.update.schedule.initiated.user.email";
    /**
     * State of an scheduled update job (e.g. INITIALIZED).
     */
       	public static final String SYSTEM_AUTO_UPDATE_STATE = "system.auto.update.state";
    /**
     * Expected destination version of the update.
     */
        public static final String SYSTEM_AUTO_UPDATE_EXPECT_TO_VERSION = "system.auto.update.expect.to.version";
    /**
     * Last check for product update.
     */
        public static final String SYSTEM_PRODUCT_UPDATE_LAST_CHECK = "system.product.update.last.check";
    /**
     * Decide whether a scheduled auto-update should be continued, when self backup fails.
     */
        public static final String SYSTEM_AUTO_UPDATE_CONTINUE_WHEN_SELF_BACKUP_FAILED = "system.auto.update.continue.when.selfbackup.failed";
    /**
     * If true, admins are notified about update or auto-update start. 
     */
        public static final String SYSTEM_AUTO_UPDATE_SCHEDULED_NOTIFY_USERS = "system.auto.update.scheduled.notify.users";
    /**
     * Use new retention modes in new Backup and Backup Copy jobs.
     */
        public static final String SYSTEM_USE_NEW_RETENTION_FOR_NEW_BACKUP_AND_BACKUP_COPY_JOBS = "system.job.use.new.retention.for.new.backup.backup.copy.jobs";
    /**
     * Instance was updated from a version that does not support schedule retention approach.
     */
        public static final String SYSTEM_UPDATE_FROM_VERSION_NOT_SUPPORT_SCHEDULE_RETENTION_APPROACH = "system.job.updated.from.a.version.does.not.support.schedule.retention";

    /**
     * Decide whether after self backup run should be shown notification.
     */
        public static final String SYSTEM_SELF_BACKUP_UPDATE_MESSAGE = "system.self.backup.update.message";
    /**
     * User has seen self backup update message.
     */
        public static final String USER_SELF_BACKUP_UPDATE_MESSAGE_SEEN = "user.self.backup.update.message.seen";
    /**
     * The user has seen a message that admins should perform a full backup of group mailboxes after switching to EWS API transportation method.
     */
        public static final String USER_SELF_FULL_BACKUP_FOR_GROUP_MAILBOX_AFTER_SWITCH_TO_EWS_API = "user.self.full.backup.for.group.mailbox.after.switch.to.ews.api";

    /**
     * Tape maintenance task should remove data and erase tape by default
     */
        public static final String SYSTEM_TAPE_AUTO_ERASE_EXPIRED = "system.tape.auto.erase.expired";
    /**
     * Number of seconds tape job waits for required tape.
     */
        public static final String SYSTEM_TAPE_JOB_WAIT_FOR_TIMEOUT = "system.tape.job.wait.for.timeout";
    /**
     * E-mail wait for timeout
     */
        public static final String SYSTEM_TAPE_JOB_EMAIL_WAIT_FOR_TIMEOUT = "system.tape.job.email.wait.for.timeout";
    /**
     * Automatically remove inaccessible items from monitoring.
     */
        public static final String SYSTEM_MONITORING_AUTO_REMOVE_INACCESSIBLE_ITEM = "system.monitoring.auto.remove.inaccessible.item";
    /**
     * Monitoring Report - vCenter Server - table view config.
     */
        public static final String MONITORING_REPORT_VCENTER_SERVER_TABLE_CONFIG = "user.monitoring.report.vcenterserver.table.config";
    /**
     * Monitoring Report - Host Allocation - table view config.
     */
        public static final String MONITORING_REPORT_HOST_ALLOCATION_TABLE_CONFIG = "user.monitoring.report.hostallocation.table.config";
    /**
     * Monitoring Report - Protection Host Allocation - table view config.
     */
        public static final String MONITORING_REPORT_PROTECTION_HOST_ALLOCATION_TABLE_CONFIG = "user.monitoring.report.protection.hostallocation.table.config";
    /**
     * Monitoring Report - Datastore - table view config.
     */
        public static final String MONITORING_REPORT_DATASTORE_TABLE_CONFIG = "user.monitoring.report.datastore.table.config";
    /**
     * Enabling/disabling live chat in application UI 
     */
        public static final String SYSTEM_LIVE_CHAT_ENABLE = "system.live.chat.enable";
    /**
     * Frequency of discovery of ActiveDirectory  in seconds.
     */
        public static final String SYSTEM_ACTIVE_DIRECTORY_DISCOVERY_FREQ = "system.active.directory.discovery.frequency";
    /**
     * Port for SSH connections to VMware ESXi hosts.
     */
        public static final String SYSTEM_VMWARE_ESXI_SSH_PORT = "system.vmware.esxi.ssh.port";
    /**
     * If checked, then job backup failure due to vmware tools outdated will be skipped and backup will be taken.
     */
        public static final String SYSTEM_VMWARE_SKIP_OUTDATED_TOOLS_CHECKING = "system.vmware.skip.outdated.tools.checking";
    /**
     * Skip tag discovery.
     */
        public static final String SYSTEM_VMWARE_SKIP_TAG_DISCOVERY = "system.vmware.skip.tag.discovery";
    /**
     * Incoming VMWare API requests will be logged to log files.
     */
        public static final String SYSTEM_VMWARE_API_INCOMING_REQUESTS = "system.debug.mode.log.vmware.api.incoming.requests";
    /**
     * Outgoing VMWare API requests will be logged to log files.
     */
        public static final String SYSTEM_VMWARE_API_OUTGOING_REQUESTS = "system.debug.mode.log.vmware.api.outgoing.requests";
    /**
     * Skip detecting IP address of Virtual Machine by DNS.
     */
        public static final String SYSTEM_VMWARE_DISCOVERY_VM_DETECT_IPADDRESS_BY_DNS_SKIP = "system.vmware.discovery.vm.detect.ipaddress.by.dns.skip";
    /**
     * Maximum number of threads that is used to process root objects items within one MS365 discovery request at a time.
     */
        public static final String SYSTEM_MS365_DISCOVERY_ROOT_OBJECTS_THREAD_COUNT = "system.ms365.discovery.root.objects.thread.count";
    /**
     * Make discovery of hosts and vms faster.
     */
        public static final String SYSTEM_HYPERV_OPTIMIZE_QUERIES = "system.hyperv.optimize.queries";
    /**
     * Number of threads for discovery of hyperv servers.
     */
        public static final String SYSTEM_HYPERV_DISCOVERY_HOST_THREAD_COUNT = "system.hyperv.discovery.host.thread.count";
    /**
     * Number of threads for discovery of virtual machines.
     */
        public static final String SYSTEM_HYPERV_DISCOVERY_VM_THREAD_COUNT = "system.hyperv.discovery.vm.thread.count";
    /**
     * Number of threads for discovery of Nutanix virtual machines.
     */
        public static final String SYSTEM_NUTANIX_DISCOVERY_VM_THREAD_COUNT = "system.nutanix.discovery.vm.thread.count";
    /**
     * Number of threads for discovery of AWS Regions.
     */
        public static final String SYSTEM_AWS_DISCOVERY_REGION_THREAD_COUNT = "system.aws.discovery.region.thread.count";
    /**
     * Number of threads for discovery other infrastructure tree folders that does not represent AWS Region.
     */
        public static final String SYSTEM_AWS_DISCOVERY_OTHER_THREAD_COUNT = "system.aws.discovery.other.thread.count";
    /**
     * Default allocation size(in megabytes) of physical volume's snapshot created by this product.
     */
        public static final String SYSTEM_JOB_RUN_PHYSICAL_LVM_SNAPSHOT_ALLOCATION_SIZE = "system.job.run.physical.lvm.snapshot.allocation.size";
    /**
     * Skip OS checking of physical machines.
     */
        public static final String SYSTEM_PHYSICAL_SKIP_OS_CHECKING = "system.physical.skip.os.checking";
    /**
     * S3 Compatible client region and endpoint are set to provided device region and address
     */
        public static final String SYSTEM_WASABI_OVERRIDE_HOSTNAME = "system.wasabi.override.hostname";
    /**
     * Allow duplicated inventory items - multiple inventory items that reference the same object.
     */
        public static final String SYSTEM_INVENTORY_ALLOW_DUPLICATED = "system.inventory.allow.duplicated";
    /**
     * Optimize inventory discovery time.
     */
        public static final String SYSTEM_INVENTORY_OPTIMIZE_DISCOVERY_TIME = "system.inventory.optimize.discovery.time";
    /**
     * If enabled, throttled items will be skipped in discovery results
     */
        public static final String SYSTEM_INVENTORY_OFFICE365_SKIP_THROTTLED_ITEMS = "system.inventory.o365.skip.throttled.items";
    /**
     * Number of threads for discovery of Proxmox hosts.
     */
        public static final String SYSTEM_PROXMOX_DISCOVERY_HOST_THREAD_COUNT = "system.proxmox.discovery.host.thread.count";
    /**
     * Number of threads for discovery of Proxmox virtual machines.
     */
        public static final String SYSTEM_PROXMOX_DISCOVERY_VM_THREAD_COUNT = "system.proxmox.discovery.vm.thread.count";
    /**
     * Root API behavior of Proxmox jobs.
     */
        public static final String SYSTEM_PROXMOX_JOB_ROOT_API_BEHAVIOR = "system.proxmox.job.root.api.behavior";
    /**
     * If enabled, we do not write warning events for throttled backup job items
     */
        public static final String SYSTEM_O365_SUPPRESS_THROTTLING_EVENT = "system.o365.suppress.throttling.event";
    /**
     * Number of days to keep events in database and display them in UI. 
     */
        public static final String SYSTEM_EVENTS_STORE_DAYS = "system.events.store.days";
    /**
     * List of events that will be not created (ommited from creating).
     */
        public static final String SYSTEM_EVENT_SKIP_CREATING_EVENT_LIST = "system.event.skip.creating.event.list";
    /**
     * Use Windows event integration.
     */
        public static final String SYSTEM_EVENTS_USE_WINDOWS_EVENT_INTEGRATION = "system.events.use.windows.event.integration";
    /**
     * Use Syslog integration.
     */
        public static final String SYSTEM_EVENTS_USE_SYSLOG_INTEGRATION = "system.events.use.syslog.integration";
    /**
     * Host of Syslog server.
     */
        public static final String SYSTEM_EVENTS_SYSLOG_HOST = "system.events.syslog.host";
    /**
     * Defines the port where messages will be sent.
     */
        public static final String SYSTEM_EVENTS_SYSLOG_PORT = "system.events.syslog.port";
    /**
     * Defines the transport which will be used for communication (udp, tcp).
     */
        public static final String SYSTEM_EVENTS_SYSLOG_TRANSPORT = "system.events.syslog.transport";
    /**
     * Defines the timeout of Syslog client to connect to Syslog server (applies only to tcp connections).
     */
        public static final String SYSTEM_EVENTS_SYSLOG_CONNECT_TIMEOUT = "system.events.syslog.connect.timeout";
    /**
     * Defines message facility sent to Syslog.
     */
        public static final String SYSTEM_EVENTS_SYSLOG_MESSAGE_FACILITY = "system.events.syslog.message.facility";
    /**
     * Defines app name included in syslog message header.
     */
        public static final String SYSTEM_EVENTS_SYSLOG_MESSAGE_APP_NAME = "system.events.syslog.message.app.name";
    /**
     * Defines hostname included in syslog message header.
     */
        public static final String SYSTEM_EVENTS_SYSLOG_MESSAGE_HOSTNAME = "system.events.syslog.message.hostname";
    /**
     * Defines message format (plain, json) 
     */
        public static final String SYSTEM_EVENTS_SYSLOG_MESSAGE_FORMAT = "system.events.syslog.message.format";
    /**
     * Defines the message style (bsd, rfc).
     */
        public static final String SYSTEM_EVENTS_SYSLOG_MESSAGE_STYLE = "system.events.syslog.message.style";
    /**
     * Defines if Simple Network Management Protocol Integration is enabled or disabled. Default is false.
     */
        public static final String SYSTEM_EVENTS_USE_SNMP_INTEGRATION = "system.events.use.snmp.integration";
    /**
     * Host of SNMP server.
     */
        public static final String SYSTEM_EVENTS_SNMP_HOST = "system.events.snmp.host";
    /**
     * Port on SNMP server. Default is 162.
     */
        public static final String SYSTEM_EVENTS_SNMP_PORT = "system.events.snmp.port";
    /**
     * Defines the transport protocol used for communication with SMNP server. Default equals to UDP.
     */
        public static final String SYSTEM_EVENTS_SNMP_TRANSPORT = "system.events.snmp.transport";
    /**
     * Defines number of milliseconds after which a communication with SNMP server fails.
     */
        public static final String SYSTEM_EVENTS_SNMP_REQUEST_TIMEOUT = "system.events.snmp.request.timeout";
    /**
     * Defines number of retries for failed request.
     */
        public static final String SYSTEM_EVENTS_SNMP_REQUEST_RETRIES = "system.events.snmp.request.retries";
    /**
     * Defines SNMP version which is used for SNMP communication.
     */
        public static final String SYSTEM_EVENTS_SNMP_VERSION = "system.events.snmp.version";
    /**
     * Hex string, to be used as authoritative engine ID in v3 message communication.
     */
        public static final String SYSTEM_EVENTS_SNMP_LOCAL_ENGINE_ID = "system.events.snmp.local.engine.id";
    /**
     * SysName that will be mapped of system.name MIB var.
     */
        public static final String SYSTEM_EVENTS_SNMP_SYS_NAME = "system.events.snmp.sys.name";
    /**
     * SysContact that will be mapped of system.contact MIB var.
     */
        public static final String SYSTEM_EVENTS_SNMP_SYS_CONTACT = "system.events.snmp.sys.contact";
    /**
     * SysLocation that will be mapped of system.location MIB var.
     */
        public static final String SYSTEM_EVENTS_SNMP_SYS_LOCATION = "system.events.snmp.sys.location";
    /**
     * SysDescription that will be mapped of system.description MIB var.
     */
        public static final String SYSTEM_EVENTS_SNMP_SYS_DESCRIPTION = "system.events.snmp.sys.description";
    /**
     * Defines principal for SNMPv3 messages. (alphanumeric)
     */
        public static final String SYSTEM_EVENTS_SNMP_USERNAME = "system.events.snmp.username";
    /**
     * Defines secret value for SNMPv3 messages.
     */
        public static final String SYSTEM_EVENTS_SNMP_PASSWORD = "system.events.snmp.password";
    /**
     * Defines secret value for a crypto key generation for SNMPv3 messages. (alphanumeric)
     */
        public static final String SYSTEM_EVENTS_SNMP_ENCRYPTION_PASSWORD = "system.events.snmp.encryption.password";
    /**
     * Defines a community string for SNMPv1, SNMPv2c messages.
     */
        public static final String SYSTEM_EVENTS_SNMP_COMMUNITY_STRING = "system.events.snmp.community.string";
    /**
     * Defines the levels of user security (NoAuthNoPriv, AuthNoPriv, AuthPriv).
     */
        public static final String SYSTEM_EVENTS_SNMP_SECURITY_LEVEL = "system.events.snmp.security.level";
    /**
     * Authentication protocol for SNMPv3 messages.
     */
        public static final String SYSTEM_EVENTS_SNMP_AUTHENTICATION_PROTOCOL = "system.events.snmp.authentication.protocol";
    /**
     * Privacy protocol for SNMPv3 messages.
     */
        public static final String SYSTEM_EVENTS_SNMP_PRIVACY_PROTOCOL = "system.events.snmp.privacy.protocol";
    /**
     * Last time when data consistency test previously finished.
     */
        public static final String SYSTEM_DATA_CONSISTENCY_CHECK_FINISHED = "system.data.consistency.check.finished";
    /**
     * Enable Exchange direct recovery.
     */
        public static final String SYSTEM_EXCHANGE_ENABLE_DIRECT_RECOVERY = "system.exchange.enable.direct.recovery";
    /**
     * Port used for dsamain mount in OLR.
     */
        public static final String SYSTEM_OLR_DSAMAIN_MOUNT_PORT = "system.olr.dsamain.mount.port";
    /**
     * Listening port of MSP console.
     */
        public static final String SYSTEM_MSP_CONSOLE_LISTENING_PORT = "system.msp.console.listening.port";
    /**
     * Standalone instance is connected to MSP.
     */
        public static final String SYSTEM_STANDALONE_CONNECT_MSP_CONNECTED = "system.standalone.connect.msp.connected";
    /**
     * Processing type of volatile objects.
     */
        public static final String SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE = "system.volatile.object.processing.type";
    /**
     * Number of retry attempts for processing a volatile object.
     * @see #SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE
     */
        public static final String SYSTEM_VOLATILE_OBJECT_RETRY_COUNT = "system.volatile.object.retry.count";
    /**
     * Interval between retries for processing a volatile object.
     * @see #SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE
     */
        public static final String SYSTEM_VOLATILE_OBJECT_RETRY_INTERVAL = "system.volatile.object.retry.interval";
    /**
     * Retry interval factor for the exponential backoff for the next retry attempt for processing a volatile object.
     * @see #SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE
     */
        public static final String SYSTEM_VOLATILE_OBJECT_EXPONENTIAL_RETRY_INTERVAL_FACTOR = "system.volatile.object.exponential.retry.interval.factor";
    /**
     * System time has changed.
     */
        public static final String SYSTEM_TIME_CHANGED = "system.time.changed";
    /**
     * disable alarm's trigger by some message and desktop notification will not be displayed
     */
        public static final String SYSTEM_VISUAL_NOTIFICATION_SERVICE_DISABLE = "system.visual.notification.service.disable";
    /**
     * disable the item monitoring service
     */
        public static final String SYSTEM_MONITORING_SERVICE_DISABLE = "system.monitoring.service.disable";
    /**
     * by how many items monitoring exceeds the licence, as the periodic licence check last found it; empty when it does not
     */
        public static final String SYSTEM_MONITORING_EXCEED_ITEM_COUNT = "system.monitoring.exceed.item.count";

    /**
     * Table view config for Directory User table
     */
        public static final String USER_USER_TABLE_CONFIG = "user.user.table.config";
    /**
     * Table view config for Role table
     */
        public static final String USER_ROLE_TABLE_CONFIG = "user.role.table.config";
    /**
     * Table view config for Active Directory Groups table
     */
        public static final String USER_AD_GROUP_TABLE_CONFIG = "user.ad.group.table.config";
    /**
     * Table view config for Active Directory Domains table
     */
        public static final String USER_AD_DOMAINS_TABLE_CONFIG = "user.ad.domains.table.config";
    /**
     * Table view config for Bandwidth Throttling Rule table
     */
        public static final String BANDWIDTH_THROTTLING_RULE_TABLE_CONFIG = "user.bandwidth.throttling.rule.table.config";
    /**
     * Table view config for Events table
     */
        public static final String EVENTS_TABLE_CONFIG = "user.events.table.config";
    /**
     * Table view config for Overview Events table
     */
        public static final String OVERVIEW_EVENTS_TABLE_CONFIG = "user.overview.events.table.config";
    /**
     * Table view config for Jobs table.
     */
        public static final String JOB_TABLE_CONFIG = "job.table.config";
    /**
     * Table view config for Transporter table
     */
        public static final String TRANSPORTER_TABLE_CONFIG = "user.transporter.table.config";
    /**
     * Table view config for Transporter Pool table
     */
        public static final String TRANSPORTER_POOL_TABLE_CONFIG = "user.transporter.pool.table.config";
    /**
     * Table view config for Repositories table
     */
        public static final String REPOSITORIES_TABLE_CONFIG = "user.repositories.table.config";
    /**
     * Table view config for Repositories detail table
     */
        public static final String REPOSITORIES_DETAIL_TABLE_CONFIG = "user.repositories.detail.table.config";
    /**
     * Table view config for Federated Repositories Members table
     */
        public static final String FEDERATED_REPOSITORIES_MEMBER_TABLE_CONFIG = "user.repositories.federated.table.config";
    /**
     * Table view config for Backup Object Detail table
     */
        public static final String BACKUP_OBJECT_DETAIL_TABLE_CONFIG = "user.repositories.backup.object.detail.table.config";
    /**
     * Table view config for Inventories table
     */
        public static final String INVENTORIES_TABLE_CONFIG = "user.inventories.table.config";
    /**
     * Table view config for Device table
     */
        public static final String TAPE_DEVICE_TABLE_CONFIG = "user.tape.device.table.config";
    /**
     * Table view config for Cartridge table - Slot overview
     */
        public static final String TAPE_CARTRIDGE_TABLE_CONFIG = "user.tape.cartridge.table.config";
    /**
     * Table view config for Backup table - Backup and History
     */
        public static final String TAPE_BACKUP_TABLE_CONFIG = "user.tape.backup.table.config";
    /**
     * Table view config for Backup Detail table - Backup and History
     */
        public static final String TAPE_BACKUP_DETAIL_TABLE_CONFIG = "user.tape.backup.detail.table.config";
    /**
     * Table view config for Infrastructure table
     */
        public static final String INFRASTRUCTURE_TABLE_CONFIG = "user.infrastructure.table.config";
    /**
     * Table view config for File folder table
     */
        public static final String FILE_FOLDER_TABLE_CONFIG = "user.fileFolder.table.config";
    /**
     * Manage backup encryption using AWS Key Management Service.
     */
        public static final String USER_USING_AWS_KEY_MANAGEMENT_SERVICE = "user.manage.using.backup.encryption";
    /**
     * Manage - AWS Account ID value key
     */
        public static final String KMS_AWS_ACCOUNT_ID = "user.manage.aws.account.id";
    /**
     * Manage - Region id
     */
        public static final String KMS_REGION_ID = "user.manage.region.id";
    /**
     * Manage - KMS KEY
     */
        public static final String KMS_KEY = "user.manage.kms.key";
    /**
     * Manage - Ignoring security warning.
     */
        public static final String IGNORE_ENCRYPTION_WARNING = "user.manage.backup.encryption.ignore.warning";
    /**
     * Table view config for Monitoring Alers History table
     */
        public static final String MONITORING_ALERT_HISTORY_TABLE_CONFIG = "user.monitoring.alert.history.table.config";
    /**
     * Table view config for Monitoring Alert Template table
     */
        public static final String MONITORING_ALERT_TEMPLATE_TABLE_CONFIG = "user.monitoring.alert.template.table.config";
    /**
     * Table view config for Overview Report table
     */
        public static final String MONITORING_REPORT_OVERVIEW_TABLE_CONFIG = "user.monitoring.report.overview.table.config";
    /**
     * maximum number of running snapshot requests
     */
        public static final String SYSTEM_JOB_TEMPORARY_SNAPSHOTS_MAX_LIMIT = "system.job.temporary.snapshots.max.limit";
    /**
     * When snapshot exists, select behavior - delete VmSnapshots, JobRun is failed or JobRun waits
     */
        public static final String SYSTEM_JOB_TEMPORARY_SNAPSHOTS_EXIST_BEHAVIOR = "system.job.temporary.snapshots.exist.behavior";
    /**
     * Timeout setting of the VmWare Rest Api client
     */
        public static final String SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT = "system.vmware.api.task.client.timeout";
    /**
     * Configuration for last selected date picker intervals
     */
        public static final String USER_DATE_PICKER_CONFIG = "user.datePicker.config";
    /**
     * Table view config for Carrier Tenant Event Management table.
     */
        public static final String TENANT_EVENTS_TABLE_CONFIG = "user.tenant.events.table.config";
    /**
     * Table view config for Tenant Management table.
     */
        public static final String TENANT_TABLE_CONFIG = "tenant.table.config";
    /**
     * Table view config for Carrier Tenant Management Settings table.
     */
        public static final String TENANT_LICENSE_TABLE_CONFIG = "tenant.license.table.config";
    /**
     * collect data every x minutes from remote tenants
     */
        public static final String SYSTEM_MT_DATA_COLLECT_EVERY_MINUTES_CONFIG = "services.mt.data.collect.every.minutes.config";
    /**
     * maximum number of parallel threads to collect data from remote tenants
     */
        public static final String SYSTEM_MT_DATA_COLLECT_MAX_THREAD_CONFIG = "services.mt.data.collect.max.thread.config";
    /**
     * number of carrier tenant events inserted at once
     */
        public static final String SYSTEM_MT_DATA_INSERT_TENANT_EVENT_BATCH_SIZE_CONFIG = "services.mt.data.insert.tenant.event.batch.size.config";
    /**
     * disable action execution in a service by service name
     */
        public static final String SYSTEM_DISABLE_ACTION_CONFIG = "services.disable.action.config";

    /**
     * maximum wait time for collecting data from remote tenants
     */
        public static final String SYSTEM_MT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME_CONFIG = "services.mt.data.collect.remote.max.wait.time.config";
    /**
     * maximus limit per collection process
     */
        public static final String SYSTEM_MT_DATA_COLLECT_EVENT_EVERY_TURN_LIMIT_CONFIG = "services.mt.data.collect.event.every.turn.limit.config";
    /**
     * maximum tenant events to collect
     */
        public static final String SYSTEM_MT_DATA_COLLECT_EVENT_LIMIT_CONFIG = "services.mt.data.collect.event.limit.config";
    /**
     * maximum tenant events to collect on first collection
     */
        public static final String SYSTEM_MT_DATA_COLLECT_EVENT_FIRST_TIME_LIMIT_CONFIG = "services.mt.data.collect.event.first_time.limit.config";
    /**
     * to debug multi tenancy data collection service
     */
        public static final String SYSTEM_MT_DATA_COLLECT_DEBUG_MODE_ENABLED = "system.mt.data.collect.debug.mode.enabled";

    /**
     * limit connection from ips address set on this setting
     */
        public static final String SYSTEM_ALLOW_CONNECTIONS_ONLY_FROM_IPS = "system.allow.connections.only.from.ips";
    /**
     * type of ssl certificate of the product queue
     */
        public static final String SYSTEM_PRODUCT_QUEUE_SSL_CERTIFICATE_TYPE = "system.product.queue.ssl.certificate.type";
    /**
     * This is the listening port for direct connect
     */
        public static final String SYSTEM_ACTIVE_DIRECT_CONNECT_LISTENING_PORT = "system.active.direct.connect.listening.port";

    /**
     * List of default values for system settings.
     */
    public static List<SettingMetadata> defaultSettings = CollectionUtils.arl(
        SettingMetadata.createWithRemote(SYSTEM_INVENTORY_DISCOVERY_FREQ, 3600, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_BACKUP_DISCOVERY_FREQ, 3600, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_DISCOVERY_FREQ, 3600, ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ, 24 * 3600),  // 24 hours

        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_DISCOVERY_BEFORE_JOB_RUN, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_CLOCK_FORMAT, CommonUtils.getDefaultClockFormat(), ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_SHORT_DATE_FORMAT, CommonUtils.getDefaultShortDateFormat(), ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_LONG_DATE_FORMAT, CommonUtils.getDefaultLongDateFormat(), ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_FIRST_DAY_OF_WEEK, CommonUtils.getDefaultFirstDayOfWeek(), ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_DECIMAL_SYMBOL, CommonUtils.getDefaultDecimalSymbol(), ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_DEFAULT_TIMEZONE, "AUTOMATIC_DETECTION", ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_LOCALIZATION_DEFAULT_LOCALIZATION_MODULE_IDENTIFIER, null),

        SettingMetadata.createWithRemote(SYSTEM_EMAIL_HOST, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EMAIL_USER, null, ACCESS.RW),
        SettingMetadata.createPasswordWithRemote(SYSTEM_EMAIL_PASS, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EMAIL_FROM, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EMAIL_TO, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EMAIL_PORT, 25, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EMAIL_SSL, CommonConstants.SMTP_CONNECTION_ENCRYPTION.NONE, ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_MODE, CommonConstants.SMTP_LOCAL_HOST_MODE.DEFAULT),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_NAME, null),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SMTP_TLS_VERSION, CommonConstants.SMTP_TLS_VERSION.DEFAULT),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_ATTACH_PDF, false),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_ATTACH_CSV, false),

        SettingMetadata.createWithRemote(SYSTEM_EMAIL_SEND_JOB_REPORTS, null, ACCESS.R),
        SettingMetadata.createWithRemote(SYSTEM_EMAIL_JOB_REPORT_RECIPIENT_LIST, null, ACCESS.R),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_OVERVIEW_REPORTS, false),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SCHEDULED_OVERVIEW_REPORT_RECIPIENT_LIST, null),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_PROTECTION_COVERAGE_REPORTS, false),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SCHEDULED_PROTECTION_COVERAGE_REPORT_RECIPIENT_LIST, null),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORTS, false),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_RECIPIENT_LIST, null),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_PRIOR_TIME, 5),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_TIME_TYPE, null),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SCHEDULED_REPORT_SCHEDULE, null),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SCHEDULED_REPORT_LAST_RUN, null),

        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_ERRORS, false),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_WARNINGS, false),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_RECIPIENT_LIST, null),

        SettingMetadata.createNoRemote(SYSTEM_EMAIL_LIMIT_NOTIFICATION, true),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_NOTIFICATION_FREQUENCY, "10"),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_NOTIFICATIONS_PER_HOUR, "3"),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_NOTIFICATIONS_IN_CURRENT_HOUR, 0),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_LAST_CREATION_DATETIME, null),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_LAST_MAX_EVENT_ID, 0),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_LAST_MAX_CRITICAL_EVENT_ID, 0),
        SettingMetadata.createNoRemote(SYSTEM_EMAIL_NOTIFICATIONS_SKIP_EVENT_LIST, null),

        SettingMetadata.createNoRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_MAX_COUNT, CommonConstants.DATABASE_DEFAULT_BACKUP_MAX_COUNT),
        SettingMetadata.createNoRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_PATH, "userdata"),

        SettingMetadata.createWithRemote(SYSTEM_SURVEY_MESSAGE_DELAY, -1, ACCESS.R),
        SettingMetadata.createWithRemote(SYSTEM_SURVEY_MESSAGE_SEEN, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_SURVEY_MESSAGE_INDEX, 0, ACCESS.R),

        SettingMetadata.createWithRemote(SYSTEM_LICENSING_EULA_MUST_AGREE, false, ACCESS.R),
        SettingMetadata.createWithRemote(SYSTEM_LICENSING_EULA_AGREED, false, ACCESS.R),
        SettingMetadata.createNoRemote(SYSTEM_LICENSING_LIC13_REGENERATED, false),
        SettingMetadata.createNoRemote(SYSTEM_LICENSING_TRY_FULL_LICENSE_CONTENT, null),
        SettingMetadata.createNoRemote(SYSTEM_LICENSING_TRY_FULL_LICENSE_FLAG, false),
        SettingMetadata.createNoRemote(SYSTEM_LICENSING_TRY_ALL_FEATURES_CONTENT, false),
        SettingMetadata.createNoRemote(SYSTEM_LICENSING_TRY_All_FEATURES_VERSION, null),
        SettingMetadata.createWithRemote(SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_SEEN, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_DIALOG_DISPLAY, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_LICENSE_LAST_VIEWED_TIME, null, ACCESS.RW),

        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_INSTANCE_UUID, null),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_ANONYMIZED_ID, null),

        SettingMetadata.createWithRemote(SYSTEM_JOB_EXECUTIONS_STORE_DAYS, 30, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_REPO_MAINTENANCE_EXECUTIONS_STORE_DAYS, 30, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_SELF_BACKUP_EXECUTIONS_STORE_DAYS, 30, ACCESS.RW),
        SettingMetadata.createWithRemote(HTTP_MAX_UPLOAD_SIZE, 1024 * 1024 * 1024, ACCESS.RW), //1GB

        SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_ENABLED, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_ENABLED_RESET_IN, 0, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_PASSWORDS, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_API_REQUESTS, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_SOCKET_REQUESTS, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_THREAD_DUMP, false, ACCESS.RW),


        SettingMetadata.createWithRemote(SYSTEM_PRODUCT_MIN_FREE_SPACE_BYTE, 4l * 1024l * 1024l * 1024l, ACCESS.RW), //4GB
        SettingMetadata.createWithRemote(SYSTEM_PRODUCT_MIN_FREE_SPACE_ENFORCE, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_PRODUCT_FREE_MEMORY_THRESHOLD, CommonConstants.FREE_MEMORY_THRESHOLD, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_ACTIVITIES_LAST_VIEWED_TIME, null, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_EMAIL_SETTINGS_SEEN, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_SELF_BACKUP_SEEN, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_BANDWIDTH_THROTTLING_SEEN, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_BRANDING_SEEN, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_PQL_CUSTOM_FILE_NAME, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_PQL_CACHE_TTL_HOURS, 8, ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_METADATA_EC2_INSTANCE_ID, null),
        SettingMetadata.createWithRemote(SYSTEM_METADATA_DISABLE_EC2_INSTANCE_ID_UPDATE, false, ACCESS.RW),

        SettingMetadata.createNoRemote(SYSTEM_TASK_POOL_THREAD_MIN, 30),
        SettingMetadata.createNoRemote(SYSTEM_TASK_POOL_THREAD_MAX, 200),
        SettingMetadata.createNoRemote(SYSTEM_TASK_POOL_QUEUE_LENGTH, 20),
        SettingMetadata.createWithRemote(SYSTEM_TASK_POOL_IDLE_SECONDS, 60, ACCESS.RW),

        SettingMetadata.createNoRemote(SYSTEM_JOB_POOL_THREAD_MIN, 30),
        SettingMetadata.createNoRemote(SYSTEM_JOB_POOL_THREAD_MAX, 200),
        SettingMetadata.createNoRemote(SYSTEM_JOB_POOL_QUEUE_LENGTH, 20),
        SettingMetadata.createWithRemote(SYSTEM_JOB_POOL_IDLE_SECONDS, 60, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_LOCK_SOURCE_VM, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_AUTO_REMOVE_INACCESSIBLE_VM, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_RETRY_COUNT, 3, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_RETRY_INTERVAL, 15, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_RETRY_CRITICAL_ERRORS, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_TEST_TREAT_IMMUTABLE_DAYS_AS_MINUTES, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_TEST_TREAT_KEEP_BACKUP_DAYS_AS_MINUTES, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_CHECK_INSUFFICIENT_RAM_TARGET_HOST, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_RESOLVE_HOST_HOSTNAME_ON_TRANSPORTER, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_RESOLVE_TRANSPORTER_HOSTNAME_ON_TRANSPORTER, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_SOURCE, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_NETWORK, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_USE_APTARE_INTEGRATION, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_SKIP_MANUAL_TRANSPORTER_DATA_PATH_VALIDATION, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_MAP_NEW_SOURCE_ITEM_SCOPE, CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE.DEFAULT_LOCATION, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_DISK, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_SOURCE_ITEM, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_REPLICA_VM_SUFFIX, "-replica", ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_RECOVERED_VM_SUFFIX, "-recovered", ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_HIDE_MESSAGE_SWITCH_SCHEDULER, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_FORCE_NORMAL_SNAPSHOT_ON_QUIESCED_FAILURE, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_BLOCK_SIZE, CommonConstants.DEFAULT_BLOCK_SIZE, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_DEFAULT_RETENTION_APPROACH, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_SKIP_INFRASTRUCTURE_REFRESH, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_AUTH_LOGOUT_DELAY, 10, ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_AUTH_USE_LOCKOUT, true),
        SettingMetadata.createNoRemote(SYSTEM_AUTH_MAX_LOGIN_ATTEMPT_COUNT, 5),
        SettingMetadata.createNoRemote(SYSTEM_AUTH_LOGIN_HISTORY_PERIOD, 5),
        SettingMetadata.createNoRemote(SYSTEM_AUTH_LOCKOUT_TIMEOUT, 15),

        SettingMetadata.createNoRemote(SYSTEM_AUTH_MAX_LOGIN_2FA_ATTEMPT_COUNT, 5),
        SettingMetadata.createNoRemote(SYSTEM_AUTH_LOCKOUT_2FA_TIMEOUT, 15),
        SettingMetadata.createNoRemote(SYSTEM_IDENTITY_NEXT_USER, 1L),

        SettingMetadata.createNoRemote(BRANDING_BOOKMARK_ICON_PATH, "userdata/branding/favicon.png"),
        SettingMetadata.createNoRemote(BRANDING_LOGO_PATH, "userdata/branding/logo.png"),
        SettingMetadata.createNoRemote(BRANDING_BG_PATH, "userdata/branding/background.jpg"),
        SettingMetadata.createNoRemote(BRANDING_FOOTER_LOGO_PATH, "userdata/branding/footer-logo.png"),
        SettingMetadata.createNoRemote(BRANDING_TENANT_LOGO_PATH, "userdata/branding/tenant-logo.png"),
        SettingMetadata.createNoRemote(BRANDING_PRODUCT_TITLE, null),
        SettingMetadata.createNoRemote(BRANDING_COMPANY_TITLE, null),
        SettingMetadata.createNoRemote(BRANDING_WEBSITE_URL, null),
        SettingMetadata.createNoRemote(BRANDING_CONTACT_EMAIL, null),
        SettingMetadata.createNoRemote(BRANDING_SUPPORT_EMAIL, null),
        SettingMetadata.createNoRemote(BRANDING_CONTACT_PHONE, null),
        SettingMetadata.createNoRemote(BRANDING_HEADER_FOOTER_COLOR, "17,17,17"),
        SettingMetadata.createNoRemote(BRANDING_HEADER_FOOTER_OPACITY, "0.4"),
        SettingMetadata.createNoRemote(BRANDING_MAIN_BODY_COLOR, "103,103,103"),
        SettingMetadata.createNoRemote(BRANDING_MAIN_BODY_OPACITY, "0.95"),
        SettingMetadata.createNoRemote(BRANDING_NAVIGATION_BG_COLOR, "0,29,64"),
        SettingMetadata.createNoRemote(BRANDING_NAVIGATION_ACTIVE_ITEM_BG_COLOR, "57,51,102"),
        SettingMetadata.createNoRemote(BRANDING_NAVIGATION_ACTIVE_ITEM_COLOR, "255,255,255"),
        SettingMetadata.createNoRemote(BRANDING_NAVIGATION_ACTIVE_ACCENT_BG_COLOR, "0,114,250"),
        SettingMetadata.createNoRemote(BRANDING_NAVIGATION_ITEM_COLOR, "99,132,169"),
        SettingMetadata.createWithRemote(SYSTEM_PLUGIN_FLR_OPERATION_TIMEOUT_SECONDS, 15 * 60, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_INFO_SCREEN_SEEN, false, ACCESS.RW),

        SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_DEFAULT_MAX_ONBOARD_LOAD, 6),
        SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_ONBOARD_AUTO_CREATE, false),
        SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_ONBOARD_MASTER_PASSWORD, null),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ACCEPT_ALL_TRANSPORTER_CERTIFICATE, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ENFORCE_USAGE_OF_PRESHARED_KEY, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_EXPIRED, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_NOT_YET_VALID, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_MAX_TIME_CREATED_STATE, 5, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT, 10, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_THRESHOLD, 50, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_OPTION,
            CommonConstants.TRANSPORTER_VARIATION_MODE.PERCENTAGE, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_OLD, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_NEW, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_AGENT_INJECTION_SKIP_VC_REDIST, false, ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_MIN_CONNECT_TIMEOUT_SECONDS, 0),
        SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_MIN_WRITE_TIMEOUT_SECONDS, 0),
        SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_MIN_IDLE_TIMEOUT_SECONDS, 0),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_DUPLICATE_UUID, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_USE_SINGLE_WITH_SAN, false, ACCESS.RW),

        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_AUTO_CREATE, false),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_AUTO_CREATED, false),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_DATA_STORAGE_TYPE, BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.toString()),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_TYPE, BackupRepository.TYPE.LOCAL.toString()),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_PATH, null),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_COMPRESSION_LEVEL, Storage.COMPRESSION.FAST.toString()),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_USE_DEDUPLICATION, Boolean.FALSE.toString()),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_USE_ENCRYPTION, Boolean.FALSE.toString()),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_USERNAME, null),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_PASSWORD, null),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_ADVANCED_MOUNT_OPTIONS, null),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_EC2_MIN_FREE_SPACE_RESIZE_PERCENT, CommonConstants.EC2_BR_DEFAULT_MIN_FREE_SPACE_RESIZE_PERCENT),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_EC2_MAX_FREE_SPACE_RESIZE_PERCENT, CommonConstants.EC2_BR_DEFAULT_MAX_FREE_SPACE_RESIZE_PERCENT),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_PERCENT, CommonConstants.MIN_BR_DEFAULT_FREE_SPACE_PERCENT),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_BYTE, CommonConstants.MIN_BR_DEFAULT_FREE_SPACE_BYTE), //5GB
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_MAINTENANCE_INTERRUPT_TIMEOUT_SECONDS, CommonConstants.RETRY_TIMEOUT_INTERRUPT_MAINTENANCE),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_REFRESH_BACKUP_SIZE_CALCULATION, true),
        SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_REMOVE_BACKUPS_RECOVERY_POINTS, false, ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_REFRESH_TIMEOUT_SECONDS, CommonConstants.TIMEOUT_REPOSITORY_REFRESH),
        SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_SKIP_PERIODIC_REFRESH_ON_TRANSPORTER_BUSY_WITH_JOB, false),
        SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_UPLOAD_CHUNK_SIZE, 5, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_DOWNLOAD_CHUNK_SIZE, 512, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_USE_CA_CERTIFICATE, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_MIN_RETRY_DELAY, 0, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_AUTOSEND_BUNDLES, true, ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_AUTOSEND_BUNDLES_START, null),

        SettingMetadata.createWithRemote(SYSTEM_PRODUCT_INSTALL_NOTIFIED_FOR_BUILD, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_PRODUCT_SKIP_UPDATE_SERVER_SSL_CERTIFICATE_VERIFICATION, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_PRODUCT_REGISTER_STATUS, null, ACCESS.R),
        SettingMetadata.createWithRemote(SYSTEM_PRODUCT_USAGE_STATUS, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_CANNOT_SEND_CRM_BY_SERVER, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_CANNOT_SEND_PRODUCT_USAGE_BY_SERVER, false, ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_REGISTER_LAST_CRM_SENT, null),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_LAST_SENT_TIME, null),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_BEFORE_LICENSE_EXPIRE_SENT, false),
        SettingMetadata.createWithRemote(SYSTEM_PRODUCT_USAGE_ENABLE_DATA_COLLECTION, true, ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_AUTO_UPDATE_RUN_COUNT, 0),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_LIVE_CHAT_STARTED_COUNT, 0),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_SELF_BACKUP_RUN_COUNT, 0),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_JOB_CREATED_FROM_CALENDAR_COUNT, 0),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_GLOBAL_SEARCH_RUN_COUNT, 0),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_API_CALLED_BY_USER_COUNT, 0),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_LOCAL_USER_CREATED_COUNT, 0),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_CUSTOM_ROLE_CREATED_COUNT, 0),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_BRAND_CONFIGURATION_UPDATED_COUNT, 0),
        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_LAST_RESET_COUNTER_TIME, 0),
        SettingMetadata.createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_SCHEDULE, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_CONTACT_EMAIL, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_ALL_TENANT_LOGS, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_MAIN_DATABASE, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_TENANT_DATABASES, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_PRODUCT_QUALIFIED_LEAD_ENABLE, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_BANDWIDTH_THROTTLING_FREQUENCY, CommonConstants.DEFAULT_BANDWIDTH_THROTTLING_TASK_FREQUENCY, ACCESS.RW),

        //LDAP BEGIN
        SettingMetadata.createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_ENABLED, false),
        SettingMetadata.createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_DOMAIN_NAME, null),
        SettingMetadata.createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_PREFERRED_DC, null),
        SettingMetadata.createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_ADMIN_GROUPS, null),
        SettingMetadata.createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_GUEST_GROUPS, null),
        SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_FOLLOW_REFERRALS, "follow", ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_CONNECT_TIMEOUT, CommonConstants.DEFAULT_LDAP_CONNECT_TIMEOUT, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_READ_TIMEOUT, CommonConstants.DEFAULT_LDAP_READ_TIMEOUT, ACCESS.RW),
        //LDAP END

        SettingMetadata.createWithRemote(SYSTEM_SELF_BACKUP_UPDATE_MESSAGE, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_LIVE_CHAT_ENABLE, true, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_LOGGING_MAX_INDEX, 0, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULE_DATETIME, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULE_TIMEZONE, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULE_INITIATED_USER_EMAIL, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_STATE, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_EXPECT_TO_VERSION, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_PRODUCT_UPDATE_LAST_CHECK, null, ACCESS.R),
        SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_CONTINUE_WHEN_SELF_BACKUP_FAILED, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULED_NOTIFY_USERS, true, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_USE_NEW_RETENTION_FOR_NEW_BACKUP_AND_BACKUP_COPY_JOBS, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_UPDATE_FROM_VERSION_NOT_SUPPORT_SCHEDULE_RETENTION_APPROACH, false, ACCESS.RW),

        SettingMetadata.createNoRemote(SYSTEM_ACTIVE_DIRECTORY_DISCOVERY_FREQ, 3600),
        SettingMetadata.createWithRemote(SYSTEM_VMWARE_ESXI_SSH_PORT, CommonConstants.DEFAULT_SSH_PORT, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_VMWARE_SKIP_OUTDATED_TOOLS_CHECKING, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_VMWARE_SKIP_TAG_DISCOVERY, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_INCOMING_REQUESTS, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_OUTGOING_REQUESTS, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_VMWARE_DISCOVERY_VM_DETECT_IPADDRESS_BY_DNS_SKIP, true, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_HYPERV_OPTIMIZE_QUERIES, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_HYPERV_DISCOVERY_HOST_THREAD_COUNT, 3, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_HYPERV_DISCOVERY_VM_THREAD_COUNT, 3, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_MS365_DISCOVERY_ROOT_OBJECTS_THREAD_COUNT, 3, ACCESS.RW),


        SettingMetadata.createWithRemote(SYSTEM_NUTANIX_DISCOVERY_VM_THREAD_COUNT, 3, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_AWS_DISCOVERY_REGION_THREAD_COUNT, 4, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_AWS_DISCOVERY_OTHER_THREAD_COUNT, 4, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_TAPE_DISCOVERY_FREQ, 3600, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TAPE_AUTO_ERASE_EXPIRED, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TAPE_JOB_WAIT_FOR_TIMEOUT, 86400, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TAPE_JOB_EMAIL_WAIT_FOR_TIMEOUT, true, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_PHYSICAL_LVM_SNAPSHOT_ALLOCATION_SIZE, 1024, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_PHYSICAL_SKIP_OS_CHECKING, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_WASABI_OVERRIDE_HOSTNAME, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_PROXMOX_DISCOVERY_HOST_THREAD_COUNT, 3, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_PROXMOX_DISCOVERY_VM_THREAD_COUNT, 3, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_PROXMOX_JOB_ROOT_API_BEHAVIOR, CommonConstants.PROXMOX_API_BEHAVIOR.NORMAL, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_INVENTORY_ALLOW_DUPLICATED, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_INVENTORY_OPTIMIZE_DISCOVERY_TIME, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_INVENTORY_OFFICE365_SKIP_THROTTLED_ITEMS, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_SETTINGS_SOURCE,
            CommonConstants.SETTINGS_SOURCE.CURRENT_TENANT, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_MIN_HEAP_SIZE, CommonConstants.MODERN_TRANSPORTER_MIN_HEAP_MBYTE, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_MAX_HEAP_SIZE, CommonConstants.MODERN_TRANSPORTER_MAX_HEAP_MBYTE, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_STACK_SIZE, CommonConstants.MODERN_TRANSPORTER_THREAD_STACK_KBYTE, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_JOB_HANDLER_MAX_THREAD_COUNT, CommonConstants.MODERN_TRANSPORTER_JOB_HANDLER_MAX_THREAD_COUNT, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_SERVICE_HANDLER_MAX_THREAD_COUNT, CommonConstants.MODERN_TRANSPORTER_SERVICE_HANDLER_MAX_THREAD_COUNT, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_POOL_SIZE, CommonConstants.MODERN_TRANSPORTER_THREAD_POOL_SIZE, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_IDLE_TIMEOUT, CommonConstants.MODERN_TRANSPORTER_IDLE_TIMEOUT, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_ARGUMENTS, "-XX:+HeapDumpOnOutOfMemoryError", ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_JVM_RAM_REQUIREMENT, CommonConstants.MODERN_TRANSPORTER_JVM_RAM_REQUIREMENT, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_JOB_SKIP_ZERO_BYTE, true, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_O365_SUPPRESS_THROTTLING_EVENT, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_EVENT_SKIP_CREATING_EVENT_LIST, null, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_EVENTS_STORE_DAYS, 30, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_WINDOWS_EVENT_INTEGRATION, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_SYSLOG_INTEGRATION, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_HOST, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_PORT, SyslogIntegrationConstants.PORT_UDP, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_TRANSPORT, SyslogIntegrationConstants.TRANSPORT.UDP, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_CONNECT_TIMEOUT, SyslogIntegrationConstants.DEFAULT_CONNECT_TIMEOUT, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_FACILITY, Facility.USER.getCode(), ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_APP_NAME, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_HOSTNAME, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_FORMAT, SyslogIntegrationConstants.DEFAULT_MESSAGE_FORMAT, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_STYLE, SyslogIntegrationConstants.DEFAULT_MESSAGE_STYLE, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_SNMP_INTEGRATION, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_HOST, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_PORT, SnmpIntegrationConstants.PORT_UDP, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_TRANSPORT, SnmpIntegrationConstants.TRANSPORT.UDP, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_REQUEST_TIMEOUT, SnmpIntegrationConstants.DEFAULT_REQUEST_TIMEOUT, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_REQUEST_RETRIES, 0, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_VERSION, SnmpIntegrationConstants.DEFAULT_VERSION, ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_EVENTS_SNMP_LOCAL_ENGINE_ID, null),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_NAME, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_CONTACT, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_LOCATION, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_DESCRIPTION, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_USERNAME, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_PASSWORD, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_ENCRYPTION_PASSWORD, null, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_COMMUNITY_STRING, "public", ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SECURITY_LEVEL, SnmpIntegrationConstants.DEFAULT_SECURITY_LEVEL, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_AUTHENTICATION_PROTOCOL, SnmpIntegrationConstants.DEFAULT_AUTHENTICATION_PROTOCOL, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_PRIVACY_PROTOCOL, SnmpIntegrationConstants.DEFAULT_PRIVACY_PROTOCOL, ACCESS.RW),

        SettingMetadata.createNoRemote(SYSTEM_DATA_CONSISTENCY_CHECK_FINISHED, false),

        SettingMetadata.createWithRemote(SYSTEM_EXCHANGE_ENABLE_DIRECT_RECOVERY, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_OLR_DSAMAIN_MOUNT_PORT, 5000, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_MSP_CONSOLE_LISTENING_PORT, 6702, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_STANDALONE_CONNECT_MSP_CONNECTED, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_MONITORING_AUTO_REMOVE_INACCESSIBLE_ITEM, false, ACCESS.RW),

        SettingMetadata.createNoRemote(SYSTEM_PRODUCT_ALIVE, null),
        SettingMetadata.createNoRemote(SYSTEM_DATABASE_PERFORMANCE_CAPABILITY_CHECKED, null),
        SettingMetadata.createNoRemote(SYSTEM_DATABASE_SIZE_CAPABILITY_CHECKED, null),

        SettingMetadata.createWithRemote(SYSTEM_TIME_CHANGED, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE, CommonConstants.VO_PROCESSING_TYPE.DEFAULT.name(), ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_COUNT, CommonConstants.VO_RETRY_COUNT, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_INTERVAL, 60, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_EXPONENTIAL_RETRY_INTERVAL_FACTOR, CommonConstants.VO_RETRY_INTERVAL_FACTOR, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_VISUAL_NOTIFICATION_SERVICE_DISABLE, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_MONITORING_SERVICE_DISABLE, false, ACCESS.RW),
        SettingMetadata.createNoRemote(SYSTEM_MONITORING_EXCEED_ITEM_COUNT, null),

        SettingMetadata.createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_MAX_LIMIT, 10, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_EXIST_BEHAVIOR, CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT, 150, ACCESS.RW),

        SettingMetadata.createWithRemote(USER_USING_AWS_KEY_MANAGEMENT_SERVICE, false, ACCESS.RW),
        SettingMetadata.createWithRemote(KMS_AWS_ACCOUNT_ID, null, ACCESS.RW),
        SettingMetadata.createWithRemote(KMS_REGION_ID, null, ACCESS.RW),
        SettingMetadata.createWithRemote(KMS_KEY, null, ACCESS.RW),
        SettingMetadata.createWithRemote(IGNORE_ENCRYPTION_WARNING, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVERY_MINUTES_CONFIG, 1, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_MAX_THREAD_CONFIG, 10, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_MT_DATA_INSERT_TENANT_EVENT_BATCH_SIZE_CONFIG, 1000, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME_CONFIG, 1, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_EVERY_TURN_LIMIT_CONFIG, 1000, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_LIMIT_CONFIG, 10000, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_FIRST_TIME_LIMIT_CONFIG, 100, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_DEBUG_MODE_ENABLED, false, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT, 150, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_ALLOW_CONNECTIONS_ONLY_FROM_IPS, false, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_PRODUCT_QUEUE_SSL_CERTIFICATE_TYPE, CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE.SELF_SIGNED, ACCESS.RW),
        SettingMetadata.createWithRemote(SYSTEM_ACTIVE_DIRECT_CONNECT_LISTENING_PORT, 4442, ACCESS.RW),

        SettingMetadata.createWithRemote(SYSTEM_DISABLE_ACTION_CONFIG, null, ACCESS.RW),
        SettingMetadata.createWithRemote(UI_HIDDEN_FEATURES, null, ACCESS.RW)
    );

    /**
     * Defaults for settings
     */
    public static Map<String, SettingMetadata> defaultSettingsMap = new HashMap<String, SettingMetadata>() {
        {
            for (SettingMetadata sm : defaultSettings) {
                // The key is whatever getName returns for the entry. When two entries in
                // defaultSettings have the same name, put replaces the earlier value, so the map
                // holds the later entry while the list still holds both. This means the list size
                // can exceed the map size by the number of repeated names. The value is the same
                // SettingMetadata reference that is in the list, not a copy. Any state changed on
                // that object through one structure is seen through the other. HashMap accepts a
                // null key, so an entry with a null name would be stored under null rather than
                // rejected here.
                put(sm.getName(), sm);
            }
        }
    };

    /**
     * List of default values for system settings that should be exposed only to expert viewer.
     */
    public static List<SettingMetadata> defaultExpertSettings = CollectionUtils.arl(
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_MODE, CommonConstants.SMTP_LOCAL_HOST_MODE.DEFAULT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_NAME, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_SMTP_TLS_VERSION, CommonConstants.SMTP_TLS_VERSION.DEFAULT, ACCESS.RW),
        	SettingMetadata.createWithRemote(SYSTEM_EMAIL_NOTIFICATIONS_SKIP_EVENT_LIST, null, ACCESS.RW),

            SettingMetadata.createWithRemote(HTTP_MAX_UPLOAD_SIZE, 1024 * 1024 * 1024, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_FREE_MEMORY_THRESHOLD, CommonConstants.FREE_MEMORY_THRESHOLD, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PQL_CUSTOM_FILE_NAME, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PQL_CACHE_TTL_HOURS, 8, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_BANDWIDTH_THROTTLING_FREQUENCY, CommonConstants.DEFAULT_BANDWIDTH_THROTTLING_TASK_FREQUENCY, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_ESXI_SSH_PORT, CommonConstants.DEFAULT_SSH_PORT, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_HYPERV_OPTIMIZE_QUERIES, true, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_HYPERV_DISCOVERY_HOST_THREAD_COUNT, 3, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_HYPERV_DISCOVERY_VM_THREAD_COUNT, 3, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_NUTANIX_DISCOVERY_VM_THREAD_COUNT, 3, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_AWS_DISCOVERY_REGION_THREAD_COUNT, 4, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AWS_DISCOVERY_OTHER_THREAD_COUNT, 4, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_DISCOVERY_HOST_THREAD_COUNT, 3, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_DISCOVERY_VM_THREAD_COUNT, 3, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_SKIP_TAG_DISCOVERY, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_INVENTORY_ALLOW_DUPLICATED, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_INVENTORY_OPTIMIZE_DISCOVERY_TIME, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_INVENTORY_OFFICE365_SKIP_THROTTLED_ITEMS, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PHYSICAL_SKIP_OS_CHECKING, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_WASABI_OVERRIDE_HOSTNAME, null, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_INCOMING_REQUESTS, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_OUTGOING_REQUESTS, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_DISCOVERY_VM_DETECT_IPADDRESS_BY_DNS_SKIP, true, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_MS365_DISCOVERY_ROOT_OBJECTS_THREAD_COUNT, 3, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_AUTH_USE_LOCKOUT, true, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_MAX_LOGIN_ATTEMPT_COUNT, 5, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_LOGIN_HISTORY_PERIOD, 5, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_LOCKOUT_TIMEOUT, 15, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_FOLLOW_REFERRALS, "follow", ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_CONNECT_TIMEOUT, CommonConstants.DEFAULT_LDAP_CONNECT_TIMEOUT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_READ_TIMEOUT, CommonConstants.DEFAULT_LDAP_READ_TIMEOUT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ, 24 * 3600, ACCESS.RW),  // 24 hours

            SettingMetadata.createWithRemote(SYSTEM_AUTH_MAX_LOGIN_2FA_ATTEMPT_COUNT, 5, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_LOCKOUT_2FA_TIMEOUT, 15, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_JOB_POOL_QUEUE_LENGTH, 20, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_POOL_THREAD_MIN, 30, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_POOL_THREAD_MAX, 200, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_TEST_TREAT_IMMUTABLE_DAYS_AS_MINUTES, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_TEST_TREAT_KEEP_BACKUP_DAYS_AS_MINUTES, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RESOLVE_HOST_HOSTNAME_ON_TRANSPORTER, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RESOLVE_TRANSPORTER_HOSTNAME_ON_TRANSPORTER, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_SOURCE, true, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET, true, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_NETWORK, true, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_SKIP_OUTDATED_TOOLS_CHECKING, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EXCHANGE_ENABLE_DIRECT_RECOVERY, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_SKIP_MANUAL_TRANSPORTER_DATA_PATH_VALIDATION, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_MAP_NEW_SOURCE_ITEM_SCOPE, CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE.DEFAULT_LOCATION, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_DISK, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_SOURCE_ITEM, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_REPLICA_VM_SUFFIX, "-replica", ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RECOVERED_VM_SUFFIX, "-recovered", ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_FORCE_NORMAL_SNAPSHOT_ON_QUIESCED_FAILURE, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET, true, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_HIDE_MESSAGE_SWITCH_SCHEDULER, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BLOCK_SIZE, CommonConstants.DEFAULT_BLOCK_SIZE, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_DEFAULT_RETENTION_APPROACH, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_SKIP_INFRASTRUCTURE_REFRESH, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_JOB_ROOT_API_BEHAVIOR, CommonConstants.PROXMOX_API_BEHAVIOR.NORMAL, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_OLR_DSAMAIN_MOUNT_PORT, 5000, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MSP_CONSOLE_LISTENING_PORT, 6702, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_STANDALONE_CONNECT_MSP_CONNECTED, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_METADATA_DISABLE_EC2_INSTANCE_ID_UPDATE, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_TASK_POOL_THREAD_MIN, 30, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TASK_POOL_THREAD_MAX, 200, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TASK_POOL_QUEUE_LENGTH, 20, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_EC2_MIN_FREE_SPACE_RESIZE_PERCENT, CommonConstants.EC2_BR_DEFAULT_MIN_FREE_SPACE_RESIZE_PERCENT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_EC2_MAX_FREE_SPACE_RESIZE_PERCENT, CommonConstants.EC2_BR_DEFAULT_MAX_FREE_SPACE_RESIZE_PERCENT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_PERCENT, CommonConstants.MIN_BR_DEFAULT_FREE_SPACE_PERCENT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_BYTE, CommonConstants.MIN_BR_DEFAULT_FREE_SPACE_BYTE, ACCESS.RW), //5GB
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_MAINTENANCE_INTERRUPT_TIMEOUT_SECONDS, CommonConstants.RETRY_TIMEOUT_INTERRUPT_MAINTENANCE, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_REFRESH_BACKUP_SIZE_CALCULATION, true, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_REMOVE_BACKUPS_RECOVERY_POINTS, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_MIN_FREE_SPACE_BYTE, 4l * 1024l * 1024l * 1024l, ACCESS.RW), //4GB
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_MIN_FREE_SPACE_ENFORCE, true, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_REFRESH_TIMEOUT_SECONDS, CommonConstants.TIMEOUT_REPOSITORY_REFRESH, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_SKIP_PERIODIC_REFRESH_ON_TRANSPORTER_BUSY_WITH_JOB, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_UPLOAD_CHUNK_SIZE, 5, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_DOWNLOAD_CHUNK_SIZE, 512, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_USE_CA_CERTIFICATE, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_MIN_RETRY_DELAY, 0, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_SKIP_UPDATE_SERVER_SSL_CERTIFICATE_VERIFICATION, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_USAGE_ENABLE_DATA_COLLECTION, true, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_USAGE_STATUS, null, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_MAX_COUNT, CommonConstants.DATABASE_DEFAULT_BACKUP_MAX_COUNT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_PATH, "userdata", ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_LOGGING_MAX_INDEX, 0, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_ENABLED, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_ENABLED_RESET_IN, 0, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_PASSWORDS, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_API_REQUESTS, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_SOCKET_REQUESTS, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_THREAD_DUMP, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_MAX_TIME_CREATED_STATE, 5, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT, 10, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_THRESHOLD, 50, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_OPTION, CommonConstants.TRANSPORTER_VARIATION_MODE.PERCENTAGE, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_OLD, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_NEW, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_AGENT_INJECTION_SKIP_VC_REDIST, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MIN_CONNECT_TIMEOUT_SECONDS, 0, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MIN_WRITE_TIMEOUT_SECONDS, 0, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MIN_IDLE_TIMEOUT_SECONDS, 0, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_DUPLICATE_UUID, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_USE_SINGLE_WITH_SAN, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PLUGIN_FLR_OPERATION_TIMEOUT_SECONDS, 15 * 60, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_SETTINGS_SOURCE,
                CommonConstants.SETTINGS_SOURCE.CURRENT_TENANT, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_MIN_HEAP_SIZE, CommonConstants.MODERN_TRANSPORTER_MIN_HEAP_MBYTE, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_MAX_HEAP_SIZE, CommonConstants.MODERN_TRANSPORTER_MAX_HEAP_MBYTE, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_STACK_SIZE, CommonConstants.MODERN_TRANSPORTER_THREAD_STACK_KBYTE, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_JOB_HANDLER_MAX_THREAD_COUNT, CommonConstants.MODERN_TRANSPORTER_JOB_HANDLER_MAX_THREAD_COUNT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_SERVICE_HANDLER_MAX_THREAD_COUNT, CommonConstants.MODERN_TRANSPORTER_SERVICE_HANDLER_MAX_THREAD_COUNT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_POOL_SIZE, CommonConstants.MODERN_TRANSPORTER_THREAD_POOL_SIZE, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_IDLE_TIMEOUT, CommonConstants.MODERN_TRANSPORTER_IDLE_TIMEOUT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_ARGUMENTS, "-XX:+HeapDumpOnOutOfMemoryError", ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_JVM_RAM_REQUIREMENT, CommonConstants.MODERN_TRANSPORTER_JVM_RAM_REQUIREMENT, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_JOB_SKIP_ZERO_BYTE, true, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_O365_SUPPRESS_THROTTLING_EVENT, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_EVENT_SKIP_CREATING_EVENT_LIST, null, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_WINDOWS_EVENT_INTEGRATION, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_SYSLOG_INTEGRATION, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_HOST, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_PORT, SyslogIntegrationConstants.PORT_UDP, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_TRANSPORT, SyslogIntegrationConstants.TRANSPORT.UDP, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_CONNECT_TIMEOUT, SyslogIntegrationConstants.DEFAULT_CONNECT_TIMEOUT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_FACILITY, Facility.USER.getCode(), ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_APP_NAME, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_HOSTNAME, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_FORMAT, SyslogIntegrationConstants.DEFAULT_MESSAGE_FORMAT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_STYLE, SyslogIntegrationConstants.DEFAULT_MESSAGE_STYLE, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_SNMP_INTEGRATION, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_HOST, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_PORT, SnmpIntegrationConstants.PORT_UDP, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_TRANSPORT, SnmpIntegrationConstants.TRANSPORT.UDP, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_REQUEST_TIMEOUT, SnmpIntegrationConstants.DEFAULT_REQUEST_TIMEOUT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_REQUEST_RETRIES, 0, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_VERSION, SnmpIntegrationConstants.DEFAULT_VERSION, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_NAME, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_CONTACT, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_LOCATION, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_DESCRIPTION, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_USERNAME, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_PASSWORD, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_ENCRYPTION_PASSWORD, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_COMMUNITY_STRING, "public", ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SECURITY_LEVEL, SnmpIntegrationConstants.DEFAULT_SECURITY_LEVEL, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_AUTHENTICATION_PROTOCOL, SnmpIntegrationConstants.DEFAULT_AUTHENTICATION_PROTOCOL, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_PRIVACY_PROTOCOL, SnmpIntegrationConstants.DEFAULT_PRIVACY_PROTOCOL, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE, CommonConstants.VO_PROCESSING_TYPE.DEFAULT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_COUNT, CommonConstants.VO_RETRY_COUNT, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_INTERVAL, 60, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_EXPONENTIAL_RETRY_INTERVAL_FACTOR, CommonConstants.VO_RETRY_INTERVAL_FACTOR, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VISUAL_NOTIFICATION_SERVICE_DISABLE, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MONITORING_SERVICE_DISABLE, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_MAX_LIMIT, 10, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_EXIST_BEHAVIOR, CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT, 150, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVERY_MINUTES_CONFIG, 1, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_MAX_THREAD_CONFIG, 10, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_INSERT_TENANT_EVENT_BATCH_SIZE_CONFIG, 1000, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT, 150, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_ALLOW_CONNECTIONS_ONLY_FROM_IPS, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_QUEUE_SSL_CERTIFICATE_TYPE, CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE.SELF_SIGNED, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_ACTIVE_DIRECT_CONNECT_LISTENING_PORT, 4442, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME_CONFIG, 1, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_EVERY_TURN_LIMIT_CONFIG, 1000, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_LIMIT_CONFIG, 10000, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_FIRST_TIME_LIMIT_CONFIG, 100, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_DEBUG_MODE_ENABLED, false, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_DISABLE_ACTION_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(UI_HIDDEN_FEATURES, null, ACCESS.RW)
    );
    /**
     * Defaults for settings marked as expert settings
     */
    public static Map<String, SettingMetadata> defaultExpertSettingsMap = new HashMap<String, SettingMetadata>() {
        {
            for (SettingMetadata sm : defaultExpertSettings) {
                // If a name occurs more than once in defaultExpertSettings, the last occurrence
                // wins, because put overwrites by key. Moving a repeated entry changes which
                // SettingMetadata object the map returns, even though the list keeps every
                // occurrence. The stored value is the list's own reference.
                put(sm.getName(), sm);
            }
        }
    };

    
    /**
	 * List of default values for user settings.
	 */
	public static List<SettingMetadata> defaultUserSettings = CollectionUtils.arl(
			SettingMetadata.createWithRemote(USER_UI_JOB_INFO_PORTLET_ALARMS_IS_COLLAPSED, false, ACCESS.RW),
			SettingMetadata.createWithRemote(USER_UI_SB_CONTACT_EMAIL, null, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_UI_SB_INCLUDE_TENANT_LOGS, false, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_UI_SB_INCLUDE_TENANT_DATABASES, false, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_UI_SB_INCLUDE_MAIN_DATABASE, false, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_UI_SB_INCLUDE_REPOSITORY_METADATA, false, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_MT_INFO_SCREEN_SEEN, false, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_MT_TENANT_WIZARD_INFO_INVENTORY_STEP_SEEN, false, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_MT_TENANT_WIZARD_INFO_TRANSPORTER_STEP_SEEN, false, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_MT_TENANT_WIZARD_INFO_REPOSITORY_STEP_SEEN, false, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_MT_TENANT_WIZARD_INFO_USER_STEP_SEEN, false, ACCESS.RW),
            SettingMetadata.createNoRemote(USER_AUTH_SEC_STRING_DATE, null),
            SettingMetadata.createNoRemote(USER_AUTH_SEC_STRING_VALUE, null),

            SettingMetadata.createWithRemote(USER_TRANSPORTER_INFO_SCREEN_SEEN, false, ACCESS.RW),

            SettingMetadata.createWithRemote(USER_FREE_LICENSE_MESSAGE_SEEN, false, ACCESS.RW),

            SettingMetadata.createWithRemote(USER_SELF_BACKUP_UPDATE_MESSAGE_SEEN, false, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_SELF_FULL_BACKUP_FOR_GROUP_MAILBOX_AFTER_SWITCH_TO_EWS_API, true, ACCESS.RW),

            SettingMetadata.createWithRemote(USER_PRODUCT_UPDATE_SKIP_TO_BUILD, null, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_PRODUCT_UPDATE_SEEN_UPDATE_BUILD, null, ACCESS.RW),

            //UI Table settings
            SettingMetadata.createWithRemote(USER_USER_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_ROLE_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_AD_GROUP_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(USER_AD_DOMAINS_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(BANDWIDTH_THROTTLING_RULE_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(EVENTS_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(OVERVIEW_EVENTS_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(JOB_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(INFRASTRUCTURE_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(FILE_FOLDER_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(INVENTORIES_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(TRANSPORTER_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(TRANSPORTER_POOL_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(REPOSITORIES_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(FEDERATED_REPOSITORIES_MEMBER_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(TAPE_DEVICE_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(TAPE_CARTRIDGE_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(TAPE_BACKUP_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(REPOSITORIES_DETAIL_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(BACKUP_OBJECT_DETAIL_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(TAPE_BACKUP_DETAIL_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_SCHEDULE, null, ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_ALERT_HISTORY_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_ALERT_TEMPLATE_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_REPORT_OVERVIEW_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_REPORT_VCENTER_SERVER_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_REPORT_HOST_ALLOCATION_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_REPORT_DATASTORE_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_REPORT_PROTECTION_HOST_ALLOCATION_TABLE_CONFIG, null, ACCESS.RW),
        	SettingMetadata.createWithRemote(USER_DATE_PICKER_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(TENANT_EVENTS_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(TENANT_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(TENANT_LICENSE_TABLE_CONFIG, null, ACCESS.RW)
        );

    /**
     * Defaults for Settings marked as user settings
     */
    public static Map<String, SettingMetadata> defaultUserSettingsMap = new HashMap<String, SettingMetadata>() {
        {
            // This follows the same pattern again: defaultUserSettings must be declared above this
            // field, because static fields are initialized in source order and a null list here
            // breaks class loading. User defaults live in a map separate from the system and
            // expert maps. A string that is used as a key in more than one map does not collide
            // across them. For example, USER_TRANSPORTER_INFO_SCREEN_SEEN and
            // SYSTEM_TRANSPORTER_INFO_SCREEN_SEEN hold the same text,
            // "system.transporter.info.screen.seen", and each map keeps its own entry for it.
            // SYSTEM_SEND_SUPPORT_BUNDLES_SCHEDULE is likewise listed both here and in
            // defaultSettings. The result found for such a key depends on which map the caller
            // consults. Most user entries default to null or false, but
            // USER_SELF_FULL_BACKUP_FOR_GROUP_MAILBOX_AFTER_SWITCH_TO_EWS_API defaults to true.
            // Code that treats a missing user default as false would not match that entry.
            for (SettingMetadata sm : defaultUserSettings) {
                // A later entry with the same name replaces an earlier one in this map, as in the
                // other two maps. The value is the shared SettingMetadata reference from
                // defaultUserSettings.
                put(sm.getName(), sm);
            }
        }
    };

}
