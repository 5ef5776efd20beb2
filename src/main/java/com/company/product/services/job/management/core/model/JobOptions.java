/*
 * Stores one job's settings as a single JPA entity row in the JobOptions table. The row has lazy
 * links to transporter hosts, a transporter pool, a retention record, an owned list of transporter
 * mappings and three string lists kept in side tables. Most setters return the instance, so
 * callers can chain them. Several retention values and the tracking mode come in pairs: a
 * configured value and one suffixed Current. hasEditChanges compares these pairs. A few readers
 * turn nullable or enum fields into booleans, and getFullBackupDayOfMonth can turn a stored 0 into
 * the length of the running month.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants.REPLACEMENT_TRANSPORTER_MODE;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.utils.DatetimeUtils;

import java.time.YearMonth;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Hibernate reads and writes the fields directly (field access), so getter logic such as the
 * null-to-false handling in isMapNewSourceItem never affects what is stored or loaded. The
 * READ_WRITE second-level cache can serve reads from memory, so changes should go through the
 * entity manager rather than direct SQL, or cached instances may lag behind the table.
 */
@Entity
@Table(name = "JobOptions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobOptions implements Identifiable {
    public enum TRANSPORTER_TYPE {AUTO, ALL, CUSTOM}

    public enum TRANSPORTER_MODE {AUTO, SAN, LAN, HOT_ADD}

    /**
     * One enum type serves both exchangeLogTruncationMode and sqlLogTruncationMode, so a constant
     * added here becomes valid for both columns at once.
     */
    public enum LOG_TRUNCATION_MODE {NONE, ALWAYS, JOB_SUCCESS}

    public enum USE_INSTALLED_VM_AGENTS {DISABLED, ENABLED}

    public enum APP_AWARE_MODE {NONE, VSS_IGNORE_ERRORS, VSS_FAIL_ON_ERRORS}

    public enum APP_AWARE_AGENT_MODE {DISABLED, ENABLED}

    /**
     * Used for both differentialTrackingMode and differentialTrackingModeCurrent; hasEditChanges
     * compares the two with equals, so their constants must keep the same identity.
     */
    public enum DIFFERENTIAL_TRACKING_MODE {NONE, HYPERVISOR, DOUBLE_CHECK, PROPRIETARY}

    /**
     * Type of differentialTrackingFallbackMode, a non-nullable column, so some constant must be
     * set before the row is saved.
     */
    public enum DIFFERENTIAL_TRACKING_FALLBACK_MODE {NONE, RESET_HYPERVISOR, PROPRIETARY}

    /**
     * Read and written through two accessor pairs that share the single
     * differentialTrackingFallbackBehavior field.
     */
    public enum DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR {NONE, IMMEDIATE, NEXT_RETRY, LAST_RETRY}

    /**
     * Type of savepointRetentionMode, whose column accepts null, so code reading it has to allow
     * for an unset mode.
     */
    public enum SAVEPOINT_RETENTION_MODE {RULESET, EXACT, FOREVER}

    public enum THIN_DISK_MODE {AUTO, FORCE_THIN}

    public enum EBS_VOLUME_MODE {AUTO, FORCE_MAGNETIC}

    public enum TEMPORARY_VOLUME_TYPE {MAGNETIC, GENERAL_PURPOSE2_SSD, GENERAL_PURPOSE3_SSD}

    public enum ENCRYPTION_MODE {NONE, NORMAL}

    public enum NETWORK_ACCELERATION_MODE {NONE, AUTO, FAST, MEDIUM, BEST}

    public enum RECOVERY_TYPE {SYNTHETIC, PRODUCTION}

    public enum NAMING_TYPE {ASIS, APPEND_AFTER, USE_FROM_REPLICA_INFO}

    public enum SCRIPT_EXECUTION_MODE {NEVER, ALWAYS}

    /**
     * SCRIPT_EXECUTION_MODE, SCRIPT_BEHAVIOR and SCRIPT_ERROR_MODE are each shared by the
     * pre-script and post-script field groups, which have identical shapes.
     */
    public enum SCRIPT_BEHAVIOR {NONE, WAIT, PROCEED}

    public enum SCRIPT_ERROR_MODE {NONE, FAIL, SKIP}

    /**
     * Unit paired with preScriptTimeoutType and postScriptTimeoutType. The amounts themselves sit
     * in Long fields named InSecs, and nothing in this class converts between the unit and the
     * amount.
     */
    public enum SCRIPT_TIMEOUT_TYPE {MINUTE, HOUR}

    public enum VM_VERIFICATION_TYPE {NONE, SCREENSHOT_VERIFICATION, BOOT_VERIFICATION}

    public enum FULL_BACKUP_MODE {SYNTHETIC, ACTIVE}

    public enum TAPE_APPENDING {APPEND_PRE_TAPE, START_FULL_BACKUP_WITH_NEW_TAPE, ALWAYS_START_WITH_NEW_TAPE}

    /**
     * Type of fullBackupRunSettingsType. It sits beside fullBackupDayOfWeek, fullBackupDayOfMonth
     * and fullBackupEveryJobRuns, which hold the numbers that go with whichever constant is
     * chosen.
     */
    public enum RUN_SETTINGS_TYPE {ALWAYS, EVERY, EVERY2ND, FIRST, SECOND, THIRD, FOURTH, LAST, DAY, EVERY_JOB_RUNS}

    public enum RE_IP_MODE {NEVER, ALWAYS}

    public enum NETWORK_MAPPING_MODE {NEVER, ALWAYS}

    /**
     * Unit for the integer in recoveryTimeObjective. Both columns accept null, and this class does
     * no conversion between them.
     */
    public enum RECOVERY_TIME_OBJECTIVE_TYPE {MINUTE, HOUR}

    public enum TARGET_LOCATION_TYPE {ORIGINAL_LOCATION, NEW_LOCATION}

    public enum SKIP_UNUSED_BLOCKS {DISABLED, ENABLED}

    public enum SKIP_SWAP_FILES_PARTITIONS {DISABLED, ENABLED}

    /**
     * isArchivedLogBackupMode treats only ALWAYS as true. The same holds for
     * ARCHIVED_LOG_TRUNCATION_MODE and isArchivedLogTruncationMode.
     */
    public enum ARCHIVED_LOG_BACKUP_MODE {NEVER, ALWAYS}

    public enum ARCHIVED_LOG_TRUNCATION_MODE {NEVER, ALWAYS}

    public enum BACKUP_FROM_STORAGE_SNAPSHOT_MODE {NONE, IGNORE_ERRORS, FAIL_ON_ERRORS}

    /**
     * Unit for targetStorageMinimumFreeSpace. The number alone is ambiguous, so callers must read
     * this type next to it: 10 with PERCENT and 10 with GB are different thresholds.
     */
    public enum FREE_SPACE_TYPE {PERCENT, MB, GB}

    public enum SCAN_TYPE {DEEP, QUICK}

    public enum SCAN_MALWARE_DETECTION {FAIL, CONTINUE}

    /**
     * Unit for limitDataStorageOnSourceHostPerVmValue, used the same way FREE_SPACE_TYPE is used
     * for the free-space number.
     */
    public enum LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM {GB, TB}

    /**
     * Type of both backupEncryptionMode and previousBackupEncryptionMode; isUseBackupEncryption
     * singles out NONE.
     */
    public enum BACKUP_ENCRYPTION {NONE, NORMAL, SOURCE_ENCRYPTION, TARGET_ENCRYPTION}

    /**
     * IDENTITY generation lets the database assign the key on insert, so the id stays null until
     * Hibernate runs the insert, which for this strategy happens on persist.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    /**
     * namingType and the retention fields after it are nullable columns, so readers must treat
     * null as "not configured" rather than assume a default.
     */
    @Basic
    @Column(name = "NamingType", nullable = true)
    private NAMING_TYPE namingType;
    @Basic
    @Column(name = "SavepointRetentionMode", nullable = true)
    private SAVEPOINT_RETENTION_MODE savepointRetentionMode;
    @Basic
    @Column(name = "CopyOneLatestOnly", nullable = true)
    private Boolean copyOneLatestOnly;
    /**
     * maxSavepointCount is the configured limit and maxSavepointCountCurrent its Current partner.
     * hasEditChanges reports a change when the configured value is null or lower than the current
     * one.
     */
    @Basic
    @Column(name = "MaxSavepointCount", nullable = true)
    private Integer maxSavepointCount;
    @Basic
    @Column(name = "MaxSavepointCountCurrent", nullable = true)
    private Integer maxSavepointCountCurrent;
    /**
     * The day, week, month and year counters each repeat the configured-plus-Current pattern, and
     * hasEditChanges checks each pair with the same rule.
     */
    @Basic
    @Column(name = "KeepDayCount", nullable = true)
    private Integer keepDayCount;
    @Basic
    @Column(name = "KeepDayCountCurrent", nullable = true)
    private Integer keepDayCountCurrent;
    @Basic
    @Column(name = "KeepWeekCount", nullable = true)
    private Integer keepWeekCount;
    @Basic
    @Column(name = "KeepWeekCountCurrent", nullable = true)
    private Integer keepWeekCountCurrent;
    @Basic
    @Column(name = "KeepMonthCount", nullable = true)
    private Integer keepMonthCount;
    @Basic
    @Column(name = "KeepMonthCountCurrent", nullable = true)
    private Integer keepMonthCountCurrent;
    @Basic
    @Column(name = "KeepYearCount", nullable = true)
    private Integer keepYearCount;
    @Basic
    @Column(name = "KeepYearCountCurrent", nullable = true)
    private Integer keepYearCountCurrent;
    /**
     * The immutable-count pair has the same shape as the other retention pairs, but hasEditChanges
     * does not read it.
     */
    @Basic
    @Column(name = "KeepImmutableCount", nullable = true)
    private Integer keepImmutableCount;
    @Basic
    @Column(name = "KeepImmutableCountCurrent", nullable = true)
    private Integer keepImmutableCountCurrent;
    /**
     * From here, columns marked nullable = false are declared NOT NULL, so each such field needs a
     * value before the entity is first persisted.
     */
    @Basic
    @Column(name = "UseInstalledVmAgents", nullable = false)
    private USE_INSTALLED_VM_AGENTS useInstalledVmAgents;
    @Basic
    @Column(name = "ApplicationAwareMode", nullable = false)
    private APP_AWARE_MODE applicationAwareMode;
    @Basic
    @Column(name = "ApplicationAwareAgentMode", nullable = false)
    private APP_AWARE_AGENT_MODE applicationAwareAgentMode;
    @Basic
    @Column(name = "EncryptionMode", nullable = false)
    private ENCRYPTION_MODE encryptionMode;
    @Basic
    @Column(name = "NetworkAccelerationMode", nullable = false)
    private NETWORK_ACCELERATION_MODE networkAccelerationMode;
    @Basic
    @Column(name = "ThinDiskMode", nullable = false)
    private THIN_DISK_MODE thinDiskMode;
    @Basic
    @Column(name = "EbsVolumeMode", nullable = false)
    private EBS_VOLUME_MODE ebsVolumeMode;
    @Basic
    @Column(name = "TemporaryVolumeType", nullable = false)
    private TEMPORARY_VOLUME_TYPE temporaryVolumeType;
    /**
     * The configured tracking mode. It is non-nullable and is the receiver of equals in
     * hasEditChanges, so that method requires it to be set.
     */
    @Basic
    @Column(name = "DifferentialTrackingMode", nullable = false)
    private DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;
    /**
     * Current partner of differentialTrackingMode. Any difference between the two, including this
     * one being null, makes hasEditChanges return true.
     */
    @Basic
    @Column(name = "DifferentialTrackingModeCurrent", nullable = false)
    private DIFFERENTIAL_TRACKING_MODE differentialTrackingModeCurrent;
    @Basic
    @Column(name = "DifferentialTrackingFallbackMode", nullable = false)
    private DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode;
    /**
     * Has two accessor pairs, get/setDiffTrackingFallbackBehavior and
     * get/setDifferentialTrackingFallbackBehavior, and both read and write this one field.
     */
    @Basic
    @Column(name = "DifferentialTrackingFallbackBehavior", nullable = false)
    private DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior;
    @Basic
    @Column(name = "SendReports", nullable = true)
    private Boolean sendReports;
    /**
     * columnDefinition fixes the generated column as VARCHAR(1024). The list is stored as a single
     * string, so any separator between recipients is up to the callers, and the combined length
     * must fit that column.
     */
    @Basic
    @Column(name = "RecipientList", nullable = true, columnDefinition = "VARCHAR(1024)")
    private String recipientList;
    @Basic
    @Column(name = "PowerVmsOn", nullable = true)
    private Boolean powerVmsOn;
    @Basic
    @Column(name = "GenerateMac", nullable = true)
    private Boolean generateMac;
    @Basic
    @Column(name = "RecoveryType", nullable = true)
    private RECOVERY_TYPE recoveryType;
    @Basic
    @Column(name = "PowerSourceVmsOff", nullable = true)
    private Boolean powerSourceVmsOff;
    /**
     * Non-nullable transporter mode, alongside the non-nullable replacementTransporterMode below.
     * The source and target replacement modes further down accept null.
     */
    @Basic
    @Column(name = "TransporterMode", nullable = false)
    private TRANSPORTER_MODE transporterMode;
    /**
     * The enum comes from a shared constants class, not from this class, so its ordinal order is
     * shared with other code that uses it.
     */
    @Basic
    @Column(name = "ReplacementTransporterMode", nullable = false)
    private REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;
    /**
     * Column name strings are matched against the schema exactly as written, including the
     * lower-case first letter here and in postScriptExecutionMode; changing their spelling changes
     * which column is mapped.
     */
    @Basic
    @Column(name = "preScriptExecutionMode", nullable = false)
    private SCRIPT_EXECUTION_MODE preScriptExecutionMode;
    @Basic
    @Column(name = "PreScriptExecutionPath", nullable = true, columnDefinition = "VARCHAR(1024)")
    private String preScriptExecutionPath;
    @Basic
    @Column(name = "PreScriptBehavior", nullable = false)
    private SCRIPT_BEHAVIOR preScriptBehavior;
    @Basic
    @Column(name = "PreScriptErrorMode", nullable = false)
    private SCRIPT_ERROR_MODE preScriptErrorMode;
    /**
     * The timeout unit may be null while the pre-script mode, behavior and error mode are required
     * columns.
     */
    @Basic
    @Column(name = "PreScriptTimeoutType", nullable = true)
    private SCRIPT_TIMEOUT_TYPE preScriptTimeoutType;
    /**
     * Held as a Long count with an InSecs suffix, stored separately from its unit field and not
     * derived from it by this class.
     */
    @Basic
    @Column(name = "PreScriptTimeoutInSecs", nullable = true)
    private Long preScriptTimeoutInSecs;
    @Basic
    @Column(name = "postScriptExecutionMode", nullable = false)
    private SCRIPT_EXECUTION_MODE postScriptExecutionMode;
    @Basic
    @Column(name = "PostScriptExecutionPath", nullable = true, columnDefinition = "VARCHAR(1024)")
    private String postScriptExecutionPath;
    @Basic
    @Column(name = "PostScriptBehavior", nullable = false)
    private SCRIPT_BEHAVIOR postScriptBehavior;
    @Basic
    @Column(name = "PostScriptErrorMode", nullable = false)
    private SCRIPT_ERROR_MODE postScriptErrorMode;
    @Basic
    @Column(name = "PostScriptTimeoutType", nullable = true)
    private SCRIPT_TIMEOUT_TYPE postScriptTimeoutType;
    @Basic
    @Column(name = "PostScriptTimeoutInSecs", nullable = true)
    private Long postScriptTimeoutInSecs;
    @Basic
    @Column(name = "ExchangeLogTruncationMode", nullable = false)
    private LOG_TRUNCATION_MODE exchangeLogTruncationMode;
    @Basic
    @Column(name = "SqlLogTruncationMode", nullable = false)
    private LOG_TRUNCATION_MODE sqlLogTruncationMode;
    /**
     * A Boolean wrapper mapped to a non-nullable column, so null is valid in memory but not when
     * the row is written.
     */
    @Basic
    @Column(name = "FileIndexing", nullable = false)
    private Boolean fileIndexing;
    @Basic
    @Column(name = "TransporterType", nullable = false)
    private TRANSPORTER_TYPE transporterType;
    /**
     * The source and target replacement modes accept null, unlike the required
     * replacementTransporterMode, so a null here means "not set for this side".
     */
    @Basic
    @Column(name = "SourceReplacementTransporterMode", nullable = true)
    private REPLACEMENT_TRANSPORTER_MODE sourceReplacementTransporterMode;
    @Basic
    @Column(name = "TargetReplacementTransporterMode", nullable = true)
    private REPLACEMENT_TRANSPORTER_MODE targetReplacementTransporterMode;
    /**
     * The four TransporterHost links are lazy, so getters may return uninitialized proxies that
     * need an open session to be read. hasSourceTransporter and hasTargetTransporter test only the
     * reference and do not load it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SourceReplacementTransporterId", nullable = true)
    private TransporterHost sourceReplacementTransporterHost;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TargetReplacementTransporterId", nullable = true)
    private TransporterHost targetReplacementTransporterHost;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SourceTransporterId", nullable = true)
    private TransporterHost sourceTransporterHost;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TargetTransporterId", nullable = true)
    private TransporterHost targetTransporterHost;
    /**
     * The child rows carry the foreign key JobOptionsId, declared non-null, so a mapping cannot
     * exist without this parent. Cascade ALL saves and deletes children with the parent. Orphan
     * removal deletes any mapping taken out of the list. The Hibernate clause orders the loaded
     * list by id, which means insertion order for generated keys.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobOptionsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<TransporterMapping> transporterMapping;
    @Basic
    @Column(name = "VmVerificationType", nullable = false)
    private VM_VERIFICATION_TYPE vmVerificationType;
    @Basic
    @Column(name = "skipUnusedBlocks", nullable = false)
    private SKIP_UNUSED_BLOCKS skipUnusedBlocks;
    @Basic
    @Column(name = "skipSwapFilesPartitions", nullable = false)
    private SKIP_SWAP_FILES_PARTITIONS skipSwapFilesPartitions;
    /**
     * The verification target and storage are referenced by string identifiers, not by entity
     * links, so no foreign key ties them to other rows.
     */
    @Basic
    @Column(name = "VmVerificationTargetVid", nullable = true)
    private String vmVerificationTargetVid;
    @Basic
    @Column(name = "VmVerificationStorageVid", nullable = true)
    private String vmVerificationStorageVid;
    @Column(name = "VmVerificationStoragePath", nullable = true)
    private String vmVerificationStoragePath;
    @Basic
    @Column(name = "VmVerificationRto", nullable = true)
    private Integer vmVerificationRto;
    @Basic
    @Column(name = "VmVerificationLimit", nullable = true)
    private Integer vmVerificationLimit;
    @Basic
    @Column(name = "VmVerificationDelay", nullable = true)
    private Integer vmVerificationDelay;
    @Basic
    @Column(name = "VmVerificationDiscard", nullable = true)
    private Boolean vmVerificationDiscard;
    /**
     * An element collection in its own table keyed by JobOptionsId, loaded lazily by default. With
     * no order column, Hibernate treats the List as a bag: duplicates are allowed and an update
     * usually rewrites all rows for the owner.
     */
    @ElementCollection
    @CollectionTable(name = "JobOptionsExcludedVid", joinColumns = @JoinColumn(name = "JobOptionsId"))
    @Column(name = "ExcludedVid")
    private List<String> excludedVid;
    @Basic
    @Column(name = "ReIpMode", nullable = false)
    private RE_IP_MODE reIpMode;
    /**
     * Stored the same way as excludedVid. reIpMode decides independently whether these rules
     * apply; nothing here clears the list when the mode is NEVER.
     */
    @ElementCollection
    @CollectionTable(name = "JobOptionsReIpRules", joinColumns = @JoinColumn(name = "JobOptionsId"))
    @Column(name = "ReIpRuleVid")
    private List<String> reIpRuleVidList;
    @Basic
    @Column(name = "NetworkMappingMode", nullable = false)
    private NETWORK_MAPPING_MODE networkMappingMode;
    /**
     * Same side-table storage as reIpRuleVidList, and governed in the same way by
     * networkMappingMode.
     */
    @ElementCollection
    @CollectionTable(name = "JobOptionsNetworkMappings", joinColumns = @JoinColumn(name = "JobOptionsId"))
    @Column(name = "NetworkMappingVid")
    private List<String> networkMappingVidList;
    /**
     * The full-backup schedule is spread over these nullable fields. Which of the day-of-week,
     * day-of-month and every-job-runs numbers is used depends on fullBackupRunSettingsType.
     */
    @Basic
    @Column(name = "FullBackupRunSettingsType", nullable = true)
    private RUN_SETTINGS_TYPE fullBackupRunSettingsType;
    @Basic
    @Column(name = "FullBackupDayOfWeek", nullable = true)
    private Integer fullBackupDayOfWeek;
    /**
     * A stored 0 is a sentinel that getFullBackupDayOfMonth(true) turns into the last day of the
     * running month; other values are returned unchanged.
     */
    @Basic
    @Column(name = "FullBackupDayOfMonth", nullable = true)
    private Integer fullBackupDayOfMonth;
    @Basic
    @Column(name = "FullBackupMode", nullable = true)
    private FULL_BACKUP_MODE fullBackupMode;
    /**
     * A lazy host link like the source and target hosts, with the same need for an open session
     * before its data is read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ProxyTransporterId", nullable = true)
    private TransporterHost proxyTransporterHost;
    /**
     * Count of job runs used with the EVERY_JOB_RUNS setting type; nullable, so unset means no
     * count given.
     */
    @Basic
    @Column(name = "FullBackupEveryJobRuns", nullable = true)
    private Integer fullBackupEveryJobRuns;
    @Basic
    @Column(name = "runFullOnPreFullFailed", nullable = true)
    private Boolean runFullOnPreFullFailed;
    /**
     * The recovery time objective is split into a nullable unit and a nullable integer amount.
     */
    @Basic
    @Column(name = "RecoveryTimeObjectiveType", nullable = true)
    private RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    @Basic
    @Column(name = "RecoveryTimeObjective", nullable = true)
    private Integer recoveryTimeObjective;
    /**
     * An enable flag paired with a numeric limit. Both are nullable, and nothing here requires the
     * limit to be set when the flag is true.
     */
    @Basic
    @Column(name = "EnabledLimitedTransporterLoad", nullable = true)
    private Boolean enabledLimitedTransporterLoad;
    @Basic
    @Column(name = "LimitedTransporterLoad", nullable = true)
    private Integer limitedTransporterLoad;
    @Basic
    @Column(name = "FoldersPerConcurrentTask", nullable = true)
    private Integer foldersPerConcurrentTask;
    /**
     * The same flag-and-number shape as the transporter load limit: a channel count per disk
     * guarded by an enable flag.
     */
    @Basic
    @Column(name = "EnabledMultipleChannelsProcessing", nullable = true)
    private Boolean enabledMultipleChannelsProcessing;
    @Basic
    @Column(name = "ChannelsPerDisk", nullable = true)
    private Integer channelsPerDisk;
    @Basic
    @Column(name = "TargetLocationType", nullable = true)
    private TARGET_LOCATION_TYPE targetLocationType;
    @Basic
    @Column(name = "TapeAppending", nullable = true)
    private TAPE_APPENDING tapeAppending;
    /**
     * Both archived-log modes are non-nullable, and the is-style readers call equals on them, so
     * they must be set before those readers run.
     */
    @Basic
    @Column(name = "ArchivedLogBackupMode", nullable = false)
    private ARCHIVED_LOG_BACKUP_MODE archivedLogBackupMode;
    @Basic
    @Column(name = "ArchivedLogTruncationMode", nullable = false)
    private ARCHIVED_LOG_TRUNCATION_MODE archivedLogTruncationMode;
    @Basic
    @Column(name = "BackupFromStorageSnapshotMode", nullable = false)
    private BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode;
    /**
     * The column is non-nullable, yet isMapNewSourceItem still guards against null, so a freshly
     * built instance reads as false before the field is assigned.
     */
    @Basic
    @Column(name = "MapNewSourceItem", nullable = false)
    private Boolean mapNewSourceItem;
    /**
     * No nullable attribute is given, so the JPA default lets the join column be null;
     * isUseTransporterPool treats a non-null link as "use the pool".
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TransporterPoolId")
    private TransporterPool transporterPool;
    /**
     * The free-space check is a nullable flag, a nullable amount and a nullable unit.
     * isEnabledTargetStorageMinimumFreeSpaceCheck folds a null flag to false.
     */
    @Basic
    @Column(name = "EnabledTargetStorageMinimumFreeSpaceCheck", nullable = true)
    private Boolean enabledTargetStorageMinimumFreeSpaceCheck;
    @Basic
    @Column(name = "TargetStorageMinimumFreeSpace", nullable = true)
    private Integer targetStorageMinimumFreeSpace;
    @Basic
    @Column(name = "TargetStorageMinimumFreeSpaceType", nullable = true)
    private FREE_SPACE_TYPE targetStorageMinimumFreeSpaceType;
    /**
     * Non-nullable, but isProfilingEnabled returns the wrapper as is, with no null guard.
     */
    @Basic
    @Column(name = "ProfilingEnabled", nullable = false)
    private Boolean profilingEnabled;
    /**
     * The mailbox-content switches from here to backupLitigationHold are all non-nullable
     * Booleans, so each must be set before the entity is saved.
     */
    @Basic
    @Column(name = "BackupGroupMailboxesFiles", nullable = false)
    private Boolean backupGroupMailboxesFiles;
    @Basic
    @Column(name = "BackupEmailMessages", nullable = false)
    private Boolean backupEmailMessages;
    @Basic
    @Column(name = "BackupCalendarEvents", nullable = false)
    private Boolean backupCalendarEvents;
    @Basic
    @Column(name = "BackupContacts", nullable = false)
    private Boolean backupContacts;
    @Basic
    @Column(name = "BackupOneNotes", nullable = false)
    private Boolean backupOneNotes;
    @Basic
    @Column(name = "BackupPublicFolders", nullable = false)
    private Boolean backupPublicFolders;
    @Basic
    @Column(name = "BackupInPlaceArchive", nullable = false)
    private Boolean backupInPlaceArchive;
    @Basic
    @Column(name = "BackupInPlaceHold", nullable = false)
    private Boolean backupInPlaceHold;
    @Basic
    @Column(name = "BackupLitigationHold", nullable = false)
    private Boolean backupLitigationHold;
    /**
     * A lazy one-to-one through a nullable join column in this table; toString prints an empty
     * string when it is absent.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RealtimeReplicationJobRetentionId", nullable = true)
    private RealtimeReplicationJobRetention realtimeReplicationJobRetention;
    /**
     * A flag, a value and a unit for a per-VM limit. All three are nullable, and the unit enum
     * says whether the value counts GB or TB.
     */
    @Basic
    @Column(name = "EnableLimitDataStorageOnSourceHostPerVM", nullable = true)
    private Boolean enableLimitDataStorageOnSourceHostPerVm;
    @Basic
    @Column(name = "LimitDataStorageOnSourceHostPerVMValue", nullable = true)
    private Integer limitDataStorageOnSourceHostPerVmValue;
    @Basic
    @Column(name = "LimitDataStorageOnSourceHostPerVMType", nullable = true)
    private LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM limitDataStorageOnSourceHostPerVmType;
    /**
     * Nullable priority; this class sets no default and no range for it.
     */
    @Basic
    @Column(name = "JobPriority", nullable = true)
    private Integer jobPriority;
    /**
     * The scan columns give no nullable attribute, so the JPA default allows null. The server is
     * held as a raw Long id, not as an entity link.
     */
    @Basic
    @Column(name = "ScanServerId")
    private Long scanServerId;
    @Basic
    @Column(name = "ScanType")
    private SCAN_TYPE scanType;
    @Basic
    @Column(name = "ScanMalwareDetection")
    private SCAN_MALWARE_DETECTION scanMalwareDetection;
    @Basic
    @Column(name = "ScanTimeout")
    private Integer scanTimeout;
    /**
     * A nullable Boolean whose setter returns void, unlike most setters here, so it cannot be
     * chained.
     */
    @Basic
    @Column(name = "RemoveJournalDisks", nullable = true)
    private Boolean removeJournalDisks;
    /**
     * The current mode and the previous mode are separate fields. Setting one never updates the
     * other, so callers that need the previous value must copy it themselves before changing the
     * current one.
     */
    @Basic
    @Column(name = "BackupEncryptionMode", nullable = true)
    private BACKUP_ENCRYPTION backupEncryptionMode;
    @Basic
    @Column(name = "PreviousBackupEncryptionMode", nullable = true)
    private BACKUP_ENCRYPTION previousBackupEncryptionMode;
    @Basic
    @Column(name = "KmsKey", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String kmsKey;
    /**
     * The current and previous password references are plain Long ids with no entity link, kept
     * apart in the same way as the two encryption modes.
     */
    @Basic
    @Column(name = "EncryptionPasswordId", nullable = true)
    private Long encryptionPasswordId;
    @Basic
    @Column(name = "previousEncryptionPasswordId", nullable = true)
    private Long previousEncryptionPasswordId;

    /**
     * Returns a boxed Boolean but never null: a null field yields false, and only a stored true
     * yields true.
     */
    public Boolean isMapNewSourceItem() {
        return mapNewSourceItem != null && mapNewSourceItem;
    }

    /**
     * Returns void, so it cannot appear in a chain of the fluent setters.
     */
    public void setMapNewSourceItem(Boolean mapNewSourceItem) {
        this.mapNewSourceItem = mapNewSourceItem;
    }

    /**
     * Part of the Identifiable contract; null until the row is inserted because the database
     * generates the key.
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * Returns the same fixed string for every instance, whatever the fields hold.
     */
    @Override
    public String getName() {
        return "common.na";
    }

    /**
     * Returns void. Assigning an id by hand on a new instance conflicts with IDENTITY generation,
     * which expects the database to supply it.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public TRANSPORTER_MODE getTransporterMode() {
        return transporterMode;
    }

    /**
     * Like most setters in this class, it assigns the field and returns this, so calls such as
     * setTransporterMode(...).setTransporterType(...) can be chained.
     */
    public JobOptions setTransporterMode(TRANSPORTER_MODE transporterMode) {
        this.transporterMode = transporterMode;
        return this;
    }

    public REPLACEMENT_TRANSPORTER_MODE getReplacementTransporterMode() {
        return replacementTransporterMode;
    }

    public JobOptions setReplacementTransporterMode(REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode) {
        this.replacementTransporterMode = replacementTransporterMode;
        return this;
    }

    public Integer getMaxSavepointCount() {
        return maxSavepointCount;
    }

    public JobOptions setMaxSavepointCount(Integer maxSavepointCount) {
        this.maxSavepointCount = maxSavepointCount;
        return this;
    }

    public USE_INSTALLED_VM_AGENTS getUseInstalledVmAgents() {
        return useInstalledVmAgents;
    }

    public JobOptions setUseInstalledVmAgents(USE_INSTALLED_VM_AGENTS useInstalledVmAgents) {
        this.useInstalledVmAgents = useInstalledVmAgents;
        return this;
    }

    public APP_AWARE_MODE getApplicationAwareMode() {
        return applicationAwareMode;
    }

    public JobOptions setApplicationAwareMode(APP_AWARE_MODE applicationAwareMode) {
        this.applicationAwareMode = applicationAwareMode;
        return this;
    }

    public APP_AWARE_AGENT_MODE getApplicationAwareAgentMode() {
        return applicationAwareAgentMode;
    }

    public JobOptions setApplicationAwareAgentMode(APP_AWARE_AGENT_MODE applicationAwareAgentMode) {
        this.applicationAwareAgentMode = applicationAwareAgentMode;
        return this;
    }

    public TRANSPORTER_TYPE getTransporterType() {
        return transporterType;
    }

    public JobOptions setTransporterType(TRANSPORTER_TYPE transporterType) {
        this.transporterType = transporterType;
        return this;
    }

    public REPLACEMENT_TRANSPORTER_MODE getSourceReplacementTransporterMode() {
        return sourceReplacementTransporterMode;
    }

    public JobOptions setSourceReplacementTransporterMode(REPLACEMENT_TRANSPORTER_MODE sourceReplacementTransporterMode) {
        this.sourceReplacementTransporterMode = sourceReplacementTransporterMode;
        return this;
    }

    public REPLACEMENT_TRANSPORTER_MODE getTargetReplacementTransporterMode() {
        return targetReplacementTransporterMode;
    }

    public JobOptions setTargetReplacementTransporterMode(REPLACEMENT_TRANSPORTER_MODE targetReplacementTransporterMode) {
        this.targetReplacementTransporterMode = targetReplacementTransporterMode;
        return this;
    }

    public TransporterHost getSourceReplacementTransporterHost() {
        return sourceReplacementTransporterHost;
    }

    public JobOptions setSourceReplacementTransporterHost(TransporterHost sourceReplacementTransporterHost) {
        this.sourceReplacementTransporterHost = sourceReplacementTransporterHost;
        return this;
    }

    public TransporterHost getTargetReplacementTransporterHost() {
        return targetReplacementTransporterHost;
    }

    public JobOptions setTargetReplacementTransporterHost(TransporterHost targetReplacementTransporterHost) {
        this.targetReplacementTransporterHost = targetReplacementTransporterHost;
        return this;
    }

    public TransporterHost getSourceTransporterHost() {
        return sourceTransporterHost;
    }

    /**
     * Tests only whether the lazy reference is set, so it does not load the host from the
     * database.
     */
    public boolean hasSourceTransporter() {
        return sourceTransporterHost != null;
    }

    public boolean hasTargetTransporter() {
        return targetTransporterHost != null;
    }

    public LOG_TRUNCATION_MODE getExchangeLogTruncationMode() {
        return exchangeLogTruncationMode;
    }

    public JobOptions setExchangeLogTruncationMode(LOG_TRUNCATION_MODE exchangeLogTruncationMode) {
        this.exchangeLogTruncationMode = exchangeLogTruncationMode;
        return this;
    }

    public LOG_TRUNCATION_MODE getSqlLogTruncationMode() {
        return sqlLogTruncationMode;
    }

    public JobOptions setSqlLogTruncationMode(LOG_TRUNCATION_MODE sqlLogTruncationMode) {
        this.sqlLogTruncationMode = sqlLogTruncationMode;
        return this;
    }

    public Boolean getFileIndexing() {
        return fileIndexing;
    }

    public JobOptions setFileIndexing(Boolean fileIndexing) {
        this.fileIndexing = fileIndexing;
        return this;
    }

    /**
     * Current partners of the retention counts have plain accessors and are validated only in
     * hasEditChanges.
     */
    public Integer getMaxSavepointCountCurrent() {
        return maxSavepointCountCurrent;
    }

    public JobOptions setMaxSavepointCountCurrent(Integer maxSavepointCountCurrent) {
        this.maxSavepointCountCurrent = maxSavepointCountCurrent;
        return this;
    }

    public Integer getKeepDayCount() {
        return keepDayCount;
    }

    public JobOptions setKeepDayCount(Integer keepDayCount) {
        this.keepDayCount = keepDayCount;
        return this;
    }

    public Integer getKeepWeekCount() {
        return keepWeekCount;
    }

    public JobOptions setKeepWeekCount(Integer keepWeekCount) {
        this.keepWeekCount = keepWeekCount;
        return this;
    }

    public Integer getKeepMonthCount() {
        return keepMonthCount;
    }

    public JobOptions setKeepMonthCount(Integer keepMonthCount) {
        this.keepMonthCount = keepMonthCount;
        return this;
    }

    public Integer getKeepYearCount() {
        return keepYearCount;
    }

    public JobOptions setKeepYearCount(Integer keepYearCount) {
        this.keepYearCount = keepYearCount;
        return this;
    }

    public Integer getKeepDayCountCurrent() {
        return keepDayCountCurrent;
    }

    public JobOptions setKeepDayCountCurrent(Integer keepDayCountCurrent) {
        this.keepDayCountCurrent = keepDayCountCurrent;
        return this;
    }

    public Integer getKeepWeekCountCurrent() {
        return keepWeekCountCurrent;
    }

    public JobOptions setKeepWeekCountCurrent(Integer keepWeekCountCurrent) {
        this.keepWeekCountCurrent = keepWeekCountCurrent;
        return this;
    }

    public Integer getKeepMonthCountCurrent() {
        return keepMonthCountCurrent;
    }

    public JobOptions setKeepMonthCountCurrent(Integer keepMonthCountCurrent) {
        this.keepMonthCountCurrent = keepMonthCountCurrent;
        return this;
    }

    public Integer getKeepYearCountCurrent() {
        return keepYearCountCurrent;
    }

    public JobOptions setKeepYearCountCurrent(Integer keepYearCountCurrent) {
        this.keepYearCountCurrent = keepYearCountCurrent;
        return this;
    }

    public Integer getKeepImmutableCount() {
        return keepImmutableCount;
    }

    public JobOptions setKeepImmutableCount(Integer keepImmutableCount) {
        this.keepImmutableCount = keepImmutableCount;
        return this;
    }

    public Integer getKeepImmutableCountCurrent() {
        return keepImmutableCountCurrent;
    }

    public JobOptions setKeepImmutableCountCurrent(Integer keepImmutableCountCurrent) {
        this.keepImmutableCountCurrent = keepImmutableCountCurrent;
        return this;
    }

    public JobOptions setSourceTransporterHost(TransporterHost sourceTransporterHost) {
        this.sourceTransporterHost = sourceTransporterHost;
        return this;
    }

    public TransporterHost getTargetTransporterHost() {
        return targetTransporterHost;
    }

    public JobOptions setTargetTransporterHost(TransporterHost targetTransporterHost) {
        this.targetTransporterHost = targetTransporterHost;
        return this;
    }

    public Boolean getPowerVmsOn() {
        return powerVmsOn;
    }

    public JobOptions setPowerVmsOn(Boolean powerVmsOn) {
        this.powerVmsOn = powerVmsOn;
        return this;
    }

    public Boolean getGenerateMac() {
        return generateMac;
    }

    public JobOptions setGenerateMac(Boolean generateMac) {
        this.generateMac = generateMac;
        return this;
    }

    public RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public JobOptions setRecoveryType(RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public Boolean getPowerSourceVmsOff() {
        return powerSourceVmsOff;
    }

    public JobOptions setPowerSourceVmsOff(Boolean powerSourceVmsOff) {
        this.powerSourceVmsOff = powerSourceVmsOff;
        return this;
    }

    public Boolean getSendReports() {
        return sendReports;
    }

    public JobOptions setSendReports(Boolean sendReports) {
        this.sendReports = sendReports;
        return this;
    }

    public String getRecipientList() {
        return recipientList;
    }

    public JobOptions setRecipientList(String recipientList) {
        this.recipientList = recipientList;
        return this;
    }

    /**
     * Returns the managed collection itself, so adding or removing items changes the persisted
     * mappings through cascade and orphan removal when the session flushes.
     */
    public List<TransporterMapping> getTransporterMapping() {
        return transporterMapping;
    }

    /**
     * On a loaded entity, Hibernate watches the original collection instance for orphan removal,
     * so swapping in a new list object is known to make Hibernate fail at flush. Changing the
     * existing list keeps that tracking intact.
     */
    public JobOptions setTransporterMapping(List<TransporterMapping> transporterMapping) {
        this.transporterMapping = transporterMapping;
        return this;
    }

    public NAMING_TYPE getNamingType() {
        return namingType;
    }

    public JobOptions setNamingType(NAMING_TYPE namingType) {
        this.namingType = namingType;
        return this;
    }

    public ENCRYPTION_MODE getEncryptionMode() {
        return encryptionMode;
    }

    public JobOptions setEncryptionMode(ENCRYPTION_MODE encryptionMode) {
        this.encryptionMode = encryptionMode;
        return this;
    }

    public NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public JobOptions setNetworkAccelerationMode(NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
        return this;
    }

    public THIN_DISK_MODE getThinDiskMode() {
        return thinDiskMode;
    }

    public JobOptions setThinDiskMode(THIN_DISK_MODE thinDiskMode) {
        this.thinDiskMode = thinDiskMode;
        return this;
    }

    public EBS_VOLUME_MODE getEbsVolumeMode() {
        return ebsVolumeMode;
    }

    public JobOptions setEbsVolumeMode(EBS_VOLUME_MODE ebsVolumeMode) {
        this.ebsVolumeMode = ebsVolumeMode;
        return this;
    }

    public TEMPORARY_VOLUME_TYPE getTemporaryVolumeType() {
        return temporaryVolumeType;
    }

    public JobOptions setTemporaryVolumeType(TEMPORARY_VOLUME_TYPE temporaryVolumeType) {
        this.temporaryVolumeType = temporaryVolumeType;
        return this;
    }

    public DIFFERENTIAL_TRACKING_MODE getDifferentialTrackingMode() {
        return differentialTrackingMode;
    }

    public JobOptions setDifferentialTrackingMode(DIFFERENTIAL_TRACKING_MODE differentialTrackingMode) {
        this.differentialTrackingMode = differentialTrackingMode;
        return this;
    }

    /**
     * The Current tracking mode read back for comparison; hasEditChanges treats any difference
     * from the configured mode as a change.
     */
    public DIFFERENTIAL_TRACKING_MODE getDifferentialTrackingModeCurrent() {
        return differentialTrackingModeCurrent;
    }

    public JobOptions setDifferentialTrackingModeCurrent(DIFFERENTIAL_TRACKING_MODE differentialTrackingModeCurrent) {
        this.differentialTrackingModeCurrent = differentialTrackingModeCurrent;
        return this;
    }

    public SAVEPOINT_RETENTION_MODE getSavepointRetentionMode() {
        return savepointRetentionMode;
    }

    public JobOptions setSavepointRetentionMode(SAVEPOINT_RETENTION_MODE savepointRetentionMode) {
        this.savepointRetentionMode = savepointRetentionMode;
        return this;
    }

    public DIFFERENTIAL_TRACKING_FALLBACK_MODE getDifferentialTrackingFallbackMode() {
        return differentialTrackingFallbackMode;
    }

    public JobOptions setDifferentialTrackingFallbackMode(DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode) {
        this.differentialTrackingFallbackMode = differentialTrackingFallbackMode;
        return this;
    }

    /**
     * Reads the same field as getDifferentialTrackingFallbackBehavior, so both names always return
     * the same value.
     */
    public DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR getDiffTrackingFallbackBehavior() {
        return differentialTrackingFallbackBehavior;
    }

    public JobOptions setDiffTrackingFallbackBehavior(DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR diffTrackingFallbackBehavior) {
        this.differentialTrackingFallbackBehavior = diffTrackingFallbackBehavior;
        return this;
    }

    /**
     * Reads the same field as getDiffTrackingFallbackBehavior; a change through either setter is
     * seen by both getters.
     */
    public DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR getDifferentialTrackingFallbackBehavior() {
        return differentialTrackingFallbackBehavior;
    }

    public JobOptions setDifferentialTrackingFallbackBehavior(DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior) {
        this.differentialTrackingFallbackBehavior = differentialTrackingFallbackBehavior;
        return this;
    }

    public String getPreScriptExecutionPath() {
        return preScriptExecutionPath;
    }

    public JobOptions setPreScriptExecutionPath(String preScriptExecutionPath) {
        this.preScriptExecutionPath = preScriptExecutionPath;
        return this;
    }

    public SCRIPT_BEHAVIOR getPreScriptBehavior() {
        return preScriptBehavior;
    }

    public JobOptions setPreScriptBehavior(SCRIPT_BEHAVIOR preScriptBehavior) {
        this.preScriptBehavior = preScriptBehavior;
        return this;
    }

    public SCRIPT_ERROR_MODE getPreScriptErrorMode() {
        return preScriptErrorMode;
    }

    public JobOptions setPreScriptErrorMode(SCRIPT_ERROR_MODE preScriptErrorMode) {
        this.preScriptErrorMode = preScriptErrorMode;
        return this;
    }

    public String getPostScriptExecutionPath() {
        return postScriptExecutionPath;
    }

    public JobOptions setPostScriptExecutionPath(String postScriptExecutionPath) {
        this.postScriptExecutionPath = postScriptExecutionPath;
        return this;
    }

    public SCRIPT_BEHAVIOR getPostScriptBehavior() {
        return postScriptBehavior;
    }

    public JobOptions setPostScriptBehavior(SCRIPT_BEHAVIOR postScriptBehavior) {
        this.postScriptBehavior = postScriptBehavior;
        return this;
    }

    public SCRIPT_ERROR_MODE getPostScriptErrorMode() {
        return postScriptErrorMode;
    }

    public JobOptions setPostScriptErrorMode(SCRIPT_ERROR_MODE postScriptErrorMode) {
        this.postScriptErrorMode = postScriptErrorMode;
        return this;
    }

    public SCRIPT_EXECUTION_MODE getPreScriptExecutionMode() {
        return preScriptExecutionMode;
    }

    public JobOptions setPreScriptExecutionMode(SCRIPT_EXECUTION_MODE preScriptExecutionMode) {
        this.preScriptExecutionMode = preScriptExecutionMode;
        return this;
    }

    public SCRIPT_EXECUTION_MODE getPostScriptExecutionMode() {
        return postScriptExecutionMode;
    }

    public JobOptions setPostScriptExecutionMode(SCRIPT_EXECUTION_MODE postScriptExecutionMode) {
        this.postScriptExecutionMode = postScriptExecutionMode;
        return this;
    }

    public VM_VERIFICATION_TYPE getVmVerificationType() {
        return vmVerificationType;
    }

    public JobOptions setVmVerificationType(VM_VERIFICATION_TYPE vmVerificationType) {
        this.vmVerificationType = vmVerificationType;
        return this;
    }

    public SKIP_UNUSED_BLOCKS getSkipUnusedBlocks() {
        return skipUnusedBlocks;
    }

    public JobOptions setSkipUnusedBlocks(SKIP_UNUSED_BLOCKS skipUnusedBlocks) {
        this.skipUnusedBlocks = skipUnusedBlocks;
        return this;
    }

    public SKIP_SWAP_FILES_PARTITIONS getSkipSwapFilesPartitions() {
        return skipSwapFilesPartitions;
    }

    public JobOptions setSkipSwapFilesPartitions(SKIP_SWAP_FILES_PARTITIONS skipSwapFilesPartitions) {
        this.skipSwapFilesPartitions = skipSwapFilesPartitions;
        return this;
    }

    public String getVmVerificationTargetVid() {
        return vmVerificationTargetVid;
    }

    public JobOptions setVmVerificationTargetVid(String vmVerificationTargetVid) {
        this.vmVerificationTargetVid = vmVerificationTargetVid;
        return this;
    }

    public String getVmVerificationStorageVid() {
        return vmVerificationStorageVid;
    }

    public JobOptions setVmVerificationStorageVid(String vmVerificationStorageVid) {
        this.vmVerificationStorageVid = vmVerificationStorageVid;
        return this;
    }

    public Integer getVmVerificationRto() {
        return vmVerificationRto;
    }

    public JobOptions setVmVerificationStoragePath(String vmVerificationStoragePath) {
        this.vmVerificationStoragePath = vmVerificationStoragePath;
        return this;
    }

    public String getVmVerificationStoragePath() {
        return vmVerificationStoragePath;
    }

    public JobOptions setVmVerificationRto(Integer vmVerificationRto) {
        this.vmVerificationRto = vmVerificationRto;
        return this;
    }

    public Integer getVmVerificationLimit() {
        return vmVerificationLimit;
    }

    public JobOptions setVmVerificationLimit(Integer vmVerificationLimit) {
        this.vmVerificationLimit = vmVerificationLimit;
        return this;
    }

    public Integer getVmVerificationDelay() {
        return vmVerificationDelay;
    }

    public JobOptions setVmVerificationDelay(Integer vmVerificationDelay) {
        this.vmVerificationDelay = vmVerificationDelay;
        return this;
    }

    public Boolean getVmVerificationDiscard() {
        return vmVerificationDiscard;
    }

    public JobOptions setVmVerificationDiscard(Boolean vmVerificationDiscard) {
        this.vmVerificationDiscard = vmVerificationDiscard;
        return this;
    }

    /**
     * The lazily loaded side-table list; reading it outside an open session fails if it was never
     * initialized.
     */
    public List<String> getExcludedVid() {
        return excludedVid;
    }

    public JobOptions setExcludedVid(List<String> excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }

    public List<String> getReIpRuleVidList() {
        return reIpRuleVidList;
    }

    public JobOptions setReIpRuleVidList(List<String> reIpRuleVidList) {
        this.reIpRuleVidList = reIpRuleVidList;
        return this;
    }

    public RE_IP_MODE getReIpMode() {
        return reIpMode;
    }

    public JobOptions setReIpMode(RE_IP_MODE reIpMode) {
        this.reIpMode = reIpMode;
        return this;
    }

    public NETWORK_MAPPING_MODE getNetworkMappingMode() {
        return networkMappingMode;
    }

    public JobOptions setNetworkMappingMode(NETWORK_MAPPING_MODE networkMappingMode) {
        this.networkMappingMode = networkMappingMode;
        return this;
    }

    public List<String> getNetworkMappingVidList() {
        return networkMappingVidList;
    }

    public JobOptions setNetworkMappingVidList(List<String> networkMappingVidList) {
        this.networkMappingVidList = networkMappingVidList;
        return this;
    }

    public RUN_SETTINGS_TYPE getFullBackupRunSettingsType() {
        return fullBackupRunSettingsType;
    }

    public JobOptions setFullBackupRunSettingsType(RUN_SETTINGS_TYPE fullBackupRunSettingsType) {
        this.fullBackupRunSettingsType = fullBackupRunSettingsType;
        return this;
    }

    public Integer getFullBackupDayOfWeek() {
        return fullBackupDayOfWeek;
    }

    public JobOptions setFullBackupDayOfWeek(Integer fullBackupDayOfWeek) {
        this.fullBackupDayOfWeek = fullBackupDayOfWeek;
        return this;
    }

    /**
     * The flag picks between the raw stored value and the resolved last day; a null stays null
     * either way.
     */
    public Integer getFullBackupDayOfMonth(boolean gettingLastDayValue) {
        // a stored day of 0 stands for the last day of the current month
        if (gettingLastDayValue && fullBackupDayOfMonth != null && (0 == fullBackupDayOfMonth)) {
            // For example, a stored 0 read during a 30-day month returns 30, and during February
            // of a leap year returns 29.
            return getLastDayOfMonth();
        } else {
            // Reached when the flag is false, the field is null, or the day is non-zero; with the
            // flag false a stored 0 comes back as 0.
            return fullBackupDayOfMonth;
        }
    }

    /**
     * Length of the month containing "now" as supplied by DatetimeUtils, so the answer depends on
     * that clock and its zone at call time.
     */
    private int getLastDayOfMonth(){
        DateTime now = DatetimeUtils.getCurrentDatetime();

        // Joda's month of year runs 1 to 12, the same range YearMonth.of expects, so the value
        // passes across with no offset.
        return YearMonth.of(now.getYear(), now.getMonthOfYear()).lengthOfMonth();
    }

    /**
     * Stores the value as given, including the sentinel 0; no range check is made here.
     */
    public JobOptions setFullBackupDayOfMonth(Integer fullBackupDayOfMonth) {
        this.fullBackupDayOfMonth = fullBackupDayOfMonth;
        return this;
    }

    public FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public JobOptions setFullBackupMode(FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
        return this;
    }

    public Integer getFullBackupEveryJobRuns() {
        return fullBackupEveryJobRuns;
    }

    public JobOptions setFullBackupEveryJobRuns(Integer fullBackupEveryJobRuns) {
        this.fullBackupEveryJobRuns = fullBackupEveryJobRuns;
        return this;
    }

    public Boolean getRunFullOnPreFullFailed() {
        return runFullOnPreFullFailed;
    }

    public JobOptions setRunFullOnPreFullFailed(Boolean runFullOnPreFullFailed) {
        this.runFullOnPreFullFailed = runFullOnPreFullFailed;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public JobOptions setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }

    public RECOVERY_TIME_OBJECTIVE_TYPE getRecoveryTimeObjectiveType() {
        return recoveryTimeObjectiveType;
    }

    public JobOptions setRecoveryTimeObjectiveType(RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType) {
        this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
        return this;
    }

    public Integer getRecoveryTimeObjective() {
        return recoveryTimeObjective;
    }

    public JobOptions setRecoveryTimeObjective(Integer recoveryTimeObjective) {
        this.recoveryTimeObjective = recoveryTimeObjective;
        return this;
    }

    public Boolean getEnabledLimitedTransporterLoad() {
        return enabledLimitedTransporterLoad;
    }

    public JobOptions setEnabledLimitedTransporterLoad(Boolean enabledLimitedTransporterLoad) {
        this.enabledLimitedTransporterLoad = enabledLimitedTransporterLoad;
        return this;
    }

    public Integer getLimitedTransporterLoad() {
        return limitedTransporterLoad;
    }

    public JobOptions setLimitedTransporterLoad(Integer limitedTransporterLoad) {
        this.limitedTransporterLoad = limitedTransporterLoad;
        return this;
    }

    public Integer getFoldersPerConcurrentTask() {
        return foldersPerConcurrentTask;
    }

    public JobOptions setFoldersPerConcurrentTask(Integer foldersPerConcurrentTask) {
        this.foldersPerConcurrentTask = foldersPerConcurrentTask;
        return this;
    }

    public Boolean getEnabledMultipleChannelsProcessing() {
        return enabledMultipleChannelsProcessing;
    }

    public JobOptions setEnabledMultipleChannelsProcessing(Boolean enabledMultipleChannelsProcessing) {
        this.enabledMultipleChannelsProcessing = enabledMultipleChannelsProcessing;
        return this;
    }

    public Integer getChannelsPerDisk() {
        return channelsPerDisk;
    }

    public JobOptions setChannelsPerDisk(Integer channelsPerDisk) {
        this.channelsPerDisk = channelsPerDisk;
        return this;
    }

    public TARGET_LOCATION_TYPE getTargetLocationType() {
        return targetLocationType;
    }

    public JobOptions setTargetLocationType(TARGET_LOCATION_TYPE targetLocationType) {
        this.targetLocationType = targetLocationType;
        return this;
    }

    public TAPE_APPENDING getTapeAppending() {
        return tapeAppending;
    }

    public JobOptions setTapeAppending(TAPE_APPENDING tapeAppending) {
        this.tapeAppending = tapeAppending;
        return this;
    }

    public ARCHIVED_LOG_BACKUP_MODE getArchivedLogBackupMode() {
        return archivedLogBackupMode;
    }

    public JobOptions setArchivedLogBackupMode(ARCHIVED_LOG_BACKUP_MODE archivedLogBackupMode) {
        this.archivedLogBackupMode = archivedLogBackupMode;
        return this;
    }

    public ARCHIVED_LOG_TRUNCATION_MODE getArchivedLogTruncationMode() {
        return archivedLogTruncationMode;
    }

    public JobOptions setArchivedLogTruncationMode(ARCHIVED_LOG_TRUNCATION_MODE archivedLogTruncationMode) {
        this.archivedLogTruncationMode = archivedLogTruncationMode;
        return this;
    }

    /**
     * True only when the mode is ALWAYS; the field must be non-null because equals is called on
     * it.
     */
    public boolean isArchivedLogBackupMode() {
        return this.archivedLogBackupMode.equals(ARCHIVED_LOG_BACKUP_MODE.ALWAYS);
    }

    /**
     * Same rule as isArchivedLogBackupMode, applied to the truncation mode; only ALWAYS gives
     * true.
     */
    public boolean isArchivedLogTruncationMode() {
        return this.archivedLogTruncationMode.equals(ARCHIVED_LOG_TRUNCATION_MODE.ALWAYS);
    }

    public BACKUP_FROM_STORAGE_SNAPSHOT_MODE getBackupFromStorageSnapshotMode() {
        return backupFromStorageSnapshotMode;
    }

    public JobOptions setBackupFromStorageSnapshotMode(BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode) {
        this.backupFromStorageSnapshotMode = backupFromStorageSnapshotMode;
        return this;
    }

    public TransporterPool getTransporterPool() {
        return transporterPool;
    }

    public JobOptions setTransporterPool(TransporterPool transporterPool) {
        this.transporterPool = transporterPool;
        return this;
    }

    /**
     * Using a pool means only that a pool link is set; the pool itself is not loaded.
     */
    public boolean isUseTransporterPool() {
        return transporterPool != null;
    }

    public Boolean getEnabledTargetStorageMinimumFreeSpaceCheck() {
        return enabledTargetStorageMinimumFreeSpaceCheck;
    }

    public JobOptions setEnabledTargetStorageMinimumFreeSpaceCheck(Boolean enabledTargetStorageMinimumFreeSpaceCheck) {
        this.enabledTargetStorageMinimumFreeSpaceCheck = enabledTargetStorageMinimumFreeSpaceCheck;
        return this;
    }

    /**
     * The null-safe form of the wrapper getter above: null and false both give false.
     */
    public boolean isEnabledTargetStorageMinimumFreeSpaceCheck() {
        return enabledTargetStorageMinimumFreeSpaceCheck != null && enabledTargetStorageMinimumFreeSpaceCheck;
    }

    public Integer getTargetStorageMinimumFreeSpace() {
        return targetStorageMinimumFreeSpace;
    }

    public JobOptions setTargetStorageMinimumFreeSpace(Integer targetStorageMinimumFreeSpace) {
        this.targetStorageMinimumFreeSpace = targetStorageMinimumFreeSpace;
        return this;
    }

    public FREE_SPACE_TYPE getTargetStorageMinimumFreeSpaceType() {
        return targetStorageMinimumFreeSpaceType;
    }

    public JobOptions setTargetStorageMinimumFreeSpaceType(FREE_SPACE_TYPE targetStorageMinimumFreeSpaceType) {
        this.targetStorageMinimumFreeSpaceType = targetStorageMinimumFreeSpaceType;
        return this;
    }

    /**
     * Returns the wrapper unchanged, so a caller that unboxes it needs the field set; contrast
     * isMapNewSourceItem.
     */
    public Boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public JobOptions setProfilingEnabled(Boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }

    public Boolean getBackupGroupMailboxesFiles() {
        return backupGroupMailboxesFiles;
    }

    public JobOptions setBackupGroupMailboxesFiles(Boolean backupGroupMailboxesFiles) {
        this.backupGroupMailboxesFiles = backupGroupMailboxesFiles;
        return this;
    }

    public Boolean getBackupEmailMessages() {
        return backupEmailMessages;
    }

    public JobOptions setBackupEmailMessages(Boolean backupEmailMessages) {
        this.backupEmailMessages = backupEmailMessages;
        return this;
    }

    public Boolean getBackupCalendarEvents() {
        return backupCalendarEvents;
    }

    public JobOptions setBackupCalendarEvents(Boolean backupCalendarEvents) {
        this.backupCalendarEvents = backupCalendarEvents;
        return this;
    }

    public Boolean getBackupContacts() {
        return backupContacts;
    }

    public JobOptions setBackupContacts(Boolean backupContacts) {
        this.backupContacts = backupContacts;
        return this;
    }

    public Boolean getBackupOneNotes() {
        return backupOneNotes;
    }

    public JobOptions setBackupOneNotes(Boolean backupOneNotes) {
        this.backupOneNotes = backupOneNotes;
        return this;
    }

    public Boolean getBackupPublicFolders() {
        return backupPublicFolders;
    }

    public JobOptions setBackupPublicFolders(Boolean backupPublicFolders) {
        this.backupPublicFolders = backupPublicFolders;
        return this;
    }

    public Boolean getBackupInPlaceArchive() {
        return backupInPlaceArchive;
    }

    public JobOptions setBackupInPlaceArchive(Boolean backupInPlaceArchive) {
        this.backupInPlaceArchive = backupInPlaceArchive;
        return this;
    }

    public Boolean getBackupInPlaceHold() {
        return backupInPlaceHold;
    }

    public JobOptions setBackupInPlaceHold(Boolean backupInPlaceHold) {
        this.backupInPlaceHold = backupInPlaceHold;
        return this;
    }

    public Boolean getBackupLitigationHold() {
        return backupLitigationHold;
    }

    public JobOptions setBackupLitigationHold(Boolean backupLitigationHold) {
        this.backupLitigationHold = backupLitigationHold;
        return this;
    }

    public Integer getJobPriority() {
        return jobPriority;
    }

    public JobOptions setJobPriority(Integer jobPriority) {
        this.jobPriority = jobPriority;
        return this;
    }

    public Long getScanServerId() {
        return scanServerId;
    }

    public JobOptions setScanServerId(Long scanServerId) {
        this.scanServerId = scanServerId;
        return this;
    }

    public SCAN_TYPE getScanType() {
        return scanType;
    }

    public JobOptions setScanType(SCAN_TYPE scanType) {
        this.scanType = scanType;
        return this;
    }

    public SCAN_MALWARE_DETECTION getScanMalwareDetection() {
        return scanMalwareDetection;
    }

    public JobOptions setScanMalwareDetection(SCAN_MALWARE_DETECTION scanMalwareDetection) {
        this.scanMalwareDetection = scanMalwareDetection;
        return this;
    }

    public Integer getScanTimeout() {
        return scanTimeout;
    }

    public JobOptions setScanTimeout(Integer scanTimeout) {
        this.scanTimeout = scanTimeout;
        return this;
    }

    public RealtimeReplicationJobRetention getRealtimeReplicationJobRetention() {
        return realtimeReplicationJobRetention;
    }

    public JobOptions setRealtimeReplicationJobRetention(RealtimeReplicationJobRetention realtimeReplicationJobRetention) {
        this.realtimeReplicationJobRetention = realtimeReplicationJobRetention;
        return this;
    }

    public Boolean getEnableLimitDataStorageOnSourceHostPerVm() {
        return enableLimitDataStorageOnSourceHostPerVm;
    }

    public JobOptions setEnableLimitDataStorageOnSourceHostPerVm(Boolean enableLimitDataStorageOnSourceHostPerVm) {
        this.enableLimitDataStorageOnSourceHostPerVm = enableLimitDataStorageOnSourceHostPerVm;
        return this;
    }

    public Integer getLimitDataStorageOnSourceHostPerVmValue() {
        return limitDataStorageOnSourceHostPerVmValue;
    }

    public JobOptions setLimitDataStorageOnSourceHostPerVmValue(Integer limitDataStorageOnSourceHostPerVmValue) {
        this.limitDataStorageOnSourceHostPerVmValue = limitDataStorageOnSourceHostPerVmValue;
        return this;
    }

    public LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM getLimitDataStorageOnSourceHostPerVmType() {
        return limitDataStorageOnSourceHostPerVmType;
    }

    public JobOptions setLimitDataStorageOnSourceHostPerVmType(LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM limitDataStorageOnSourceHostPerVmType) {
        this.limitDataStorageOnSourceHostPerVmType = limitDataStorageOnSourceHostPerVmType;
        return this;
    }

    public Boolean getRemoveJournalDisks() {
        return removeJournalDisks;
    }

    /**
     * Returns void, unlike the fluent setters around it.
     */
    public void setRemoveJournalDisks(Boolean removeJournalDisks) {
        this.removeJournalDisks = removeJournalDisks;
    }

    public SCRIPT_TIMEOUT_TYPE getPreScriptTimeoutType() {
        return preScriptTimeoutType;
    }

    public JobOptions setPreScriptTimeoutType(SCRIPT_TIMEOUT_TYPE preScriptTimeoutType) {
        this.preScriptTimeoutType = preScriptTimeoutType;
        return this;
    }

    public Long getPreScriptTimeoutInSecs() {
        return preScriptTimeoutInSecs;
    }

    public JobOptions setPreScriptTimeoutInSecs(Long preScriptTimeoutInSecs) {
        this.preScriptTimeoutInSecs = preScriptTimeoutInSecs;
        return this;
    }

    public SCRIPT_TIMEOUT_TYPE getPostScriptTimeoutType() {
        return postScriptTimeoutType;
    }

    public JobOptions setPostScriptTimeoutType(SCRIPT_TIMEOUT_TYPE postScriptTimeoutType) {
        this.postScriptTimeoutType = postScriptTimeoutType;
        return this;
    }

    public Long getPostScriptTimeoutInSecs() {
        return postScriptTimeoutInSecs;
    }

    public JobOptions setPostScriptTimeoutInSecs(Long postScriptTimeoutInSecs) {
        this.postScriptTimeoutInSecs = postScriptTimeoutInSecs;
        return this;
    }

    public Boolean getCopyOneLatestOnly() {
        return copyOneLatestOnly;
    }

    public JobOptions setCopyOneLatestOnly(Boolean copyOneLatestOnly) {
        this.copyOneLatestOnly = copyOneLatestOnly;
        return this;
    }

    /**
     * True for every value except NONE, so a null mode also counts as using encryption, since null
     * differs from NONE.
     */
    public boolean isUseBackupEncryption() {
        return backupEncryptionMode != BACKUP_ENCRYPTION.NONE;
    }

    public BACKUP_ENCRYPTION getBackupEncryptionMode() {
        return backupEncryptionMode;
    }

    /**
     * Changes only the current mode; previousBackupEncryptionMode keeps its value until set
     * separately.
     */
    public JobOptions setBackupEncryptionMode(BACKUP_ENCRYPTION backupEncryptionMode) {
        this.backupEncryptionMode = backupEncryptionMode;

        return this;
    }

    public BACKUP_ENCRYPTION getPreviousBackupEncryptionMode() {
        return previousBackupEncryptionMode;
    }

    /**
     * Kept beside the current mode so both can be persisted; this class never fills it
     * automatically.
     */
    public JobOptions setPreviousBackupEncryptionMode(BACKUP_ENCRYPTION previousBackupEncryptionMode) {
        this.previousBackupEncryptionMode = previousBackupEncryptionMode;

        return this;
    }

    public String getKmsKey() {
        return kmsKey;
    }

    /**
     * Stored through the custom column type, and printed by toString only as a mask or as null.
     */
    public JobOptions setKmsKey(String kmsKey) {
        this.kmsKey = kmsKey;

        return this;
    }

    public Long getEncryptionPasswordId() {
        return encryptionPasswordId;
    }

    public JobOptions setEncryptionPasswordId(Long encryptionPasswordId) {
        this.encryptionPasswordId = encryptionPasswordId;
        return this;
    }

    public Long getPreviousEncryptionPasswordId() {
        return previousEncryptionPasswordId;
    }

    /**
     * Unlike previousBackupEncryptionMode, this id is not printed by toString.
     */
    public JobOptions setPreviousEncryptionPasswordId(Long previousEncryptionPasswordId) {
        this.previousEncryptionPasswordId = previousEncryptionPasswordId;
        return this;
    }

    /**
     * Returns true at the first pair that shows a tightening or unset configured value, checking
     * savepoints, then day, week, month and year counts, and finally the tracking mode. A pair
     * whose Current value is null is skipped.
     */
    public boolean hasEditChanges() {
        // For example, a configured count of 5 with a current count of 7 returns true. A
        // configured 7 or 9 with a current 7 falls through, and so does any pair whose current
        // value is null.
        if ((maxSavepointCountCurrent != null) && (maxSavepointCount == null || maxSavepointCount < maxSavepointCountCurrent))
            return true;
        if ((keepDayCountCurrent != null) && (keepDayCount == null || keepDayCount < keepDayCountCurrent))
            return true;
        if ((keepWeekCountCurrent != null) && (keepWeekCount == null || keepWeekCount < keepWeekCountCurrent))
            return true;
        if ((keepMonthCountCurrent != null) && (keepMonthCount == null || keepMonthCount < keepMonthCountCurrent))
            return true;
        if ((keepYearCountCurrent != null) && (keepYearCount == null || keepYearCount < keepYearCountCurrent))
            return true;
        // Reached only when no retention pair triggered; a null differentialTrackingModeCurrent
        // makes equals false and the method true.
        return !differentialTrackingMode.equals(differentialTrackingModeCurrent);
    }

    /**
     * Always throws FeatureNotSupportedException, so any caller reaching it fails rather than
     * applying the edit.
     */
    public void applyEditChanges() {
        throw new FeatureNotSupportedException();
    }

    /**
     * Builds a multi-line dump of most fields for logs. The lazy host, pool, retention and
     * collection fields are printed by calling into them, which can load proxies and so needs an
     * open session.
     */
    @Override
    public String toString() {
        // StringUtils.join on a null list returns null, which prints as the word null. Some labels
        // differ from the field names: skipSwapFilePartitions, targetStorageMinimumFreeType, and
        // useBackupEncryption, which shows the mode. kmsKey appears only as a mask or null.
        return "JobOptions{" +
                "\nid=" + id +
                ",\n namingType=" + namingType +
                ",\n savepointRetentionMode=" + savepointRetentionMode +
                ",\n maxSavepointCount=" + maxSavepointCount +
                ",\n maxSavepointCountCurrent=" + maxSavepointCountCurrent +
                ",\n keepDayCount=" + keepDayCount +
                ",\n keepDayCountCurrent=" + keepDayCountCurrent +
                ",\n keepWeekCount=" + keepWeekCount +
                ",\n keepWeekCountCurrent=" + keepWeekCountCurrent +
                ",\n keepMonthCount=" + keepMonthCount +
                ",\n keepMonthCountCurrent=" + keepMonthCountCurrent +
                ",\n keepYearCount=" + keepYearCount +
                ",\n keepYearCountCurrent=" + keepYearCountCurrent +
                ",\n keepImmutableCount=" + keepImmutableCount +
                ",\n keepImmutableCountCurrent=" + keepImmutableCountCurrent +
                ",\n applicationAwareMode=" + applicationAwareMode +
                ",\n applicationAwareAgentMode=" + applicationAwareAgentMode +
                ",\n encryptionMode=" + encryptionMode +
                ",\n networkAccelerationMode=" + networkAccelerationMode +
                ",\n thinDiskMode=" + thinDiskMode +
                ",\n ebsVolumeMode=" + ebsVolumeMode +
                ",\n temporaryVolumeType=" + temporaryVolumeType +
                ",\n differentialTrackingMode=" + differentialTrackingMode +
                ",\n differentialTrackingModeCurrent=" + differentialTrackingModeCurrent +
                ",\n differentialTrackingFallbackMode=" + differentialTrackingFallbackMode +
                ",\n differentialTrackingFallbackBehavior=" + differentialTrackingFallbackBehavior +
                ",\n sendReports=" + sendReports +
                ",\n recipientList='" + recipientList + '\'' +
                ",\n powerVmsOn=" + powerVmsOn +
                ",\n generateMac=" + generateMac +
                ",\n recoveryType=" + recoveryType +
                ",\n powerSourceVmsOff=" + powerSourceVmsOff +
                ",\n transporterMode=" + transporterMode +
                ",\n preScriptExecutionMode=" + preScriptExecutionMode +
                ",\n preScriptExecutionPath='" + preScriptExecutionPath + '\'' +
                ",\n preScriptBehavior=" + preScriptBehavior +
                ",\n preScriptErrorMode=" + preScriptErrorMode +
                ",\n postScriptExecutionMode=" + postScriptExecutionMode +
                ",\n postScriptExecutionPath='" + postScriptExecutionPath + '\'' +
                ",\n postScriptBehavior=" + postScriptBehavior +
                ",\n postScriptErrorMode=" + postScriptErrorMode +
                ",\n exchangeLogTruncationMode=" + exchangeLogTruncationMode +
                ",\n sqlLogTruncationMode=" + sqlLogTruncationMode +
                ",\n fileIndexing=" + fileIndexing +
                ",\n transporterPool=" + transporterPool +
                ",\n transporterType=" + transporterType +
                ",\n replacementTransporterMode=" + replacementTransporterMode +
                ",\n sourceReplacementTransporterMode=" + sourceReplacementTransporterMode +
                ",\n targetReplacementTransporterMode=" + targetReplacementTransporterMode +
                ",\n sourceTransporterHost=" + sourceTransporterHost +
                ",\n targetTransporterHost=" + targetTransporterHost +
                ",\n sourceReplacementTransporterHost=" + sourceReplacementTransporterHost +
                ",\n targetReplacementTransporterHost=" + targetReplacementTransporterHost +
                ",\n transporterMapping=" + StringUtils.join(transporterMapping, ",") +
                ",\n vmVerificationType=" + vmVerificationType +
                ",\n skipUnusedBlocks=" + skipUnusedBlocks +
                ",\n skipSwapFilePartitions=" + skipSwapFilesPartitions +
                ",\n vmVerificationTargetVid='" + vmVerificationTargetVid + '\'' +
                ",\n vmVerificationStorageVid='" + vmVerificationStorageVid + '\'' +
                ",\n vmVerificationStoragePath='" + vmVerificationStoragePath + '\'' +
                ",\n vmVerificationRto=" + vmVerificationRto +
                ",\n vmVerificationLimit=" + vmVerificationLimit +
                ",\n vmVerificationDelay=" + vmVerificationDelay +
                ",\n vmVerificationDiscard=" + vmVerificationDiscard +
                ",\n excludedVid=" + StringUtils.join(excludedVid, ",") +
                ",\n reIpMode=" + reIpMode +
                ",\n reIpRuleVidList=" + StringUtils.join(reIpRuleVidList, ",") +
                ",\n networkMappingMode=" + networkMappingMode +
                ",\n networkMappingVidList=" + StringUtils.join(networkMappingVidList, ",") +
                ",\n fullBackupRunSettingsType=" + fullBackupRunSettingsType +
                ",\n fullBackupDayOfWeek=" + fullBackupDayOfWeek +
                ",\n fullBackupDayOfMonth=" + fullBackupDayOfMonth +
                ",\n fullBackupMode=" + fullBackupMode +
                ",\n fullBackupEveryJobRuns=" + fullBackupEveryJobRuns +
                ",\n runFullOnPreFullFailed=" + runFullOnPreFullFailed +
                ",\n proxyTransporterHost=" + proxyTransporterHost +
                ",\n recoveryTimeObjectiveType=" + recoveryTimeObjectiveType +
                ",\n recoveryTimeObjective=" + recoveryTimeObjective +
                ",\n enabledLimitedTransporterLoad=" + enabledLimitedTransporterLoad +
                ",\n limitedTransporterLoad=" + limitedTransporterLoad +
                ",\n enabledMultipleChannelsProcessing=" + enabledMultipleChannelsProcessing +
                ",\n channelsPerDisk=" + channelsPerDisk +
                ",\n targetLocationType=" + targetLocationType +
                ",\n tapeAppending=" + tapeAppending +
                ",\n archivedLogBackupMode=" + (archivedLogBackupMode != null ? archivedLogBackupMode.toString() : "") +
                ",\n archivedLogTruncationMode=" + (archivedLogTruncationMode != null ? archivedLogTruncationMode.toString() : "") +
                ",\n backupFromStorageSnapshotMode=" + (backupFromStorageSnapshotMode != null ? backupFromStorageSnapshotMode.toString() : "") +
                ",\n mapNewSourceItem=" + mapNewSourceItem +
                ",\n profilingEnabled=" + profilingEnabled +
                ",\n enabledTargetStorageMinimumFreeSpaceCheck=" + enabledTargetStorageMinimumFreeSpaceCheck +
                ",\n targetStorageMinimumFreeSpace=" + targetStorageMinimumFreeSpace +
                ",\n targetStorageMinimumFreeType=" + targetStorageMinimumFreeSpaceType +
                ",\n backupGroupMailboxesFiles=" + backupGroupMailboxesFiles +
                ",\n backupEmailMessages=" + backupEmailMessages +
                ",\n backupCalendarEvents=" + backupCalendarEvents +
                ",\n backupContacts=" + backupContacts +
                ",\n backupOneNotes=" + backupOneNotes +
                ",\n backupPublicFolders=" + backupPublicFolders +
                ",\n backupInPlaceArchive=" + backupInPlaceArchive +
                ",\n backupInPlaceHold=" + backupInPlaceHold +
                ",\n backupLitigationHold=" + backupLitigationHold +
                ",\n jobPriority=" + jobPriority +
                ",\n realtimeReplicationJobRetention=" + (realtimeReplicationJobRetention != null ? realtimeReplicationJobRetention.toString() : "") +
                ",\n removeJournalDisks=" + removeJournalDisks +
                ",\n useBackupEncryption=" + backupEncryptionMode +
                ",\n previousBackupEncryptionMode=" + previousBackupEncryptionMode +
                ",\n kmsKey=" + (kmsKey != null ? "****" : null) +
                ",\n encryptionPasswordId=" + encryptionPasswordId +
                "\n}";
    }
}
