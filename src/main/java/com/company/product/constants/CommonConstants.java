/*
 * Gathers the application's fixed values as static fields and small nested enums: relative folder
 * and file paths, database table and logger names, SQL and JDBC URL templates, timeouts and retry
 * limits, size units, UI setting keys and relative weights for job steps. Nearly all fields are
 * static final and set once during class initialization. Derived values such as PATH_WEBAPP,
 * LINE_BREAK_DOUBLE and ONE_DAY_MILLIS are built from fields declared above them, so a derived
 * field has to stay below its parts. Static final primitives and Strings set from constant
 * expressions are copied into the classes that read them at compile time, so those classes need
 * recompiling after a change. The nested enums pair each constant with a text or number through
 * Lombok's getValue(), and several add lookups from text or from a related enum that fall back to
 * null or a default instead of throwing.
 */
package com.company.product.constants;

import com.company.product.emulation.factory.PluginEmulatorFactory;
import com.company.product.services.plugin.core.PluginProductionFactory;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

public final class CommonConstants {

    /**
     * 65331 lies inside the 1 to 65535 range that MIN_NETWORK_PORT_NUMBER and
     * MAX_NETWORK_PORT_NUMBER set further down; a new value has to stay in that range to be a
     * usable port.
     */
    public static final int LOCK_SOCKET_PORT = 65331;

    public static final String CATALINA_LOADING_APP = "loading";
    /**
     * CATALINA_MAIN_APP is also the last segment of PATH_WEBAPP, so renaming it moves every
     * webapp-based path in this class, from report templates to branding and footer images.
     */
    public static final String CATALINA_MAIN_APP = "default";

    /**
     * The three free-space thresholds are exact powers of two in bytes, 2^30, 2^31 and 2^32, that
     * is 1, 2 and 4 times SIZE_GB; keep them ascending, each one double the one before.
     */
    public static final long MIN_STARTUP_FREE_SPACE = 1073741824L;
    // + 1 gb more than min startup free space
    public static final long MIN_EXIT_MAINTENANCE_MODE_FREE_SPACE = 2147483648L;
    // + 2 gb more than min for exit maintenance mode
    public static final long MIN_WARNING_FREE_SPACE = 4294967296L;

    /**
     * A fraction, not a percent: 0.10f is ten percent. The f suffix is needed because a plain 0.10
     * is a double literal and cannot initialize a float field.
     */
    public static final float FREE_MEMORY_THRESHOLD = 0.10f;

    /**
     * A glob, not a regex: the asterisk stands for the process id in the JVM's default heap-dump
     * file name, such as java_pid1234.hprof, the kind of file written under the option held in
     * MODERN_TRANSPORTER_HEAP_DUMP_OOM.
     */
    public static final String DUMP_FILE_TEMPLATE = "java_pid*.hprof";

    /**
     * A zero-length array has no slots to overwrite, so this one instance can be passed wherever
     * an empty Long[] is needed, for example to List.toArray, which allocates a right-sized array
     * when the given one is too short.
     */
    public static final Long[] EMPTY_LONG = new Long[]{};

    /**
     * Carriage return plus line feed, two characters whatever the host OS; LINE_BREAK_DOUBLE joins
     * two of them into four characters, which leaves an empty line between paragraphs.
     */
    public static final String LINE_BREAK = "\r\n";
    /**
     * The markup form of a line break; in HTML a raw LINE_BREAK renders as a space, and in plain
     * text this tag appears literally, so pick the one that matches the output format.
     */
    public static final String LINE_BREAK_HTML = "<br/>";
    public static final String LINE_BREAK_DOUBLE = LINE_BREAK + LINE_BREAK;

    public static final String LID_SEPARATOR = "_";
    /**
     * Single-character separators; text joined with them must not contain the character itself, or
     * it reads back as extra pieces, e.g. the items "a,b" and "c" joined with ITEM_SEPARATOR split
     * back into three.
     */
    public static final String ITEM_SEPARATOR = ",";

    /**
     * The same object as StandardCharsets.UTF_8, which needs no lookup by name and so cannot raise
     * UnsupportedCharsetException.
     */
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    /**
     * Start and end tags go together around one fragment; an unclosed start tag makes everything
     * after it in the rendered text bold.
     */
    public static final String HTML_BOLD_START = "<b>";
    public static final String HTML_BOLD_END = "</b>";

    /**
     * Plain relative folder names with no separators, so they can be joined to a parent with
     * PATH_SEPARATOR or a File constructor.
     */
    public static final String PATH_BACKUP = "backup-data";
    public static final String PATH_SUPPORT = "support-data";
    public static final String PATH_CALL_HOME_EVENT = "event-data";
    public static final String PATH_PLUGIN_STORAGE = "plugin-data";
    public static final String PATH_FLR_STORAGE = "flr-data";
    public static final String PATH_REPORT_STORAGE = "report-data";
    public static final String PATH_SV_STORAGE = "screenshot-data";
    public static final String PATH_LOGS = "logs";
    public static final String PATH_BRANDING = "branding";
    public static final String PATH_TENANT_DATA = "tenant-data";
    public static final String PATH_CONFIG = "config";
    public static final String PATH_TEMP_DATA = "temp";
    public static final String PATH_PACKAGES = "packages";
    public static final String PATH_SITE_RECOVERY = "site-recovery";
    public static final String PATH_INDEXING_STORAGE = "file-indexing-data";
    public static final String PATH_LOCALIZATION_MODULE = "localization-data";
    public static final String PATH_SKIPPED_ITEMS_REPORT = "skipped-items";
    public static final String PATH_TOMCAT = "tomcat";
    /**
     * These two end with a slash, so a file name is appended directly: PATH_TOMCAT_CONF +
     * "server.xml" gives "tomcat/conf/server.xml".
     */
    public static final String PATH_TOMCAT_CERT = PATH_TOMCAT + "/cert/";
    public static final String PATH_TOMCAT_CONF = PATH_TOMCAT + "/conf/";
    /**
     * No trailing slash here, so every extension of PATH_WEBAPP starts with "/": it expands to
     * "tomcat/webapp/default", and PATH_REPORT_TEMPLATES to "tomcat/webapp/default/templates/".
     */
    public static final String PATH_WEBAPP = PATH_TOMCAT + "/webapp/" + CATALINA_MAIN_APP;
    /**
     * These start with "../", one level above whatever location they are resolved against; the
     * first two end with a slash and PATH_REPORT_TAPES_IMAGES does not, so that one needs a
     * separator before a file name.
     */
    public static final String PATH_REPORT_IMAGES = "../img/reports/";
    public static final String PATH_REPORT_HV_IMAGES = "../img/reports/hv/";
    public static final String PATH_REPORT_TAPES_IMAGES = "../img/reports/entity";
    public static final String PATH_REPORT_TEMPLATES = PATH_WEBAPP + "/templates/";
    public static final String PATH_IMAGE_ENTITY = "entity";

    public static final String FILE_CREDENTIALS_RESET = "forgot_password.txt";
    public static final String FILE_TWO_FA_LOGIN_CODE = "passCode.properties";

    public static final String PREFIX_TMP = "NKV_";

    /**
     * Expands to "userdata/temp", the same text SELF_BACKUP_DOWNLOAD_FOLDER_PATH spells out
     * literally; a change to PATH_TEMP_DATA changes this field but not that one.
     */
    public static final String PATH_TEMP_UPLOAD = "userdata/" + PATH_TEMP_DATA;
    public static final String RESOURCES_AV_CONFIGURATION_PATH = "antivirus/antivirus-configuration.json";
    public static final String EMBEDDED_FONT1 = "fonts/DroidSansFallbackFull-H-01.ttf";

    public static final String FILE_APP_PASSWORD = "app_password.txt";
    /**
     * Equal to the first entry of INITIAL_BRANDING_FILES, built separately from the same pieces,
     * so both change if the background file name changes.
     */
    public static final String INITIAL_PAGE_BACKGROUND = PATH_WEBAPP + "/img/branding/background.jpg";
    public static final String INITIAL_PAGE_ERROR_ICON = PATH_WEBAPP + "/img/ctrl/generic/msgbox.png";

    /**
     * The five webapp branding files, in the same order and with the same file names as the five
     * PATH_DEFAULT_* paths under userdata/branding below: background, logo, tenant logo, footer
     * logo, favicon. The two groups line up by position, so a new file belongs in the same slot of
     * both.
     */
    public static final String[] INITIAL_BRANDING_FILES = new String[]{
            PATH_WEBAPP + "/img/branding/background.jpg",
            PATH_WEBAPP + "/img/branding/logo.png",
            PATH_WEBAPP + "/img/branding/tenant-logo.png",
            PATH_WEBAPP + "/img/branding/footer-logo.png",
            PATH_WEBAPP + "/img/branding/favicon.png"
    };

    public static final String PATH_DEFAULT_BG = "userdata/branding/background.jpg";
    public static final String PATH_DEFAULT_LOGO = "userdata/branding/logo.png";
    public static final String PATH_DEFAULT_TENANT_LOGO = "userdata/branding/tenant-logo.png";
    public static final String PATH_DEFAULT_FOOTER_LOGO = "userdata/branding/footer-logo.png";
    public static final String PATH_DEFAULT_BOOKMARK_ICON = "userdata/branding/favicon.png";

    public static final String PAGE_BACKGROUND_LOADING = PATH_WEBAPP + "/img/views/bg/gradient_bg.jpg";
    public static final String BG_STARTING = PATH_WEBAPP + "/img/views/bg/background_circle.jpg";
    public static final String LOGO = PATH_WEBAPP + "/img/branding/logo_big.png";
    public static final String IMG_FAIL_SYSTEM = PATH_WEBAPP + "/img/branding/graphics_fail.png";

    public static final String ICON_EMAIL = PATH_WEBAPP + "/img/views/icons/footer/icon-email-small.png";
    public static final String ICON_PHONE = PATH_WEBAPP + "/img/views/icons/footer/icon-headphones-small.png";
    public static final String ICON_LOADING = PATH_WEBAPP + "/img/views/loading/loading.gif";
    public static final String IMG_MAINTENANCE = PATH_WEBAPP + "/img/views/bg/update_overview_bg.png";

    public static final String PATH_DEFAULT_HIVE = "8A9E9ED539CE76990139CE7699210000";
    /**
     * Extensions without a leading dot, like the FILE_EXTENSION_* group further down and unlike
     * the SUFFIX_* and BACKUP_FILE_* values, which include it.
     */
    public static final String EXT_LICENSE = "license";
    public static final String EXT_PROFILE = "profile";

    /**
     * Colours are text of the form "R,G,B" with three decimal components from 0 to 255, e.g.
     * "17,17,17" is a dark grey, and opacities are decimal text from 0 to 1. Both are strings, so
     * a reader has to split or parse them before any arithmetic.
     */
    public static final String DEFAULT_HEADER_FOOTER_COLOR = "17,17,17";
    public static final String DEFAULT_HEADER_FOOTER_OPACITY = "0.4";
    public static final String DEFAULT_MAIN_BODY_COLOR = "103,103,103";
    public static final String DEFAULT_MAIN_BODY_OPACITY = "0.95";
    public static final String DEFAULT_NAVIGATION_BG_COLOR = "0,29,64";
    public static final String DEFAULT_NAVIGATION_ACTIVE_ITEM_BG_COLOR = "57,51,102";
    public static final String DEFAULT_NAVIGATION_ACTIVE_ITEM_COLOR = "255,255,255";
    public static final String DEFAULT_NAVIGATION_ACTIVE_ACCENT_BG_COLOR = "0,114,250";
    public static final String DEFAULT_NAVIGATION_ITEM_COLOR = "99,132,169";

    /**
     * Numeric defaults held as text; "10" and "3" must stay bare digits so Integer.parseInt
     * accepts them, because spaces or units would make it throw NumberFormatException.
     */
    public static final String DEFAULT_SYSTEM_EMAIL_NOTIFICATION_FREQUENCY = "10";
    public static final String DEFAULT_SYSTEM_EMAIL_NOTIFICATIONS_PER_HOUR = "3";

    public static final String FILE_UD_CONFIGURATION = "config.properties";
    public static final String CONFIG_IS_PRODUCTION = "flag.production";
    public static final String TRANSPORTER_CA_CERTIFICATE_FILE_NAME = "CA-Certificate.pem";
    public static final String FILE_MAINTENANCE_MODE = "maintenance_mode";

    public static final String CONFIG_TRANSPORTER_PORT1 = "transporter.port1";
    public static final String CONFIG_TRANSPORTER_RANGE1_START = "transporter.range1Start";
    public static final String CONFIG_TRANSPORTER_RANGE1_END = "transporter.range1End";
    public static final String CONFIG_SYSTEM_LANG = "system.lang";
    /**
     * "system.mt" is the same setting name that MULTITENANCY_MODE_CHECK_QUERY selects from
     * SETTINGS; changing one without the other makes them read different settings.
     */
    public static final String CONFIG_SYSTEM_MT = "system.mt";
    public static final String CONFIG_CALLHOME_AUTOSEND_BUNDLES = "callhome.autosendBundles";
    public static final String CONFIG_MED = "med";
    public static final String CONFIG_LICENSE_UUID = "licenseUuid";
    public static final String CONFIG_SKIP_UPGRADE_TRANSPORTERS_ON_START = "transporter.skip.upgrade.on.start";


    /**
     * Section names of a backup, each a distinct lower-case hyphenated string, so they can serve
     * as map keys or file names without escaping.
     */
    public static final String BACKUP_TENANTS = "tenants";
    public static final String BACKUP_USERDATA_SETTINGS = "userdata-settings";
    public static final String BACKUP_DATABASE_SETTINGS = "database-settings";
    public static final String BACKUP_PLUGIN_SETTINGS = "plugin-settings";
    public static final String BACKUP_BRANDING_SETTINGS = "branding-settings";
    public static final String BACKUP_TENANT_DATA_SETTINGS = "tenant-data-settings";
    public static final String BACKUP_EXTERNAL_SETTINGS = "external-settings";
    public static final String BACKUP_FILE_INDEXING_DATA_SETTINGS = "file-indexing-data-settings";

    public static final String HB_CONFIG = "config/updater.hibernate.cfg.xml";
    public static final String DB_INITIAL_SCHEMA = "database-migration/db-initial-3.0.0.xml";
    public static final String DB_CHANGELOG_SCHEMA = "database-migration/db-changelog-master.xml";

    public static final int TIMEOUT_DS_CLOSE = 2000;

    /**
     * Returns two columns in one row: the database server's current time as whole Unix seconds,
     * cut to int by the cast, and the stored alive value. Taking the time from the database lets
     * both values come from one clock. A missing setting yields no row at all, not a row with
     * null.
     */
    public static final String PRODUCT_ALIVE_CHECK_QUERY = "select cast(extract(epoch from now()) as int), VALUE from SETTINGS where NAME = 'system.product.alive'";
    /**
     * Each check query selects one VALUE column by NAME; zero rows means the setting is absent,
     * which a reader has to tell apart from a row holding an empty value.
     */
    public static final String PRODUCT_VERSION_CHECK_QUERY = "select VALUE from SETTINGS where NAME = 'system.product.version'";
    public static final String MULTITENANCY_MODE_CHECK_QUERY = "select VALUE from SETTINGS where NAME = 'system.mt'";
    public static final String DB_ENCRYPTION_CHECK_QUERY = "select VALUE from SETTINGS where NAME = 'system.encryption.test'";
    /**
     * Placeholder order is reversed against the text: index 0 is the setting name and index 1 the
     * new value. No quotes surround the placeholders, so quoted literals have to come from the
     * caller.
     */
    public static final String PRODUCT_CONFIGURATION_SAVE_SQL = "update SETTINGS set VALUE = {1} where NAME = {0}";

    /**
     * Positional placeholders: {0} host, {1} port. If filled with java.text.MessageFormat, a
     * numeric port such as 5432 prints as "5,432" under Locale.US, so pass it as a string.
     */
    public static final String POSTGRESQL_SERVER_JDBC_URL_TEMPLATE = "jdbc:postgresql://{0}:{1}/";
    public static final String POSTGRESQL_DATABASE_JDBC_URL_TEMPLATE = "jdbc:postgresql://{0}:{1}/{2}?useUnicode=true&amp;characterEncoding=UTF-8";
    /**
     * Like the PostgreSQL server template but with the scheme as {0}, which shifts the host to {1}
     * and the port to {2}.
     */
    public static final String SERVER_JDBC_URL_TEMPLATE = "jdbc:{0}://{1}:{2}/";
    public static final String DATABASE_JDBC_URL_REGEX = "jdbc:(.+?)://(.+?):(\\d+?)/(.+?)\\?";

    /**
     * Hibernate dialect class names kept as text, so a misspelling fails only when the class is
     * loaded by name at run time, not at compile time.
     */
    public static final String POSTGRESQL_DIALECT = "org.hibernate.dialect.PostgreSQL82Dialect";
    public static final String H2_DIALECT = "org.hibernate.dialect.H2Dialect";

    /**
     * PostgreSQL's SQLSTATE for a rejected password; comparing it with SQLException.getSQLState()
     * separates a wrong password from other connection failures.
     */
    public static final String POSTGRESQL_SQLSTATE_INVALID_PASSWORD = "28P01";

    public static final String LOG_CONFIG = "config/log4j2.xml";
    /**
     * Logger names are matched as exact, case-sensitive text, and LOG_NAME_PERFORMANCE is lower
     * case while the rest are capitalised. With Log4j 2, a name that no logger in the
     * configuration file declares inherits the root logger's settings instead of failing.
     */
    public static final String LOG_NAME_MAIN = "Main";
    public static final String LOG_NAME_EXCEPTION = "Exception";
    public static final String LOG_NAME_INVENTORY = "Inventory";
    public static final String LOG_NAME_JOBS = "Jobs";
    public static final String LOG_NAME_LICENSING = "Licensing";
    /**
     * In Log4j 2 the dot is a hierarchy separator, so these two names are children of a logger
     * named "System" and inherit its settings unless configured themselves.
     */
    public static final String LOG_NAME_SYSTEM_OUT = "System.out";
    public static final String LOG_NAME_SYSTEM_ERR = "System.err";
    public static final String LOG_NAME_TS = "Transporter";
    public static final String LOG_NAME_FLR = "Flr";
    public static final String LOG_NAME_EXPORT_BACKUP = "ExportBackup";
    public static final String LOG_NAME_MT = "Mt";
    public static final String LOG_NAME_WEB_REQUEST = "WebRequest";
    public static final String LOG_NAME_SOCKET_REQUEST = "SocketRequest";
    public static final String LOG_NAME_BACKUP = "Backup";
    public static final String LOG_NAME_DUMP = "Dump";
    public static final String LOG_NAME_ICT = "Ict";
    public static final String LOG_NAME_SELF_BACKUP = "SelfBackup";
    public static final String LOG_NAME_LOCKING = "Locking";
    public static final String LOG_NAME_BANDWIDTH_THROTTLING = "BandwidthThrottling";
    public static final String LOG_NAME_USERS_ROLES = "UsersRoles";
    public static final String LOG_NAME_TRUNCATION = "LogTruncation";
    public static final String LOG_NAME_AUTO_UPDATE = "AutoUpdate";
    public static final String LOG_NAME_TAPE = "Tape";
    public static final String LOG_NAME_APTARE_DATA_COLLECTOR = "AptareDataCollector";
    public static final String LOG_NAME_TENANT_DISCOVERY = "TenantDiscovery";
    public static final String LOG_NAME_MSP_CONNECTION = "MSPConnection";
    public static final String LOG_NAME_MONITORING = "Monitoring";
    public static final String LOG_NAME_SCAN_SERVER = "ScanServer";
    public static final String LOG_NAME_BACKUP_LIFECYCLE = "BackupLifecycle";
    public static final String LOG_NAME_MT_DATA_COLLECTION = "MtDataCollection";
    public static final String LOG_NAME_PERFORMANCE = "performance";
    public static final String LOG_NAME_DIRECT_CONNECT = "DirectConnect";

    /**
     * Path fragments that each begin with "/" and have no trailing slash, so joining two gives one
     * separator, e.g. URL_ROOT_MAIN + URL_MAIN_VIEW is "/c/main". URL_WELCOME is a file name
     * rather than a view path.
     */
    public static final String URL_ROOT_MAIN = "/c";
    public static final String URL_ROOT_TENANT = "/t";
    public static final String URL_MAIN_VIEW = "/main";
    public static final String URL_LOGIN_VIEW = "/login";
    public static final String URL_OPEN_API = "/openApi";
    public static final String URL_JOB_EDITOR_VIEW = "/jobEditor";
    public static final String URL_CONFIGURATION_VIEW = "/configuration";
    public static final String URL_MT_VIEW = "/mt";
    public static final String URL_API = "/api";
    public static final String URL_ROUTER = "/router";
    public static final String URL_WELCOME = "/index.jsp";
    public static final String URL_ACTIVITIES_VIEW = "/activities";
    public static final String URL_CALENDAR_VIEW = "/calendar";
    public static final String URL_GLOBAL_SEARCH_VIEW = "/globalsearch";
    public static final String URL_AUTO_UPDATING_VIEW = "/autoUpdating";
    public static final String URL_TENANT_EDITOR_VIEW = "/tenantEditor";
    public static final String URL_MONITORING_VIEW = "/monitoring";
    public static final String URL_OVERVIEW_VIEW = "/overview";
    public static final String URL_BMR_VIEW = "/bmr";
    public static final String URL_BMR_CREATE_BOOTABLE_MEDIA_VIEW = "/bmrCreateBootableMedia";
    public static final String URL_STATIC_VIEW = "/static";
    public static final String ULR_SETUP_RTR_SERVICE_VIEW = "/setupRtrService";


    /**
     * View names all end in "View" and are separate strings from the URL_* paths;
     * VIEW_ERROR_LOGIN_2FA below is the one bare name, "error".
     */
    public static final String VIEW_MT_DASHBOARD = "mtDashboardView";
    public static final String VIEW_NEW_MT_DASHBOARD = "mtNewDashboardView";
    public static final String VIEW_JOB_DASHBOARD = "jobDashboardView";
    public static final String VIEW_LOGIN = "loginView";
    public static final String VIEW_JOB_EDITOR = "jobEditorView";
    public static final String VIEW_CONFIGURATION = "configurationView";
    public static final String VIEW_ACTIVITIES = "activitiesView";
    public static final String VIEW_MONITORING = "monitoringView";
    public static final String VIEW_GLOBAL_SEARCH = "globalSearchView";
    public static final String VIEW_CALENDAR = "calendarView";
    public static final String VIEW_AUTO_UPDATING = "autoUpdatingView";
    public static final String VIEW_TENANT_EDITOR = "tenantEditorView";
    public static final String VIEW_OVERVIEW = "overviewView";
    public static final String VIEW_BMR = "bmrView";
    public static final String VIEW_BMR_CREATE_BOOTABLE_MEDIA = "bmrCreateBootableMediaView";
    public static final String VIEW_SETUP_RTR_SERVICE = "setupRtrServiceView";

    public static final String VIEW_ERROR_LOGIN_2FA = "error";

    public static final String TABLE_STATE_ALERT = "StateAlerts";
    public static final String TABLE_LICENSE = "Licenses";
    public static final String TABLE_LICENSING_STATUS = "LicensingStatus";
    public static final String TABLE_IDENTITY_INFO = "IdentityInfo";
    public static final String TABLE_LICENSING_JOB_STATUS = "LicensingJobStatuses";
    public static final String TABLE_SUPPORT_BUNDLE = "SupportBundles";
    public static final String TABLE_SUPPORT_BUNDLE_ERROR = "SupportBundleErrors";

    public static final String TABLE_JOB_EXECUTIONS = "JobExecutions";

    public static final String TABLE_RNODES = "RemoteNodes";
    public static final String TABLE_RNODES_STATE = "RemoteNodesStateInfo";
    public static final String TABLE_RNODES_RUNTIME = "RemoteNodesRuntimeInfo";
    public static final String TABLE_TRANSPORTER_POOL = "TransporterPool";
    public static final String TABLE_NOTIFICATIONS = "Notifications";
    public static final String TABLE_NOTIFICATION_ATTACHMENTS = "NotificationAttachments";

    public static final String TABLE_JOB = "Jobs";
    public static final String TABLE_JOB_SCHEDULE_PROPERTIES = "JobScheduleProperties";
    public static final String TABLE_JOB_OPTIONS = "JobOptions";
    public static final String TABLE_VOLATILE_OBJECT = "VolatileObjects";
    public static final String TABLE_JOB_OBJECT_RUNTIME_INFO = "JobObjectRuntimeInfo";
    public static final String TABLE_IP_ACCESS_CONTROL = "IpAccessControl";
    public static final String TABLE_FILE_INDEXING_SAVEPOINT = "FileIndexingSavepoints";
    public static final String TABLE_FILE_INDEXING_DISK_VOLUME_INFO = "FileIndexingDiskVolumeInfo";

    public static final String TABLE_REAL_TIME_REPLICATION_JOB_RETENTION = "RealtimeReplicationJobRetention";

    public static final String JOB_STATISTICS = "JobStatistics";
    public static final String JOB_SUMMARY_OBSERVATION = "JobSummaryObservation";
    public static final String JOB_DATA_COPY_REPORT = "JobDataCopyReport";
    public static final String JOB_SUMMARY_TO_DAILY_OBSERVATIONS = "JobSummaryToDailyObservations";
    public static final String JOB_SUMMARY_TO_RUN_OBSERVATIONS = "JobSummaryToRunObservations";
    public static final String JOB_EXECUTION_SUMMARY = "JobExecutionSummary";
    public static final String JOB_EXECUTION_SUMMARY_TO_SOURCE_RNODES = "JobExecutionSummaryToSourceRemoteNodes";
    public static final String JOB_EXECUTION_SUMMARY_TO_TARGET_RNODES = "JobExecutionSummaryToTargetRemoteNodes";
    public static final String JOB_SOURCE_LU_TO_TARGETS = "JobSourceLuToTargets";

    public static final String JOB_EXECUTION_STEPS = "JobExecutionSteps";
    public static final String JOB_LOGICAL_STEPS = "JobLogicalSteps";

    public static final String TABLE_JOB_SOURCE_INFO = "JobSourceInfos";
    public static final String TABLE_JOB_OBJECT = "JobObjects";
    public static final String TABLE_JOB_OBJECT_COMPONENT_MAPPING = "JobObjectComponentMappings";

    public static final String TABLE_CHILD_JOB_OBJECT = "ChildJobObjects";
    public static final String TABLE_CHILD_JOB_OBJECT_COMPONENT_MAPPING = "ChildJobObjectComponentMappings";

    /**
     * The failover and failback groups each have the same four child tables, for objects,
     * component mappings, containers and excluded ids, so a column added to one group usually has
     * a twin in the other.
     */
    public static final String TABLE_SITE_RECOVERY_ACTION = "SiteRecoveryActions";
    public static final String TABLE_SITE_RECOVERY_WAIT_ACTION_DETAILS = "SiteRecoveryWaitActionDetails";
    public static final String TABLE_SITE_RECOVERY_RUN_STOP_JOB_ACTION_DETAILS = "SiteRecoveryRunStopJobActionDetails";
    public static final String TABLE_SITE_RECOVERY_RUN_STOP_JOB_ACTION_DETAILS_JOBS = "SiteRecoveryRunStopJobActionDetailsJobs";
    public static final String TABLE_SITE_RECOVERY_START_STOP_VM_ACTION_DETAILS = "SiteRecoveryStartStopVmActionDetails";
    public static final String TABLE_SITE_RECOVERY_START_STOP_VM_ACTION_DETAILS_OBJECT = "SiteRecoveryStartStopVmActionDetailsObjects";
    public static final String TABLE_SITE_RECOVERY_START_STOP_VM_ACTION_DETAILS_CONTAINER = "SiteRecoveryStartStopVmActionDetailsContainers";
    public static final String TABLE_SITE_RECOVERY_START_STOP_VM_ACTION_DETAILS_EXCLUDED_VID = "SiteRecoveryStartStopVmActionDetailsExcludedVid";
    public static final String TABLE_SITE_RECOVERY_FAILOVER_ACTION_DETAILS = "SiteRecoveryFailoverActionDetails";
    public static final String TABLE_SITE_RECOVERY_FAILOVER_ACTION_DETAILS_OBJECT = "SiteRecoveryFailoverActionDetailsObjects";
    public static final String TABLE_SITE_RECOVERY_FAILOVER_ACTION_DETAILS_OBJECT_COMPONENT_MAPPING = "SiteRecoveryFailoverActionDetailsObjectComponentMappings";
    public static final String TABLE_SITE_RECOVERY_FAILOVER_ACTION_DETAILS_CONTAINER = "SiteRecoveryFailoverActionDetailsContainers";
    public static final String TABLE_SITE_RECOVERY_FAILOVER_ACTION_DETAILS_EXCLUDED_VID = "SiteRecoveryFailoverActionDetailsExcludedVid";
    public static final String TABLE_SITE_RECOVERY_SEND_EMAIL_ACTION_DETAILS = "SiteRecoverySendEmailActionDetails";
    public static final String TABLE_SITE_RECOVERY_SEND_EMAIL_ACTION_DETAILS_ATTACHMENT = "SiteRecoverySendEmailActionDetailsAttachments";
    public static final String TABLE_SITE_RECOVERY_ATTACH_DETACH_REPO_ACTION_DETAILS = "SiteRecoveryAttachDetachRepoActionDetails";
    public static final String TABLE_SITE_RECOVERY_CHECK_CONDITION_ACTION_DETAILS = "SiteRecoveryCheckConditionActionDetails";
    public static final String TABLE_SITE_RECOVERY_FAILBACK_ACTION_DETAILS = "SiteRecoveryFailbackActionDetails";
    public static final String TABLE_SITE_RECOVERY_FAILBACK_ACTION_DETAILS_OBJECT = "SiteRecoveryFailbackActionDetailsObjects";
    public static final String TABLE_SITE_RECOVERY_FAILBACK_ACTION_DETAILS_OBJECT_COMPONENT_MAPPING = "SiteRecoveryFailbackActionDetailsObjectComponentMappings";
    public static final String TABLE_SITE_RECOVERY_FAILBACK_ACTION_DETAILS_CONTAINER = "SiteRecoveryFailbackActionDetailsContainers";
    public static final String TABLE_SITE_RECOVERY_FAILBACK_ACTION_DETAILS_EXCLUDED_VID = "SiteRecoveryFailbackActionDetailsExcludedVid";
    public static final String TABLE_SITE_RECOVERY_RUN_SCRIPT_ACTION_DETAILS = "SiteRecoveryRunScriptActionDetails";
    public static final String TABLE_SITE_RECOVERY_ACTION_EXECUTIONS = "SiteRecoveryActionExecutions";
    public static final String TABLE_SITE_RECOVERY_ACTION_ITEM_EXECUTIONS = "SiteRecoveryActionItemExecutions";

    public static final String TABLE_JOB_LU_TO_TRANSPORTER_MAPPING = "JobLuToTransporterMapping";
    public static final String TABLE_SAVEPOINT = "Savepoints";
    public static final String TABLE_SAVEPOINT_DISK = "SavepointDisks";
    public static final String TABLE_SAVEPOINT_NIC = "SavepointNics";
    public static final String TABLE_JOURNAL_RECOVERY_POINTS = "RealtimeRecoveryPoint";
    public static final String TABLE_SAVEPOINT_ENCRYPTION_OPTIONS = "SavepointEncryptionOptions";

    public static final String TABLE_BACKUP_REPOSITORY = "BackupRepositories";
    public static final String TABLE_BACKUP_REPOSITORY_STATS = "BackupRepositoryStats";
    public static final String TABLE_BACKUP_REPOSITORY_MAINTENANCE_INFO = "BackupRepositoryMaintenanceInfo";
    public static final String TABLE_BACKUP_REPOSITORY_STATE = "BackupRepositoryStateInfo";
    public static final String TABLE_BACKUP_REPOSITORY_MAINTENANCE_EXECUTIONS = "MaintenanceExecutions";
    public static final String TABLE_BACKUP_OBJECT = "BackupObjects";

    public static final String TABLE_BACKUP_OBJECT_STATS = "BackupObjectStats";
    public static final String TABLE_BACKUP_OBJECT_VM_INFO = "BackupObjectVmInfo";
    public static final String TABLE_BACKUP_OBJECT_STATE_INFO = "BackupObjectStateInfo";

    public static final String TABLE_GROUPS = "Groups";
    public static final String TABLE_USERS = "Users";
    public static final String TABLE_USER_TWO_FA_INFO = "UserTwoFaInfo";

    public static final String TABLE_ROLES = "Roles";

    public static final String TABLE_AD_GROUP = "ADGroups";
    public static final String TABLE_AD_DOMAIN = "ADDomains";

    /**
     * PostgreSQL folds unquoted identifiers to lower case, so "Settings" here and SETTINGS in the
     * query strings above refer to the same table only when neither is double-quoted in SQL.
     */
    public static final String TABLE_SETTINGS = "Settings";

    public static final String TABLE_MSP = "MSPs";

    public static final String TABLE_TENANT = "Tenants";

    // Remote Tenant Info
    public static final String TABLE_REMOTE_TENANT_INFO = "RemoteTenantInfo";

    public static final String TABLE_TENANT_DRAFT = "TenantDrafts";
    public static final String TABLE_TENANT_INVENTORY_REFERENCE = "TenantInventoryReferences";
    public static final String TABLE_TENANT_STATE = "TenantStateInfo";
    public static final String TABLE_TENANT_STATS = "TenantStatsInfo";
    public static final String TABLE_TENANT_LICENSE = "TenantLicenseAllocationInfo";
    public static final String TABLE_TENANT_TO_LABEL = "TenantToLabel";
    public static final String TABLE_LABEL = "Label";
    public static final String TABLE_TENANT_TO_RNODES = "TenantToRemoteNode";
    public static final String TABLE_TENANT_REPOSITORY_REFERENCE = "TenantRepositoryReferences";

    // Activities
    public static final String TABLE_TENANT_ACTIVITIES = "TenantActivities";
    public static final String TABLE_TENANT_EVENTS = "TenantEvents";
    public static final String TABLE_TENANT_STATISTICS = "TenantStatistics";
    public static final String TABLE_TENANT_LICENSES = "TenantLicenses";

    public static final String TABLE_CREDENTIAL = "Credentials";
    public static final String TABLE_RE_IP_RULES = "ReIpRules";
    public static final String TABLE_NETWORK_MAPPINGS = "NetworkMappings";

    public static final String TABLE_SCAN_SERVERS = "ScanServers";

    public static final String TABLE_ACTIVITY = "Activity";
    public static final String TABLE_ACTIVITY_RECOVERY = "ActivityRecovery";
    public static final String TABLE_ACTIVITY_JOB_RUN = "ActivityJobRun";
    public static final String TABLE_ACTIVITY_BACKUP_REPO_MAINTENANCE = "ActivityBackupRepoMaintenance";
    public static final String TABLE_ACTIVITY_BACKUP_OBJECT_VERIFICATION = "ActivityBackupObjectVerification";
    public static final String TABLE_ACTIVITY_EXPORT_BACKUP = "ActivityExportBackup";
    public static final String TABLE_ACTIVITY_SELF_BACKUP = "ActivitySelfBackup";
    public static final String TABLE_ACTIVITY_TAPE = "ActivityTape";
    public static final String TABLE_ACTIVITY_BMR = "ActivityBmr";
    public static final String TABLE_ACTIVITY_BACKUP_REPO_MIGRATION = "ActivityBackupRepoMigration";
    public static final String TABLE_ACTIVITY_SETUP_RTR_SERVICE = "ActivitySetupRtrService";

    public static final String TABLE_JOB_OPTIONS_EXCLUDED_VID = "JobOptionsExcludedVid";
    public static final String TABLE_JOB_OPTIONS_RE_IP_RULES = "JobOptionsReIpRules";
    public static final String TABLE_JOB_OPTIONS_NETWORK_MAPPINGS = "JobOptionsNetworkMappings";

    public static final String TABLE_TAPE_LOCATIONS = "TapeLocations";
    public static final String TABLE_TAPE_MEDIA_POOLS = "TapeMediaPools";
    public static final String TABLE_TAPE_DEVICES = "TapeDevices";
    public static final String TABLE_TAPE_DEVICES_STATE = "TapeDevicesStateInfo";
    public static final String TABLE_TAPE_LIBRARY_DRIVES = "TapeLibraryDrives";
    public static final String TABLE_TAPE_LIBRARY_SLOTS = "TapeLibrarySlots";
    public static final String TABLE_TAPE_CARTRIDGES = "TapeCartridges";
    public static final String TABLE_TAPE_LIBRARY_CHANGERS = "TapeLibraryChangers";
    public static final String TABLE_TAPE_BACKUP = "TapeBackups";

    public static final String TABLE_SELF_BACKUP_TARGETS = "SelfBackupTargets";
    public static final String TABLE_SELF_BACKUP_OPTIONS = "SelfBackupOptions";
    public static final String TABLE_SELF_BACKUP_EXECUTIONS = "SelfBackupExecutions";

    public static final String TABLE_BANDWIDTH_THROTTLING_RULES = "BandwidthThrottlingRules";
    public static final String TABLE_BANDWIDTH_THROTTLING_TARGETS = "BandwidthThrottlingTargets";

    public static final String TABLE_AUTO_UPDATE_EXECUTIONS = "AutoUpdateExecutions";

    public static final String TABLE_POLICY_RULE_GROUPS = "PolicyRuleGroups";
    public static final String TABLE_POLICY_RULES = "PolicyRules";

    public static final String TABLE_VIRTUAL_CONTAINER = "VirtualContainers";

    public static final String TABLE_PRODUCT_QUALIFIED_LEAD_BUTTONS = "ProductQualifiedLeadButtons";


    public static final String TABLE_JOB_EXECUTION_STEP_LOG = "JobExecutionStepLog";
    public static final String TABLE_ALARM_TRACKING = "AlarmTracking";

    public static final String TABLE_AUTOMATION_WORKFLOW = "ExpertAutomationWorkflow";
    public static final String TABLE_AUTOMATION_RUN_SHELL_SCRIPT_ACTION = "ExpertAutomationRunShellScriptAction";

    public static final String TABLE_CERTIFICATE = "Certificates";
    public static final String TABLE_QUEUE_CERTIFICATE = "QueueCertificates";

    // collections
    public static final String BACKUP_OBJECT_FEDERATED_REPOSITORY_MEMBER = "BackupObjectFederatedRepositoryMembers";

    /**
     * PATH_SEPARATOR and PATH_SEPARATOR_FLR hold the same "/" but are separate fields;
     * PATH_UI_SEPARATOR, with spaces around ">", is for display text such as "Jobs > Backup".
     */
    public static final String PATH_SEPARATOR = "/";
    public static final String PATH_UI_SEPARATOR = " > ";
    public static final String PATH_SEPARATOR_FLR = "/";
    /**
     * Two slashes, the form a joined path takes when both halves carry a separator, e.g. "a/" +
     * "/b".
     */
    public static final String DOUBLE_PATH_SEPARATOR_FLR = PATH_SEPARATOR_FLR + PATH_SEPARATOR_FLR;
    /**
     * A one-character string: the Java escape "\\" is a single backslash, and
     * DOUBLE_BACK_SLASH_FLR is two. As a regular expression the two-character value matches one
     * literal backslash, so it suits String.split or replaceAll; String.replace takes plain text,
     * where the one-character value matches one backslash.
     */
    public static final String BACK_SLASH_FLR = "\\";
    public static final String DOUBLE_BACK_SLASH_FLR = BACK_SLASH_FLR + BACK_SLASH_FLR;

    /**
     * Locale.US prints as "en_US", which is in SUPPORTED_LANGUAGES, so the default locale always
     * passes a membership check on that set.
     */
    public static final Locale DEFAULT_LOCALE = Locale.US;
    /**
     * Tags use language_COUNTRY with an underscore, the format of Locale.toString(), not the
     * hyphenated form of Locale.toLanguageTag(); lookups are exact and case-sensitive, so "en-US"
     * or "EN_US" are not members. The set is filled by an instance initializer inside an anonymous
     * HashSet subclass, and its iteration order is unspecified.
     */
    public static final Set<String> SUPPORTED_LANGUAGES = new HashSet<String>() {{
        add("en_US");
        add("fr_FR");
        add("tr_TR");
        add("de_DE");
        add("ru_RU");
        add("it_IT");
        add("es_ES");
    }};

    /**
     * Raw Class references to the production and emulator plugin factories; a class literal loads
     * the class but does not run its static initializers.
     */
    public static final Class defaultPluginFactory = PluginProductionFactory.class;
    public static final Class defaultDebugPluginFactory = PluginEmulatorFactory.class;

    public static final int TIMEOUT_WAIT_STEPS = 1000;
    public static final int TIMEOUT_WAIT_FAST_STEPS = 500;
    public static final int TIMEOUT_DUMP_STATS = 5000;
    public static final int TIMEOUT_DUMP_FAST_STATS = 500;
    /**
     * TIMEOUT_REPORT_DATA_COPY and TIMEOUT_REPORT_DATA_COPY_IN_SECONDS express the same 15 seconds
     * in milliseconds and in seconds, so they have to change together.
     */
    public static final int TIMEOUT_REPORT_DATA_COPY = 15000;
    public static final int TIMEOUT_REPORT_DATA_COPY_IN_SECONDS = 15;

    /**
     * 16 × TIMEOUT_DUMP_STATS = 16 × 5000 = 80,000; it follows any change to TIMEOUT_DUMP_STATS
     * automatically.
     */
    public static final int TIMEOUT_NEW_PROGRESS_ARRIVES_EACH = TIMEOUT_DUMP_STATS * 16;
    public static final int TIMEOUT_WAIT_STOP_BEFORE_REMOVE = 12 * 1000; // set 12 seconds
    /**
     * The product 15 * 1000 is computed in int and then widened to long; a product above
     * 2,147,483,647 would need a long operand such as 1000L to avoid wrapping first.
     */
    public static final long TIMEOUT_EDIT_JOB_LOCK = 15 * 1000; // set 15 seconds
    public static final long TIMEOUT_EDIT_TENANT_LOCK = 15 * 1000; // set 15 seconds
    public static final int TIMEOUT_SMTP_CONNECT = 7000; // TCP connect timeout
    public static final int TIMEOUT_SMTP_IO = 2 * 60 * 1000; // SMTP client IO timeout, longer

    public static final long TIMEOUT_MERGE_JOB_LOCK = 15 * 1000; // set 15 seconds
    /**
     * 60,000 ms against a 500 ms retry delay leaves room for 120 retry intervals; the tenant waits
     * below, 300,000 against 500, leave room for 600.
     */
    public static final int TIMEOUT_WAIT_JOB_THREADS_SHUTDOWN = 60 * 1000; // set 60 seconds
    public static final int RETRY_DELAY_WAIT_JOB_THREADS_SHUTDOWN = 500; // set 500 ms
    public static final int TIMEOUT_WAIT_TENANT_JOB_SHUTDOWN = 300 * 1000; // set 300 seconds
    public static final int RETRY_DELAY_WAIT_TENANT_JOB_SHUTDOWN = 500; // set 500 ms
    public static final int TIMEOUT_WAIT_TENANT_BACKUP_OPERATIONS_SHUTDOWN = 300 * 1000; // set 300 seconds
    public static final int TIMEOUT_WAIT_OPERATION_SHUTDOWN = 60 * 1000; // set 60 seconds
    public static final int RETRY_DELAY_WAIT_OPERATION_SHUTDOWN = 500; // set 500 ms

    /**
     * Lifetimes in whole hours: 1, 10 and 1; TimeUnit.HOURS.toMillis converts them before a
     * comparison with millisecond clocks.
     */
    public static final int TIMEOUT_DEFAULT_EPHEMERAL_TTL = 1; // hours
    public static final int TIMEOUT_FLR_SESSION_EPHEMERAL_TTL = 10; // hours
    public static final int TIMEOUT_BRANDING_SESSION_EPHEMERAL_TTL = 1; // hours
    public static final int TIMEOUT_USER_CREDENTIALS_RESET = 24;
    /**
     * Units differ side by side here: TIMEOUT_REPO_MAINTENANCE_JOB_STOP counts seconds, while
     * TIMEOUT_SCRIPT_EXECUTION counts milliseconds, 4 × 60 × 60 × 1000 = 14,400,000, well inside
     * int range.
     */
    public static final int TIMEOUT_REPO_MAINTENANCE_JOB_STOP = 300; // 5 minutes
    public static final int TIMEOUT_REPO_MAINTENANCE_SELF_BACKUP_STOP = 30;
    public static final int TIMEOUT_SCRIPT_EXECUTION = 4 * 60 * 60 * 1000; // 4 hours
    public static final int TIMEOUT_SCRIPT_RETRY = 5 * 1000; // 5 seconds

    public static final int TIMEOUT_LOCK_SCREENSHOT_VERIFICATION_INTERVAL = 10000;
    public static final int TIMEOUT_CHECK_TRANSPORTER_DEPLOYMENTS = 10000;
    /**
     * 15 × 60 × 1000 = 900,000 ms, 90 times TIMEOUT_CHECK_TRANSPORTER_DEPLOYMENTS; the L suffix
     * makes the product long. TIMEOUT_DISK_MOUNT_SECONDS below is the same 15 minutes counted in
     * seconds, 900.
     */
    public static final long MAX_TRANSPORTER_DEPLOYMENTS_WAIT = 15 * 60 * 1000L;
    public static final int TIMEOUT_DISK_MOUNT_SECONDS = 15 * 60;
    public static final int TIMEOUT_WAIT_TAPE_LIBRARY_OPERATIONS_SHUTDOWN = 3 * 60 * 1000; // set 3 minutes
    public static final int TIMEOUT_WAIT_TAPE_STANDALONE_DRIVE_OPERATIONS_SHUTDOWN = 3 * 60 * 1000; // set 3 minutes
    public static final int PRODUCT_QUALIFIED_LEAD_SESSION_TIMEOUT = 8; // hours

    public static final int TIMEOUT_START_JOB_RUNNER_WORKER = 5 * 1000; // 5 seconds
    /**
     * 1,800,000 ms is 30 minutes and the login variant, 600,000 ms, is 10 minutes.
     */
    public static final long TIMEOUT_VERIFY_EMAIL_MILLISECONDS = 1800000L;
    public static final long TIMEOUT_VERIFY_EMAIL_LOGIN_MILLISECONDS = 600000L;
    /**
     * In seconds: 30 × 60 = 1800.
     */
    public static final int TIMEOUT_REPOSITORY_REFRESH = 30 * 60; // 30 minutes

    /**
     * A compile-time boolean, so an if-block guarded by it can be dropped by the compiler when it
     * is false.
     */
    public static final boolean USE_LOCKOUT = true;
    /**
     * Short values: five attempts for the password step and five for the second factor, each
     * paired with its own lockout value of 15; LOGIN_2FA is a text key kept beside them.
     */
    public static final short MAX_LOGIN_ATTEMPT_COUNT = 5;
    public static final short LOGIN_HISTORY_PERIOD = 5;
    public static final short LOCKOUT_TIMEOUT = 15;
    public static final short MAX_LOGIN_2FA_ATTEMPT_COUNT = 5;
    public static final short LOCKOUT_TIMEOUT_2FA = 15;
    public static final String LOGIN_2FA = "LOGIN_2FA";

    /**
     * The EC2 instance metadata endpoint answers only from inside an EC2 instance, so the 1000 ms
     * connect timeout keeps the check brief on other hosts, while a connection that succeeds gets
     * 5000 ms to deliver the answer.
     */
    public static final String AMAZON_EC2_INSTANCE_ID_META_DATA_URL = "http://169.254.169.254/latest/meta-data/instance-id";
    public static final int AMAZON_EC2_INSTANCE_ID_META_DATA_CONNECT_TIMEOUT = 1 * 1000;
    public static final int AMAZON_EC2_INSTANCE_ID_META_DATA_READ_TIMEOUT = 5 * 1000;
    public static final int JOB_EXECUTION_WATCHDOG_FREQUENCY = 10; // seconds

    public static final int LIMIT_JOB_SUMMARY_OBSERVATION_COUNT = 10;
    public static final int LIMIT_JOB_CHART_OBSERVATIONS = 7;
    public static final int LIMIT_LIVE_CHART_OBSERVATIONS = 40;
    /**
     * In megabytes; multiplied by SIZE_MB it is 50 × 1,048,576 = 52,428,800 bytes.
     */
    public static final long SB_MINIMUM_LOCAL_DISK_FREE_SPACE_MB = 50;

    /**
     * Size as text with a space and a unit, the form that Log4j 2 size-based rollover settings
     * accept.
     */
    public static final String LOG_ROTATION_SIZE = "10 MB";

    public static final int TRANSPORTER_ALIVE_CACHE_TIME = 30; // seconds
    /**
     * The numbered suffixes do not imply order: for license expiry _1 is the nearer 5 and _2 the
     * farther 10, while for maintenance expiry _1 is the farther 60 and _2 the nearer 30.
     */
    public static final int LICENSE_EXPIRATION_NOTIFY_BEFORE_1 = 5;
    public static final int LICENSE_EXPIRATION_NOTIFY_BEFORE_2 = 10;

    public static final int LICENSE_MAINTENANCE_EXPIRATION_NOTIFY_BEFORE_1 = 60;
    public static final int LICENSE_MAINTENANCE_EXPIRATION_NOTIFY_BEFORE_2 = 30;

    public static final int LICENSE_ITEM_LIMIT_EXPIRATION_DAYS = 30;

    /**
     * 24 hours in milliseconds is 86,400,000, which fits in int, so the cast from long is exact; a
     * TimeUnit result above 2,147,483,647, about 24.8 days, would wrap when cast this way.
     */
    public static final int LICENSING_GLOBAL_CHECK_EACH = (int) TimeUnit.HOURS.toMillis(24);
    public static final int TIME_COUNTER_GLOBAL_CHECK = (int) TimeUnit.HOURS.toMillis(24);
    public static final int TIME_COUNTER_DAILY_ADD = 30;

    public static final int MAX_IMAGE_SESSIONS = 5; // sessions per user
    public static final int MAX_IMAGE_BUCKETS = 5; // buckets per user
    /**
     * Each image kind has its own maximum box, e.g. 128 × 40 for the logo and 16 × 16 for the
     * favicon, while MIN_IMG_WIDTH and MIN_IMG_HEIGHT set a shared 3 × 3 floor.
     */
    public static final int MAX_TENANT_IMAGE_WIDTH = 120; // px
    public static final int MAX_TENANT_IMAGE_HEIGHT = 95; // px
    public static final int MAX_LOGO_IMAGE_WIDTH = 128; // px
    public static final int MAX_LOGO_IMAGE_HEIGHT = 40; // px
    public static final int MAX_FOOTER_LOGO_IMAGE_WIDTH = 170; // px
    public static final int MAX_FOOTER_LOGO_IMAGE_HEIGHT = 20; // px
    public static final int MAX_BOOKMARK_IMAGE_WIDTH = 16; // px
    public static final int MAX_BOOKMARK_IMAGE_HEIGHT = 16; // px
    public static final int MIN_IMG_WIDTH = 3; // px
    public static final int MIN_IMG_HEIGHT = 3; // px

    public static final int MAX_DATA_POINTS_TO_SAVE = 200;
    public static final int MAX_DATA_POINTS_IN_MEMORY = 10000;

    /**
     * Decimal megabytes: 20 × 1000 × 1000 = 20,000,000 bytes, less than 20 × SIZE_MB = 20,971,520.
     */
    public static final int MAX_SB_ATTACHMENT_SIZE = 20 * 1000 * 1000; // 20 Mb
    public static final int RATE_VOLATILE_PROCESSING = 5; // seconds
    /**
     * 24 × 10 = 240 hours. If the 60-second retry interval grows by VO_RETRY_INTERVAL_FACTOR on
     * each of the VO_RETRY_COUNT retries, the seventh waits 60 × 2^6 = 3840 seconds.
     */
    public static final int VO_TTL_HOURS = 24 * 10; // 10 days
    public static final int VO_RETRY_COUNT = 7;
    public static final int VO_RETRY_INTERVAL = 60; // 1 minute
    public static final int VO_RETRY_INTERVAL_FACTOR = 2;

    public static final int RATE_APTARE_DATA_UPDATE = 1; // seconds

    // LDAP
    public static final int DEFAULT_LDAP_CONNECT_TIMEOUT = 2 * 1000; // ms
    public static final int DEFAULT_LDAP_READ_TIMEOUT = 10 * 1000; // ms

    // Transporters
    public static final int MODERN_TRANSPORTER_MIN_HEAP_MBYTE = 512; // MB
    /**
     * 3 × 1024 = 3072 MB against a 512 MB floor. The 512 KB stack is per thread and lies outside
     * the heap, so MODERN_TRANSPORTER_THREAD_POOL_SIZE of 1000 threads could reserve up to 512,000
     * KB of stack.
     */
    public static final int MODERN_TRANSPORTER_MAX_HEAP_MBYTE = 3 * 1024; // MB
    public static final int MODERN_TRANSPORTER_THREAD_STACK_KBYTE = 512; // KB
    public static final int MODERN_TRANSPORTER_JOB_HANDLER_MAX_THREAD_COUNT = 10;
    public static final int MODERN_TRANSPORTER_SERVICE_HANDLER_MAX_THREAD_COUNT = 10;
    public static final int MODERN_TRANSPORTER_THREAD_POOL_SIZE = 1000;

    /**
     * Equal to 4 × SIZE_GB, more than the 3072 MB heap ceiling above; the idle timeout below is 90
     * minutes, 5,400,000 ms.
     */
    public static final long MODERN_TRANSPORTER_JVM_RAM_REQUIREMENT = 4294967296L; // 4 GB
    public static final long MODERN_TRANSPORTER_IDLE_TIMEOUT = TimeUnit.MINUTES.toMillis(90);
    /**
     * A HotSpot JVM option kept as one argument; it has to keep its exact spelling with the
     * leading dash and plus sign, because the JVM refuses to start on an unrecognised -XX option.
     */
    public static final String MODERN_TRANSPORTER_HEAP_DUMP_OOM = "-XX:+HeapDumpOnOutOfMemoryError";

    public static final int RETRY_COUNT_MAINTENANCE = 5; // maintenance
    /**
     * Five attempts with 60,000 ms between them add up to five minutes of waiting.
     */
    public static final long RETRY_DELAY_MAINTENANCE = 60 * 1000L; // 60 seconds

    public static final int EC2_BR_DEFAULT_MIN_FREE_SPACE_RESIZE_PERCENT = 10;
    public static final int EC2_BR_DEFAULT_MAX_FREE_SPACE_RESIZE_PERCENT = 15;
    public static final int MIN_BR_DEFAULT_FREE_SPACE_PERCENT = 5;
    /**
     * 5 × 2^30 = 5,368,709,120 bytes, 5 GiB, beside the 5 percent minimum above;
     * MIN_BR_FREE_SPACE_RECLAIM is 500 × 2^20 = 524,288,000 bytes, 500 MiB.
     */
    public static final long MIN_BR_DEFAULT_FREE_SPACE_BYTE = 5368709120L;
    public static final long MIN_BR_FREE_SPACE_RECLAIM = 524288000L;

    public static final int MAX_BULK_REMOVE_COLLECT_COUNT = 10000;

    /**
     * Units differ: the timeout counts seconds and the delay milliseconds; 300 seconds divided by
     * 5 seconds leaves room for 60 retries.
     */
    public static final int RETRY_TIMEOUT_INTERRUPT_MAINTENANCE = 300; // 5 minutes
    public static final int RETRY_DELAY_INTERRUPT_MAINTENANCE = 5000; // 5 seconds

    /**
     * Underscores are only digit separators: 120_000 equals 120000.
     */
    public static final int RETRY_WAIT_NEW_RESOURCE = 120_000; // 2 minutes
    public static final int RETRY_JOB_RUN_TAPE_ORDER = 15_000; // 15 seconds

    public static final long CLOUD_MAX_CHUNKS = 50;

    public static final int FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT = 4_000;
    public static final int FLR_MAX_SEARCH_RESULTS = 100;

    /**
     * SIZE_BYTE counts bits in a byte. By value, SIZE_GiB, SIZE_MiB and SIZE_KiB are powers of
     * 1000 and SIZE_GB, SIZE_MB, SIZE_KB and SIZE_TB powers of 1024, so 3 × SIZE_MiB = 3,000,000
     * while 3 × SIZE_MB = 3,145,728.
     */
    public static final int SIZE_BYTE = 8;
    public static final long SIZE_GiB = 1_000_000_000L;
    public static final long SIZE_MiB = 1_000_000L;
    public static final long SIZE_KiB = 1_000L;

    /**
     * The leading 1024L makes each product long from the first step: SIZE_TB is 1,099,511,627,776,
     * while the same product in int would wrap to 0.
     */
    public static final long SIZE_GB = 1024L * 1024 * 1024;
    public static final long SIZE_MB = 1024L * 1024;
    public static final long SIZE_KB = 1024L;
    public static final long SIZE_TB = 1024L * 1024 * 1024 * 1024;

    public static final String EVENT_IP_SEPARATOR = ":";

    public static final String FALLBACK_SALES_EMAIL = "sales@vendor.example";
    public static final String FALLBACK_SUPPORT_EMAIL = "support@vendor.example";
    public static final String FALLBACK_CONTACT_PHONE = "+1 555 010 0000";
    /**
     * A time-zone id used when detection fails; TimeZone.getTimeZone resolves a three-letter id
     * like this through its legacy alias table, and returns GMT for any id it does not know.
     */
    public static final String DEFAULT_TZ_IF_CANNOT_DETECT = "PST";
    public static final String CALL_HOME_PATH_SSL_NAKIVO_CA = "ssl/product-update/Vendor_CA.crt";
    public static final String CALL_HOME_FILE_ENCRYPT_KEY = "ssl/product-update/SupportBundleKey-Public.pem";
    /**
     * Normal and fast variants differ tenfold for connect, 20,000 against 2,000 ms, and sixtyfold
     * for the socket, 120,000 against 2,000 ms; the cache age counts minutes and the auto-send
     * delay hours, so convert before mixing them.
     */
    public static final int UPDATE_CHECK_CONNECT_TIMEOUT = 20000; // 20 secs
    public static final int UPDATE_CHECK_CONNECT_FAST_TIMEOUT = 2000; // 2 secs, used by test connections
    public static final int UPDATE_CHECK_SOCKET_TIMEOUT = 2 * 60 * 1000; // 2 minutes
    public static final int UPDATE_CHECK_SOCKET_FAST_TIMEOUT = 2 * 1000; // 2 secs, used by test connections
    public static final int UPDATE_CHECK_CACHE_AGE = 15; // minutes
    public static final int INITIATE_AUTO_SENDING_IN = 6; // hours
    public static final int LOCK_EXPIRE_TASK_FREQUENCY = 5; // minutes
    public static final int LOCK_REPORT_TASK_FREQUENCY = 5; // minutes

    public static final int DEFAULT_BANDWIDTH_THROTTLING_TASK_FREQUENCY = 30; // seconds
    public static final int MIN_BANDWIDTH_LIMIT_NUMBER = 1; // Min value for bandwidth limit is 1, which actually means 1000Bps
    public static final int MAX_BANDWIDTH_LIMIT_NUMBER = 1023998976;
    public static final int BANDWIDTH_THROTTLING_DUMP_FREQUENCY = 10; // seconds

    public static final String DEFAULT_VA_USER = "nkvuser";
    public static final String DEFAULT_VA_PASSWORD = "<DEFAULT_VA_PASSWORD>";
    public static final int DEFAULT_VA_SSH_PORT = 2221;
    public static final int DEFAULT_SSH_PORT = 22;
    /**
     * The fixed transporter and agent ports, 9446, 9445 and 9444, all sit below
     * DEFAULT_TRANSPORTER_RANGE_START, so none falls in the 9448 to 10000 range; moving either
     * side has to keep that gap.
     */
    public static final int DEFAULT_TRANSPORTER_PORT = 9446;
    public static final int DEFAULT_AGENT_PORT = 9445;
    public static final int ALTERNATIVE_AGENT_PORT = 9444;
    public static final int DEFAULT_TRANSPORTER_RANGE_START = 9448;
    public static final int DEFAULT_TRANSPORTER_RANGE_END = 10000;
    /**
     * A dotted version string; compare it segment by segment as numbers, since String.compareTo
     * orders "10.8" before "9.1".
     */
    public static final String MIN_TRANSPORTER_VERSION = "10.8";
    /**
     * Two load factors: 6 by default, and 2 for the platform named in the second field.
     */
    public static final int DEFAULT_LOAD_FACTOR = 6;
    public static final int DEFAULT_LOAD_FACTOR_FOR_PROXMOX = 2;
    public static final int TIMEOUT_TRANSPORTER_STARTUP = 10_000;

    public static final int TRANSPORTER_JOB_LOAD_FIRST_RETRY = 2;
    public static final int TRANSPORTER_JOB_LOAD_OTHER_RETRY = 1;
    public static final int TRANSPORTER_START_WAIT_TIME = 10_000;
    public static final int TRANSPORTER_LOAD_WATCHDOG_FREQUENCY = 10; // Seconds
    public static final int TRANSPORTER_LOAD_DUMP_FREQUENCY = 10; // Seconds
    public static final int TRANSPORTER_LOAD_MAX_TIME_CREATED_STATE = 5; // Minutes
    public static final int TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT = 10; // Percents
    public static final int TRANSPORTER_LOAD_PATH_COST_VARIATION_THRESHOLD = 50; // Percents
    public static final int TRANSPORTER_LOAD_MAX_TIME_ANY_STATE = 3; // Minutes
    public static final int TRANSPORTER_AUTO_POWER_OFF_FREQUENCY = 5; // Minutes
    public static final int TRANSPORTER_AUTO_POWER_OFF_IDLE = 10; // Minutes

    public static final int TRANSPORTER_LOAD_REPORTER_FREQUENCY = 1; // Minutes
    public static final int TRANSPORTER_LOAD_REPORTER_WAIT_TIME = 1; // Minutes

    public static final int TRANSPORTER_MAX_LOG_COLLECTION_THREAD_COUNT = 5;

    /**
     * 24 × 60 × 60 = 86,400 seconds, the same value as MAX_SCRIPT_TIMEOUT_HRS_IN_SECONDS further
     * down.
     */
    public static final int TRANSPORTER_SCRIPT_EXEC_TIMEOUT = 24 * 60 * 60; // 24 hours *60 minutes*60 seconds

    /**
     * -1 marks absent data because it lies outside the 0 to 10,000 progress scale that
     * PROGRESS_10000 shares with JOB_RUN_PROGRESS_END; on that scale each unit is a hundredth of a
     * percent, so 2,500 is 25.00%.
     */
    public static int NO_DATA = -1;
    public static int SITE_RECOVERY_PROGRESS_START = 0;
    public static int PROGRESS_10000 = 10_000;

    // UI Constants
    public static final String UI_PAGE_BACKGROUND = "pageBackground";
    /**
     * Each UI colour or opacity key names the same setting as a DEFAULT_* string above, e.g.
     * UI_HEADER_FOOTER_COLOR and DEFAULT_HEADER_FOOTER_COLOR.
     */
    public static final String UI_CREDENTIALS_CONFIGURED = "credentialsConfigured";
    public static final String UI_DEFAULT_LOGIN = "defaultLogin";
    public static final String UI_EULA_MUST_AGREE = "eulaMustAgree";
    public static final String UI_CAN_LOGIN = "canLogin";
    public static final String UI_EMAIL_CONFIGURED = "emailConfigured";
    public static final String UI_USE_LIVE_CHAT = "useLiveChat";
    public static final String UI_PRODUCT_CONFIGURATION = "productConfiguration";
    public static final String UI_PAGE_FAVICON = "pageFavicon";
    public static final String UI_HEADER_FOOTER_COLOR = "headerFooterColor";
    public static final String UI_HEADER_FOOTER_OPACITY = "headerFooterOpacity";
    public static final String UI_MAIN_BODY_COLOR = "mainBodyColor";
    public static final String UI_MAIN_BODY_OPACITY = "mainBodyOpacity";
    public static final String UI_NAVIGATION_BG_COLOR = "navBgColor";
    public static final String UI_NAVIGATION_ACTIVE_ITEM_BG_COLOR = "navActiveItemBgColor";
    public static final String UI_NAVIGATION_ACTIVE_ITEM_COLOR = "navActiveItemColor";
    public static final String UI_NAVIGATION_ACTIVE_ACCENT_BG_COLOR = "navActiveAccentBgColor";
    public static final String UI_NAVIGATION_ITEM_COLOR = "navItemColor";
    public static final String UI_MUST_REGISTER_PRODUCT = "mustRegisterProduct";
    public static final String UI_VALIDATE_AWS_EC2_INSTANCE = "validateAwsEc2Instance";
    public static final String UI_AUTO_UPDATE_SUPPORTED = "autoUpdateSupported";
    public static final String UI_EXTERNAL_DATABASE_USED = "useExternalDatabase";
    public static final String UI_SYSTEM_JOB_REPLICA_VM_SUFFIX = "jobReplicaVmSuffix";
    public static final String UI_SYSTEM_JOB_RECOVERED_VM_SUFFIX = "jobRecoveredVmSuffix";
    public static final String BMR_MODE_INFO = "bmrModeInfo";
    public static final String UI_MODE = "mode";
    public static final String UI_MPWD = "mpwd";
    public static final String UI_INFOS = "infos";
    public static final String BMR_MODE = "bmr";
    /**
     * A query-string template whose keys equal UI_MODE, UI_MPWD and UI_INFOS and whose mode value
     * equals BMR_MODE. {0} and {1} land inside a URL, so they need URL-encoding first, because a
     * raw & or = in a value would split it into extra parameters.
     */
    public static final String BMR_URL_PARAMS = "?mode=bmr&mpwd={0}&infos={1}";
    public static final String UI_LOGIN_MUST_AGREE_EULA = "loginMustToAgreeEula";

    // Validation Constants
    public static final int MIN_JOB_GROUP_NAME_LENGTH = 1;
    /**
     * Length bounds come in MIN/MAX pairs: job group names from 1 to 55 characters, search text
     * from 2 to 100.
     */
    public static final int MAX_JOB_GROUP_NAME_LENGTH = 55;
    public static final int MIN_SEARCH_CHARS = 2;
    public static final int MAX_SEARCH_CHARS = 100;

    public static final int MIN_PRIVATE_KEY_LENGTH = 1;
    public static final int MAX_PRIVATE_KEY_LENGTH = 4096;
    public static final int MIN_NETWORK_PORT_NUMBER = 1;
    /**
     * 65535 is the highest TCP or UDP port, 2^16 − 1; the minimum of 1 leaves port 0 out.
     */
    public static final int MAX_NETWORK_PORT_NUMBER = 65535;

    public static final int DATABASE_DEFAULT_BACKUP_MAX_COUNT = 7;
    /**
     * Time.valueOf accepts only hh:mm:ss and throws IllegalArgumentException on any other form;
     * here that would happen during class initialization and surface as
     * ExceptionInInitializerError, leaving the whole class unusable. The window runs from 10:00 to
     * 18:00, eight hours.
     */
    public static final Time DATABASE_BACKUP_TIME_START = Time.valueOf("10:00:00");
    public static final Time DATABASE_BACKUP_TIME_END = Time.valueOf("18:00:00");

    /**
     * These suffixes include the dot, so "db" + BACKUP_FILE_SUFFIX gives "db.backup"; the
     * FILE_EXTENSION_* values below leave it out and the SUFFIX_* values include it.
     */
    public static final String BACKUP_FILE_USERDATA = ".userdata";
    public static final String BACKUP_FILE_SUFFIX = ".backup";

    public static final int JOB_RUN_SKIP_REFRESH_VM_AGE = 3; // after transporter deployed Min
    public static final int JOB_RUN_SKIP_REFRESH_HOST_AGE = 3; // to refresh or not for backup Min

    /**
     * JOB_RUN_* and JO_RUN_* carry the same 0 to 10,000 range as separate fields, so a change to
     * one scale does not move the other.
     */
    public static final int JOB_RUN_PROGRESS_START = 0;
    public static final int JOB_RUN_PROGRESS_END = 10_000;
    public static final int JO_RUN_PROGRESS_START = 0;
    public static final int JO_RUN_PROGRESS_END = 10_000;

    /**
     * Action weights are unitless relative integers: a step weighted 100 counts fifty times a step
     * weighted 2. If weights are combined in proportion, a data copy at 100 beside its OTHER
     * weight of 2 takes 100 of 102 units, about 98 percent.
     */
    public static final int VMWARE_ENFORCE_FT_VM_CHECK_ACTION_WEIGHT = 1;
    public static final int RUN_EXECUTION_STEPS_ACTION_WEIGHT = 100;
    public static final int WAIT_FOR_TRANSPORTER_DEPLOYMENTS_ACTION_WEIGHT = 2;
    public static final int DETECT_TRANSPORTERS_ACTION_WEIGHT = 2;
    public static final int RUN_LOCAL_EXECUTABLE_ACTION_WEIGHT = 2;
    public static final int CREATE_PLUGIN_ACTION_WEIGHT = 1;
    public static final int VMWARE_CREATE_ISOLATED_NETWORK_ACTION_WEIGHT = 3;
    public static final int VMWARE_CHECK_DATA_STORE_SPACE_ACTION_WEIGHT = 1;

    public static final int HYPERV_CREATE_ISOLATED_NETWORK_ACTION_WEIGHT = 3;
    public static final int VMWARE_DESTROY_ISOLATED_NETWORK_ACTION_WEIGHT = 1;
    public static final int HYPERV_DESTROY_ISOLATED_NETWORK_ACTION_WEIGHT = 1;
    public static final int REFRESH_VM_ACTION_WEIGHT = 1;
    public static final int REFRESH_STORAGE_ACTION_WEIGHT = 1;
    public static final int REFRESH_TRANSPORTER_ACTION_WEIGHT = 1;
    public static final int REFRESH_VM_FOLDER_ACTION_WEIGHT = 1;
    public static final int REFRESH_VM_POOL_ACTION_WEIGHT = 1;

    public static final int SEND_JOB_REPORT_ACTION_WEIGHT = 1;
    public static final int DECLARE_JOB_STATE_ACTION_WEIGHT = 1;
    public static final int ANALYZE_FB_STATE_BEFORE_RUN_ACTION_WEIGHT = 1;
    public static final int ANALYZE_FB_STATE_AFTER_RUN_ACTION_WEIGHT = 1;
    public static final int CREATE_EXECUTION_STEPS_ACTION_WEIGHT = 1;
    public static final int MANAGE_JOB_TRANSPORTER_LOAD_ACTION_WEIGHT = 1;
    public static final int APPLY_JOB_EDIT_CHANGES_ACTION_WEIGHT = 1;
    public static final int LOCK_JOB_ACTION_WEIGHT = 1;

    /**
     * Site recovery actions carry the same 100 as RUN_EXECUTION_STEPS_ACTION_WEIGHT, while most
     * bookkeeping actions in this block weigh 1.
     */
    public static final int RUN_SITE_RECOVERY_ACTIONS_ACTION_WEIGHT = 100;

    public static final int CREATE_TAPE_CARTRIDGE_EXECUTION_ORDER_ACTION_WEIGHT = 1;
    public static final int REFRESH_TAPE_DEVICE_ACTION_WEIGHT = 2;
    public static final int EJECT_TAPE_CARTRIDGE_ACTION_WEIGHT = 2;
    public static final int UNLOCK_TAPE_RESOURCES_ACTION_WEIGHT = 1;

    public static final int CHECK_ALL_FULL_BACKUP_ACTION_WEIGHT = 2;
    public static final int APPLY_SAVE_SLOT_ACTION_WEIGHT = 1;

    public static final int CLEANUP_BACKUP_OBJECTS_ACTION_WEIGHT = 1;
    public static final int VCLOUD_REFRESH_ENTITIES_ACTION_WEIGHT = 1;

    public static final int SCAN_BACKUP_DATA_BEFORE_RECOVERY_ACTION_WEIGHT = 1;

    public static final int CHECK_STORAGE_SNAPSHOT_CONDITION_ACTION_WEIGHT = 1;
    public static final int STORAGE_SNAPSHOT_CREATE_CHANGE_TRACKING_ACTION_WEIGHT = 1;
    public static final int STORAGE_SNAPSHOT_CREATE_VM_SNAPSHOT_ACTION_WEIGHT = 1;
    public static final int STORAGE_SNAPSHOT_PRE_CONDITION_ACTION_WEIGHT = 1;
    public static final int STORAGE_SNAPSHOT_REMOVE_VM_SNAPSHOT_ACTION_WEIGHT = 1;
    public static final int STORAGE_SNAPSHOT_CREATE_SNAPSHOT_ACTION_WEIGHT = 1;
    public static final int STORAGE_SNAPSHOT_ATTACH_DATASTORE_SNAPSHOT_ACTION_WEIGHT = 1;

    /**
     * Main, cleanup and post-run weigh 1 and refresh 2, so with all four phases present refresh
     * takes 2 of 5 units.
     */
    public static final int DEFAULT_JO_ACTION_MAIN_RUN_WEIGHT = 1;
    public static final int DEFAULT_JO_ACTION_CLEANUP_RUN_WEIGHT = 1;
    public static final int DEFAULT_JO_ACTION_POST_RUN_WEIGHT = 1;
    public static final int DEFAULT_JO_ACTION_REFRESH_RUN_WEIGHT = 2;

    public static final int VMWARE_FLASH_BOOT_CREATE_SCREENSHOT_WEIGHT = 5;
    public static final int AWS_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT = 3;
    public static final int SCREENSHOT_VERIFICATION_DATA_COPY_WEIGHT = 5;
    public static final int SCREENSHOT_VERIFICATION_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int RECOVERY_BACKUP_DATA_COPY_WEIGHT = 100;
    public static final int RECOVERY_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int VMWARE_REPLICATION_DATA_COPY_WEIGHT = 100;
    public static final int VMWARE_REPLICATION_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int AWS_RECOVERY_VM_DATA_COPY_WEIGHT = 100;
    public static final int AWS_RECOVERY_VM_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int HYPERV_REPLICATION_DATA_COPY_WEIGHT = 100;
    public static final int HYPERV_REPLICATION_DATA_COPY_OTHER_WEIGHT = 2;

    /**
     * Every select-and-lock weight in this file, AWS included, is 3, so a platform added here
     * stays in line by using 3 as well.
     */
    public static final int VMWARE_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT = 3;
    public static final int VCLOUD_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT = 3;
    public static final int HYPERV_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT = 3;
    public static final int PHYSICAL_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT = 3;
    public static final int NUTANIX_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT = 3;
    public static final int OFFICE365_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT = 3;
    public static final int NAS_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT = 3;
    public static final int PROXMOX_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT = 3;

    public static final int FILE_LEVEL_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT = 3;
    public static final int BACKUP_COPY_JOB_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT = 3;

    public static final int BACKUP_COPY_DATA_COPY_WEIGHT = 100;
    public static final int BACKUP_COPY_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int AWS_RECOVERY_BACKUP_DATA_COPY_WEIGHT = 100;
    public static final int AWS_RECOVERY_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    /**
     * Screenshot steps weigh 5 on every platform listed, between the 2 of OTHER steps and the 100
     * of data copy.
     */
    public static final int VMWARE_BACKUP_CREATE_SCREENSHOT_WEIGHT = 5;

    public static final int VMWARE_REPLICATION_CREATE_SCREENSHOT_WEIGHT = 5;

    public static final int HYPERV_BACKUP_CREATE_SCREENSHOT_WEIGHT = 5;

    public static final int HYPERV_FLASH_BOOT_CREATE_SCREENSHOT_WEIGHT = 5;

    public static final int HYPERV_REPLICATION_CREATE_SCREENSHOT_WEIGHT = 5;

    public static final int VMWARE_RECOVERY_VM_DATA_COPY_WEIGHT = 100;

    public static final int HYPERV_RECOVERY_VM_DATA_COPY_WEIGHT = 100;

    public static final int NUTANIX_RECOVERY_VM_DATA_COPY_WEIGHT = 100;

    public static final int VMWARE_RECOVERY_VM_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int HYPERV_RECOVERY_VM_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int NUTANIX_RECOVERY_VM_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int AWS_BACKUP_DATA_COPY_WEIGHT = 100;
    public static final int AWS_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int AWS_REPLICATION_DATA_COPY_WEIGHT = 100;
    public static final int AWS_REPLICATION_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int VMWARE_BACKUP_DATA_COPY_WEIGHT = 100;

    public static final int VCLOUD_BACKUP_DATA_COPY_WEIGHT = 100;

    public static final int HYPERV_BACKUP_DATA_COPY_WEIGHT = 100;

    public static final int PHYSICAL_BACKUP_DATA_COPY_WEIGHT = 100;

    public static final int NUTANIX_BACKUP_DATA_COPY_WEIGHT = 100;

    public static final int OFFICE365_BACKUP_DATA_COPY_WEIGHT = 100;

    public static final int NAS_BACKUP_DATA_COPY_WEIGHT = 100;

    public static final int ORACLERMAN_BACKUP_DATA_COPY_WEIGHT = 100;

    public static final int PROXMOX_BACKUP_DATA_COPY_WEIGHT = 100;

    public static final int PROXMOX_FLASH_BOOT_DATA_COPY_WEIGHT = 100;

    public static final int PROXMOX_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int PROXMOX_REPLICATION_DATA_COPY_WEIGHT = 100;
    public static final int PROXMOX_REPLICATION_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int PROXMOX_REPLICATION_CREATE_SCREENSHOT_WEIGHT = 5;

    public static final int PROXMOX_FLASH_BOOT_CREATE_SCREENSHOT_WEIGHT = 5;

    public static final int PROXMOX_BACKUP_CREATE_SCREENSHOT_WEIGHT = 5;

    public static final int FILE_LEVEL_BACKUP_DATA_COPY_WEIGHT = 100;

    public static final int VMWARE_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int VCLOUD_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int PHYSICAL_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int NUTANIX_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int OFFICE365_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int NAS_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int FILE_LEVEL_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int HYPERV_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int ORACLERMAN_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int PROXMOX_BACKUP_DATA_COPY_OTHER_WEIGHT = 2;

    /**
     * Flash-boot copies follow the same 100 to 2 split as backups and replications.
     */
    public static final int VMWARE_FLASH_BOOT_DATA_COPY_WEIGHT = 100;

    public static final int HYPERV_FLASH_BOOT_DATA_COPY_WEIGHT = 100;

    public static final int PHYSICAL_FLASH_BOOT_DATA_COPY_WEIGHT = 100;

    public static final int VMWARE_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int HYPERV_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int PHYSICAL_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT = 2;

    public static final int FLASH_BOOT_WAIT_FOR_STOP_WEIGHT = 2;

    public static final int ALLOCATE_BANDWIDTH_WEIGHT = 3;

    /**
     * Actions and their items each give 5 to main, post-run and cleanup, an even three-way split
     * of 15 units.
     */
    public static final int DEFAULT_SITE_RECOVERY_ACTION_MAIN_RUN_WEIGHT = 5;
    public static final int DEFAULT_SITE_RECOVERY_ACTION_POST_RUN_WEIGHT = 5;
    public static final int DEFAULT_SITE_RECOVERY_ACTION_CLEANUP_RUN_WEIGHT = 5;

    public static final int DEFAULT_SITE_RECOVERY_ACTION_ITEM_MAIN_RUN_WEIGHT = 5;
    public static final int DEFAULT_SITE_RECOVERY_ACTION_ITEM_POST_RUN_WEIGHT = 5;
    public static final int DEFAULT_SITE_RECOVERY_ACTION_ITEM_CLEANUP_RUN_WEIGHT = 5;

    // Task frequency Constants are in seconds
    public static final int TASK_EXECUTION_WATCHDOG_FREQUENCY = 10;

    /**
     * A 20-second scan against a default digest interval of 5 minutes means 300 / 20 = 15 scans
     * per default interval.
     */
    public static final int DIGEST_EMAIL_CREATION_TASK_SCAN_INTERVAL = 20; // 20 seconds
    public static final int DEFAULT_DIGEST_EMAIL_CREATION_INTERVAL = 5; // 5 minutes

    /**
     * 'UTC' in single quotes prints literally, the parentheses and space print as they are, and ZZ
     * is the zone-offset field, whose exact form depends on the formatting library; the short and
     * long offset fields hold the same pattern.
     */
    public static final String OFFSETSHORT_FORMAT = "('UTC' ZZ)";
    public static final String OFFSETLONG_FORMAT = "('UTC' ZZ)";
    /**
     * EEE gives an abbreviated weekday such as "Mon" under Locale.US; the five-letter form differs
     * by library, as SimpleDateFormat prints the full name while java.time prints a narrow
     * one-letter form.
     */
    public static final String DAYSHORT_FORMAT = "EEE";
    public static final String DAYLONG_FORMAT = "EEEEE";
    /**
     * A suffix starting with a hyphen, like the replica and recovered suffixes further down: "vm1"
     * + it gives "vm1-recovered-only-for-sv".
     */
    public static final String SCREENSHOT_VERIFICATION_MUTATOR = "-recovered-only-for-sv";

    /**
     * Extensions without the dot, joined as "report" + "." + FILE_EXTENSION_CSV; SUFFIX_CSV
     * already holds ".csv", so adding a dot before it gives "report..csv".
     */
    public static final String FILE_EXTENSION_PEM = "pem";
    public static final String FILE_EXTENSION_ZIP = "zip";
    public static final String FILE_EXTENSION_TXT = "txt";
    public static final String FILE_EXTENSION_CSV = "csv";

    public static final String SUFFIX_HTML = ".html";
    public static final String SUFFIX_PDF = ".pdf";
    public static final String SUFFIX_CSV = ".csv";

    public static final String RECOVERY_POINT = "Recovery point";

    public static final int MAX_SCHEDULE_PER_JOB = 5;
    public static final int SCHEDULE_EXECUTION_WATCHDOG_FREQUENCY = 2; // seconds
    public static final int MAX_CALENDAR_EVENT_COUNT = 1024;
    public static final int MAX_CALENDAR_EVENT_DAY_COUNT = 64;
    public static final int MAX_SAMPLE_CALENDAR_EVENT_COUNT = 10;
    /**
     * Millisecond units built by int multiplication, so ONE_DAY_MILLIS is 86,400,000. Int products
     * stay exact only up to 24 days, since 25 × 86,400,000 = 2,160,000,000 exceeds
     * Integer.MAX_VALUE; a long factor, as in ONE_DAY_MILLIS * 30L, keeps longer spans exact.
     */
    public static final int ONE_SECOND_MILLIS = 1000;
    public static final int ONE_MINUTE_MILLIS = 60 * ONE_SECOND_MILLIS;
    public static final int ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;
    public static final int ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;
    /**
     * One hour, 3,600,000 ms.
     */
    public static final int DEFAULT_ESTIMATED_MILLIS = ONE_HOUR_MILLIS;

    /**
     * Sentinel strings in upper-case snake case; they are text, not enum constants, so comparisons
     * need equals rather than ==.
     */
    public static final String NETWORK_NOT_CONNECTED = "NOT_CONNECTED";
    public static final String NETWORK_ISOLATED = "ISOLATED_NETWORK";
    public static final String NETWORK_SKIP_ADAPTER = "SKIP_NETWORK_ADAPTER";

    /**
     * The default retention of 5 lies inside the MIN_SELF_BACKUP_RETENTION to
     * MAX_SELF_BACKUP_RETENTION range of 1 to 30; a new default has to stay in it.
     */
    public static final int DEFAULT_SELF_BACKUP_RETENTION = 5;
    public static final boolean DEFAULT_SELF_BACKUP_INCLUDE_FILE_INDEXING_DATA = false;
    public static final String SELF_BACKUP_DOWNLOAD_FOLDER_PATH = "userdata/temp";
    public static final int MIN_SELF_BACKUP_RETENTION = 1;
    public static final int MAX_SELF_BACKUP_RETENTION = 30;

    /**
     * -1 means no limit and is smaller than any real count, so a counter has to be checked against
     * it before an ordinary less-than comparison.
     */
    public static final int SELF_BACKUP_RESTORE_COUNTER_UNLIMITED = -1;

    /**
     * The same upper-case text as PLATFORM.LINUX.name() and PLATFORM.WINDOWS.name(), so
     * PLATFORM.valueOf(OS_LINUX_NAME) returns LINUX.
     */
    public static final String OS_LINUX_NAME = "LINUX";
    public static final String OS_WINDOWS_NAME = "WINDOWS";

    /**
     * Three warning points in descending order, 30, 5 and 1, as boxed Long values in an ArrayList
     * filled by an instance initializer inside an anonymous subclass; ArrayList keeps insertion
     * order, so iteration meets 30 first.
     */
    public static final List<Long> SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS = new ArrayList<Long>() {{
        add(30L);
        add(5L);
        add(1L);
    }};
    public static final int SSL_CERTIFICATE_QUEUE_DAYS = 10;

    /**
     * A fractional double, not a byte count, so it has to be converted before a comparison with
     * free bytes.
     */
    public static final double MIN_AUTO_UPDATE_FREE_SPACE = 1.5; // GiB
    /**
     * HH is the 24-hour hour and the pattern stops at minutes, so two times within one minute
     * format identically.
     */
    public static final String AUTO_UPDATE_DATE_FORMAT = "yyyy-MM-dd HH:mm";
    public static final long MAX_AUTO_UPDATE_DOWNLOAD_SIZE_LIMIT = 1;

    public static final int STOP_SOURCE_OBJECT_WAIT = 5000;
    /**
     * 600,000 ms is ten minutes, 120 times STOP_SOURCE_OBJECT_WAIT of 5000 ms.
     */
    public static final int STOP_SOURCE_OBJECT_TIMEOUT = 600_000;

    public static final String FILE_SYSTEM_UUID_PREFIX = "FileSystemUuid";

    public static final int MSP_WAITING_STOP_LISTENING = 5000;

    // defaults
    public static final String JOB_DEFAULT_REPLICA_VM_SUFFIX = "-replica";
    /**
     * Both defaults begin with a hyphen to set them off from the source name, so "web" becomes
     * "web-replica" or "web-recovered"; UI_SYSTEM_JOB_REPLICA_VM_SUFFIX and
     * UI_SYSTEM_JOB_RECOVERED_VM_SUFFIX are the UI keys with the matching names.
     */
    public static final String JOB_DEFAULT_RECOVERED_VM_SUFFIX = "-recovered";

    // test script parameters
    public static final int MIN_SCRIPT_TIMEOUT_MINS_IN_SECONDS = 1 * 60;
    /**
     * The minutes mode spans 60 to 3600 seconds and the hours mode 3600 to 86,400, so the two
     * ranges meet at exactly one hour.
     */
    public static final int MAX_SCRIPT_TIMEOUT_MINS_IN_SECONDS = 60 * 60;
    public static final int MIN_SCRIPT_TIMEOUT_HRS_IN_SECONDS = 60 * 60;
    public static final int MAX_SCRIPT_TIMEOUT_HRS_IN_SECONDS = 24 * 60 * 60;

    /**
     * Fixed approximations: a 30-day month and a 365-day year ignore real month lengths and leap
     * days, and 12 × DAYS_PER_MONTH = 360 differs from DAYS_PER_YEAR.
     */
    public static final int DAYS_PER_WEEK = 7;
    public static final int DAYS_PER_MONTH = 30;
    public static final int DAYS_PER_YEAR = 365;

    public static final String VM_AGENT_NAME_DEFAULT = "vm agent";
    public static final String RTS_FILE_FOLDER = "scripting/rts/file/";
    /**
     * Command interpreters for the two OS families; a command string goes to them through their
     * own flag, /c for cmd.exe and -c for /bin/sh.
     */
    public static final String CMD_EXE = "cmd.exe";
    public static final String BIN_SH = "/bin/sh";
    public static final String AGENT_FOLDER = "agent";
    public static final String VMAGENT_FOLDER = "vmagent";
    public static final String TRANSPORTER_FOLDER = "transporter";
    /**
     * Absolute Unix-style paths, unlike the relative folder names just above.
     */
    public static final String AGENT_FOLDER_PATH = "/opt/vendor/agent";
    public static final String TRANSPORTER_FOLDER_PATH = "/opt/vendor/transporter";
    /**
     * 1024 × 1024 × 4 = 4,194,304, which is 4 × SIZE_MB; declared as a boxed Integer, so
     * arithmetic on it unboxes first.
     */
    public static final Integer DEFAULT_BLOCK_SIZE = 1024 * 1024 * 4; // 4096 Kb
    public static final String POSTGRESQL_TXT = "postgresql";

    public static int TENANT_DATA_COLLECT_EVENT_LIMIT = 10_000; // limit data per turn
    public static int TENANT_DATA_COLLECT_EVENT_FIRST_TIME_LIMIT = 100; // limit data first time collect for new connected tenant
    public static int TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME = 1; // minute, wait for MSP's turn to collect data
    public static int TENANT_DATA_COLLECT_AGENDA_LIMIT = 10_000; // limit data per turn

    public static int TENANT_DATA_COLLECT_EVENT_EVERY_TURN_LIMIT = 1000; // limit event count per turn


    /**
     * Plain constants with no values or methods; name() and valueOf use these exact upper-case
     * spellings.
     */
    public enum VO_PROCESSING_TYPE {
        DEFAULT,
        ALTERNATIVE
    }

    public enum SETTINGS_SOURCE {
        CURRENT_TENANT,
        MASTER_TENANT
    }

    @Getter
    public enum EVENT_TOKEN {
        HELPLINK("helplink"),
        WEBLINK("weblink"),
        HELPCENTER("helpcenter"),
        KNOWLEDGEBASE("knowledgebase"),
        MORELINK("morelink"),
        RELDAYS("relDays"),
        ITEMLINK("itemlink"),
        ACTIONLINK("actionLink"),
        TIMESTAMP("timestamp"),
        BOLDTEXT("boldText");

        private final String value;

        EVENT_TOKEN(final String value) {
            this.value = value;
        }
    }

    public enum POWER_STATE {
        ON,
        OFF,
        SUSPENDED,
        UNKNOWN
    }

    public enum SMTP_CONNECTION_ENCRYPTION {
        NONE,
        TLS_REQUIRED,
        SSL_REQUIRED
    }

    public enum SMTP_LOCAL_HOST_MODE {
        DEFAULT,
        DNS,
        CUSTOM
    }

    /**
     * DEFAULT plus TLS 1.0 to 1.3; ordinal order follows version order.
     */
    public enum SMTP_TLS_VERSION {
        DEFAULT,
        TLS10,
        TLS11,
        TLS12,
        TLS13
    }

    public enum SNAPSHOTS_EXIST_BEHAVIOR {
        CLEAN_UP,
        IGNORE,
        FAIL
    }

    public enum QUEUE_SSL_CERTIFICATE_TYPE {
        SELF_SIGNED,
        NEW_CERTIFICATE
    }

    /**
     * The two choices match, by name, the TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT and
     * TRANSPORTER_LOAD_PATH_COST_VARIATION_THRESHOLD values, 10 and 50.
     */
    public enum TRANSPORTER_VARIATION_MODE {
        PERCENTAGE,
        THRESHOLD
    }

    public enum PROXMOX_API_BEHAVIOR {
        NORMAL,
        SKIP,
        RUN_COMMAND_VIA_SSH
    }

    /**
     * Each value equals its constant's name, so toString(), getValue() and name() all give the
     * same text for these constants.
     */
    @Getter
    public enum HvType {
        VMWARE("VMWARE"),
        AWS("AWS"),
        HYPERV("HYPERV"),
        NONE("NONE"),
        PHYSICAL("PHYSICAL"),
        NUTANIX("NUTANIX"),
        OFFICE365("OFFICE365"),
        ORACLERMAN("ORACLERMAN"),
        HPE3PAR("HPE3PAR"),
        VCLOUD("VCLOUD"),
        NAS("NAS"),
        HPE_NIMBLE("HPE_NIMBLE"),
        AZURE("AZURE"),
        WASABI("WASABI"),
        BACKBLAZE("BACKBLAZE"),
        VMAGENT("VMAGENT"),
        S3_COMPATIBLE("S3_COMPATIBLE"),
        NETAPP("NETAPP"),
        PROXMOX("PROXMOX");

        private final String value;

        HvType(final String name) {
            this.value = name;
        }

        /**
         * Returns the value rather than the inherited name(); they are equal here, but a value
         * that differed from its name would change what string concatenation and logging show.
         */
        @Override
        public String toString() {
            return value;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose value equals
         * the argument, or null when none does. Unlike valueOf it never throws: null or "vmware"
         * in the wrong case both give null, because String.equals is case-sensitive and is false
         * for null.
         */
        public static HvType getByValue(String hvType) {
            for (HvType val : HvType.values()) {
                if (val.getValue().equals(hvType)) {
                    return val;
                }
            }
            return null;
        }
    }

    @Getter
    public enum JobType {
        REPLICATION("REPLICATION"),
        BACKUP("BACKUP"),
        RECOVERY_VMS("RECOVERY_VMS"),
        RECOVERY_FILES("RECOVERY_FILES"),
        RECOVERY_OBJECTS("RECOVERY_OBJECTS"),
        BACKUP_COPY("BACKUP_COPY"),
        FLASH_BOOT("FLASH_BOOT"),
        REPLICA_FAILOVER("REPLICA_FAILOVER"),
        SITE_RECOVERY("SITE_RECOVERY"),
        REPLICA_FAILBACK("REPLICA_FAILBACK"),
        RECOVERY_VMS_FROM_TAPE("RECOVERY_VMS_FROM_TAPE"),
        RECOVERY_ORACLE_DATABASE("RECOVERY_ORACLE_DATABASE"),
        REAL_TIME_REPLICATION("REAL_TIME_REPLICATION"),
        REAL_TIME_REPLICA_FAILOVER("REAL_TIME_REPLICA_FAILOVER"),
        RECOVERY_BACKUPS_FROM_TAPE("RECOVERY_BACKUPS_FROM_TAPE"),
        FILE_LEVEL("FILE_LEVEL");

        private final String value;

        JobType(final String name) {
            this.value = name;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Same linear scan as HvType.getByValue: "BACKUP" gives BACKUP, while "backup" or null
         * gives null.
         */
        public static JobType getByValue(String jobType) {
            for (JobType val : JobType.values()) {
                if (val.getValue().equals(jobType)) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * All four values also appear in HvType, so a string such as "NETAPP" resolves through
     * getByValue in both enums.
     */
    @Getter
    public enum StorageSnapshotDeviceType {
        NONE("NONE"),
        HPE3PAR("HPE3PAR"),
        HPE_NIMBLE("HPE_NIMBLE"),
        NETAPP("NETAPP");

        private final String value;

        StorageSnapshotDeviceType(final String name) {
            this.value = name;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Null for any text outside the four values, including null itself.
         */
        public static StorageSnapshotDeviceType getByValue(String storageSnapshotDeviceType) {
            for (StorageSnapshotDeviceType val : StorageSnapshotDeviceType.values()) {
                if (val.getValue().equals(storageSnapshotDeviceType)) {
                    return val;
                }
            }
            return null;
        }
    }

    public enum CLOCK_FORMAT {
        CLOCK_12_HOUR,
        CLOCK_24_HOUR
    }

    /**
     * Patterns built from year yyyy, month MM and day dd;
     * SHORT_DATE_NY_FORMAT.getByShortDateFormat maps each one to a form without the year.
     */
    @Getter
    public enum SHORT_DATE_FORMAT {
        DATESHORT1("yyyy-MM-dd"),
        DATESHORT2("yyyy/MM/dd"),
        DATESHORT3("yyyy.MM.dd"),
        DATESHORT4("dd-MM-yyyy"),
        DATESHORT5("dd/MM/yyyy"),
        DATESHORT6("dd.MM.yyyy"),
        DATESHORT7("MM-dd-yyyy"),
        DATESHORT8("MM/dd/yyyy"),
        DATESHORT9("MM.dd.yyyy");

        private final String value;

        SHORT_DATE_FORMAT(final String value) {
            this.value = value;
        }
    }

    @Getter
    public enum SHORT_DATE_NY_FORMAT {
        DATENYSHORT1("MM-dd"),
        DATENYSHORT2("MM/dd"),
        DATENYSHORT3("MM.dd"),
        DATENYSHORT4("dd-MM"),
        DATENYSHORT5("dd/MM"),
        DATENYSHORT6("dd.MM");

        private final String value;

        SHORT_DATE_NY_FORMAT(final String value) {
            this.value = value;
        }

        /**
         * Keeps the day-month order of the chosen full pattern and drops the year and its
         * separator: yyyy-MM-dd and MM-dd-yyyy both become MM-dd, while dd-MM-yyyy becomes dd-MM.
         * A null argument throws NullPointerException, since a switch on an enum reads its
         * ordinal; the default branch is reached only by constants added later.
         */
        public static SHORT_DATE_NY_FORMAT getByShortDateFormat(SHORT_DATE_FORMAT shortDateFormat) {
            switch (shortDateFormat) {
                case DATESHORT1:
                case DATESHORT7:
                    return DATENYSHORT1;

                case DATESHORT2:
                case DATESHORT8:
                    return DATENYSHORT2;

                case DATESHORT3:
                case DATESHORT9:
                    return DATENYSHORT3;

                case DATESHORT4:
                    return DATENYSHORT4;

                case DATESHORT5:
                    return DATENYSHORT5;

                case DATESHORT6:
                    return DATENYSHORT6;
                default:
                    // just return DATENYSHORT4 as default one
                    return DATENYSHORT4;
            }
        }
    }

    @Getter
    public enum LONG_DATE_FORMAT {
        DATELONG1("yyyy MMM dd"),
        DATELONG2("dd MMM yyyy"),
        DATELONG3("MMM dd yyyy");

        private final String value;

        LONG_DATE_FORMAT(final String value) {
            this.value = value;
        }
    }

    @Getter
    public enum LONG_DATE_NY_FORMAT {
        DATENYLONG1("MMM dd"),
        DATENYLONG2("dd MMM");

        private final String value;

        LONG_DATE_NY_FORMAT(final String value) {
            this.value = value;
        }

        /**
         * Year-first and month-first long patterns both drop to "MMM dd" and day-first to "dd
         * MMM"; DATELONG2 shares its branch with default, and a null argument throws
         * NullPointerException as the switch reads the ordinal.
         */
        public static LONG_DATE_NY_FORMAT getByLongDateFormat(LONG_DATE_FORMAT longDateFormat) {
            switch (longDateFormat) {
                case DATELONG1:
                case DATELONG3:
                    return DATENYLONG1;

                case DATELONG2:
                default:
                    return DATENYLONG2;
            }
        }
    }

    @Getter
    public enum SHORT_TIME_FORMAT {
        TIMESHORT1("H:mm"),
        TIMESHORT2("h:mm a");

        private final String value;

        SHORT_TIME_FORMAT(final String value) {
            this.value = value;
        }

        /**
         * Compares with ==, so both null and CLOCK_12_HOUR return the 12-hour pattern. At 13:05,
         * "H:mm" prints 13:05, while "h:mm a" prints 1:05 PM under Locale.US.
         */
        public static SHORT_TIME_FORMAT getByClockFormat(CLOCK_FORMAT clockFormat) {
            if (clockFormat == CLOCK_FORMAT.CLOCK_24_HOUR) {
                return TIMESHORT1;
            } else {
                return TIMESHORT2;
            }
        }
    }

    @Getter
    public enum LONG_TIME_FORMAT {
        TIMELONG1("H:mm:ss"),
        TIMELONG2("h:mm:ss a");

        private final String value;

        LONG_TIME_FORMAT(final String value) {
            this.value = value;
        }

        /**
         * Same rule as SHORT_TIME_FORMAT with seconds added: 13:05:09 prints as 13:05:09 or as
         * 1:05:09 PM, and null falls to the 12-hour form.
         */
        public static LONG_TIME_FORMAT getByClockFormat(CLOCK_FORMAT clockFormat) {
            if (clockFormat == CLOCK_FORMAT.CLOCK_24_HOUR) {
                return TIMELONG1;
            } else {
                return TIMELONG2;
            }
        }
    }

    public enum DATE_FORMAT {
        FORMAT1,
        FORMAT2,
        FORMAT3,
        FORMAT4,
        FORMAT5,
        FORMAT6,
        FORMAT7,
        FORMAT8,
        FORMAT9,
        FORMAT10,
        FORMAT11
    }

    public enum FIRST_DAY_OF_WEEK {
        SUNDAY,
        MONDAY
    }

    /**
     * The decimal separator as a one-character string; as a regex "." matches any character, so
     * splitting on getValue() needs Pattern.quote.
     */
    @Getter
    public enum DECIMAL_SYMBOL {
        DOT("."),
        COMMA(",");

        private final String value;

        DECIMAL_SYMBOL(final String value) {
            this.value = value;
        }
    }

    public enum CREDENTIAL_TYPE {
        PASSWORD,
        PRIVATE_KEY,
        MASTER_PASSWORD,
        PASSWORD_ENCRYPTION
    }

    public enum JOB_MESSAGE { // messages that will be delivered to jobs via sub jo options
        DISCARD
    }

    /**
     * The id is the int value, not the ordinal: POLICY.getValue() is 1 while POLICY.ordinal() is
     * 0.
     */
    @Getter
    public enum VIRTUAL_CONTAINER_ID {
        POLICY(1);

        private final int value;

        VIRTUAL_CONTAINER_ID(final int value) {
            this.value = value;
        }
    }

    public enum REPLACEMENT_TRANSPORTER_MODE {
        AUTO, // task escalation
        NONE,
        CUSTOM
    }

    public enum TARGET_TAPE_STORAGE {
        TAPE_DEVICE,
        TAPE_MEDIAPOOL
    }

    public enum MAP_NEW_SOURCE_ITEM_SCOPE {
        DEFAULT_LOCATION,
        DEFAULT_TRANSPORTER_LOCATIONS,
        ALL_LOCATIONS
    }

    public enum DATABASE_TYPE {
        INTERNAL,
        POSTGRESQL
    }

    public enum JOB_DEFAULT_RETENTION_APPROACH {
        SCHEDULE_RETENTION, // New approach
        LEGACY_RETENTION // Legacy approach
    }

    /**
     * Declared as 10.8.0, 10.3.2, 10.3.3, which is not ascending, so ordinal() or values() order
     * does not sort by version; the getValue() strings have to be compared numerically segment by
     * segment.
     */
    @Getter
    public enum PRODUCT_VERSION_SUPPORT_SCHEDULE_RETENTION_APPROACH {
        V_10_8("10.8.0"),
        V_10_3_2("10.3.2"),
        V_10_3_3("10.3.3");

        private final String value;

        PRODUCT_VERSION_SUPPORT_SCHEDULE_RETENTION_APPROACH(final String value) {
            this.value = value;
        }
    }

    public enum PLATFORM {
        WINDOWS,
        LINUX
    }

    @Getter
    public enum ANTIVIRUS_TYPE {
        WINDOWS_DEFENDER("WINDOWS_DEFENDER"),
        KASPERSKY("KASPERSKY"),
        ESET("ESET"),
        SOPHOS_ENDPOINT("SOPHOS_ENDPOINT"),
        CLAM_AV("CLAM_AV"),
        SOPHOS_PROTECTION("SOPHOS_PROTECTION");

        private final String value;

        ANTIVIRUS_TYPE(final String name) {
            this.value = name;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Matches the display name exactly and case-sensitively, and two distinct names map to the
         * same constant. Any other name leaves type null, so null is returned, and a null avName
         * throws NullPointerException because a switch on a String calls hashCode first.
         */
        public static ANTIVIRUS_TYPE getAntivirusTypeByAntivirusName(final String avName) {
            ANTIVIRUS_TYPE type = null;
            switch (avName) {
                case "Windows Defender":
                    type = WINDOWS_DEFENDER;
                    break;
                case "Kaspersky Internet Security":
                case "Kaspersky Endpoint Security":
                    type = KASPERSKY;
                    break;
                case "ESET Antivirus":
                    type = ESET;
                    break;
                case "Sophos Endpoint":
                    type = SOPHOS_ENDPOINT;
                    break;
                case "Clam AV":
                    type = CLAM_AV;
                    break;
                case "Sophos Protection":
                    type = SOPHOS_PROTECTION;
                    break;
            }
            return type;
        }
    }

    public enum CONFIRM_REASON {
        NEW_VERSION,
        REUSE_TRANSPORTER,
        REUSE_PHYSICAL_AGENT,
        UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER,
        HAS_CLUSTER_DISK,
        OLD_VERSION,
        UNSUPPORTED
    }

    /**
     * The TENANT_DATA_COLLECT_* limits above cover the EVENT and AGENDA kinds by name; STATISTIC
     * and LICENSE have no limit field of their own in this class.
     */
    public enum TENANT_DATA_COLLECT_TYPE {
        STATISTIC,
        AGENDA,
        EVENT,
        LICENSE
    }
}
