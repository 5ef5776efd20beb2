/*
 * Computes product-usage statistics by running fixed HQL aggregate queries over jobs, job
 * executions, execution steps, events, activities, site recovery actions, settings, users and
 * transporter hosts, and turning the rows into report objects. Every query string is assembled
 * once, at class initialisation, by concatenating enum ordinals into the text. Each filter
 * therefore compares stored values against those ordinals, and reordering a referenced enum
 * changes which rows match. Results reach their report objects in one of two ways: as Tuple rows
 * mapped by the private converters at the bottom, or through Hibernate result transformers. The
 * only state is the injected SessionFactory, and every public method reads through its current
 * session.
 */
package com.company.product.services.productusage.core.dao;

import com.company.product.api.support.productUsageBundle.AdministrationInfo;
import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.JobToDestinationInfo;
import com.company.product.api.support.productUsageBundle.JobWithEnabledOptionInfo;
import com.company.product.api.support.productUsageBundle.RecoverySessionInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionStatisticInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionSummaryInfo;
import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.integration.recovery.model.ActivityRecovery;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CommonUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.Tuple;

import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Stateless apart from the session factory, so one instance can serve concurrent callers. Every
 * method calls getCurrentSession, so each call needs a Hibernate session already bound to the
 * current context, as an enclosing transaction usually provides; without one Hibernate throws
 * instead of opening a session.
 */
@Repository
public class ProductUsageDao {

  /**
   * Protected rather than private, so subclasses in the same hierarchy can reach the same session
   * source; it is injected by Spring after construction and is null until then.
   */
  @Autowired protected SessionFactory sessionFactory;

  /**
   * These names must match the ":jobTypes" and ":hvTypes" placeholders in the query strings
   * exactly. If either side is renamed alone, setParameterList fails because the query has no
   * parameter of that name.
   */
  private static final String JOB_TYPES = "jobTypes";
  private static final String HV_TYPES = "hvTypes";
  /**
   * Built once from ActivityRecovery.TYPE.getFlrTypes() by joining each type's ordinal with ", ".
   * Types with ordinals 3 and 7, for example, give "3, 7", which is spliced into the IN clauses of
   * QUERY_RECOVERY_SESSION_INFO. It must stay declared above that query: static initialisers run
   * in textual order, and a forward reference by simple name is a compile error.
   */
  private static final String flrTypesClause =
      ActivityRecovery.TYPE.getFlrTypes().stream()
          .map(type -> String.valueOf(type.ordinal()))
          .collect(Collectors.joining(", "));

  /**
   * Returns one row per (job type, hypervisor type) pair whose jobs have at least one execution,
   * because JobExecution is joined with an inner join. Steps use a LEFT JOIN, so executions
   * without steps still count toward the run counters. The join repeats each execution once per
   * step, which is why run counts use COUNT(DISTINCT je.id). An execution with three steps that
   * succeeded adds 1 to noOfSuccessfulJobRuns but up to 3 to the restore-point counters. COUNT
   * over a CASE without ELSE counts only rows where the condition yields non-null. Full backups
   * whose fullBackupMode is null are counted as active, not synthetic.
   */
  private static final String QUERY_LIST_OF_JOB_STATISTIC_INFO =
      " SELECT "
          + "    j.type AS jobType, "
          + "    j.hvType AS hvType, "
          + "    CAST(COUNT(CASE WHEN jes.state = "
          + JobExecutionStep.STATE.SUCCEEDED.ordinal()
          + "       AND jes.fullBackup = 'false' THEN 1 END) AS int) AS noOfIncrementalRps, "
          + "    CAST(COUNT(CASE WHEN jes.state = "
          + JobExecutionStep.STATE.SUCCEEDED.ordinal()
          + "       AND jes.fullBackup = 'true' AND je.fullBackupMode = "
          + JobExecution.FULL_BACKUP_MODE.SYNTHETIC.ordinal()
          + " THEN 1 END) AS int) AS noOfFullSyntheticRps, "
          + "    CAST(COUNT(CASE WHEN jes.state = "
          + JobExecutionStep.STATE.SUCCEEDED.ordinal()
          + "       AND jes.fullBackup = 'true' AND (je.fullBackupMode = "
          + JobExecution.FULL_BACKUP_MODE.ACTIVE.ordinal()
          + " OR je.fullBackupMode IS NULL) THEN 1 END) AS int) AS noOfFullActiveRps, "
          + "    CAST(COUNT(DISTINCT CASE WHEN je.state = "
          + JobExecution.STATE.SUCCEEDED.ordinal()
          + " THEN je.id END) AS int) AS noOfSuccessfulJobRuns, "
          + "    CAST(COUNT(DISTINCT CASE WHEN je.state = "
          + JobExecution.STATE.FAILED.ordinal()
          + " THEN je.id END) AS int) AS noOfFailedJobRuns "
          + " FROM Job j "
          + "    JOIN JobExecution je ON j.id = je.job "
          + "    LEFT JOIN JobExecutionStep jes ON je.id = jes.jobExecution "
          + " WHERE j.type IN (:jobTypes) AND j.hvType IN (:hvTypes) "
          + " GROUP BY j.type, j.hvType";

  /**
   * Returns one row per succeeded execution that has a summary; the inner join to
   * JobExecutionSummary drops executions with none. For site recovery jobs the object count comes
   * from a correlated subquery counting that job's SiteRecoveryAction rows. All other types use
   * the planned VM count from the summary. Both branches are cast to int so the column type stays
   * the same across rows.
   */
  private static final String QUERY_LIST_OF_SUCCESSFUL_JOB_INFO =
      " SELECT "
          + "   je.id AS jobRunId, "
          + "    j.type AS jobType, "
          + "    j.hvType AS hvType, "
          + "    CAST((CASE WHEN j.type = "
          + Job.TYPE.SITE_RECOVERY.ordinal()
          + " THEN "
          + "(SELECT COUNT(*) FROM SiteRecoveryAction a WHERE a.job = j.id) "
          + "ELSE jesum.vmPlannedCount END) AS int) AS noOfJobObjects, "
          + "    jesum.dataTransferred AS backupDataSizeTotal, "
          + "    jesum.duration AS jobRunDuration "
          + " FROM Job j "
          + "    JOIN JobExecution je ON j.id = je.job "
          + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id "
          + " WHERE j.type IN (:jobTypes) "
          + "    AND j.hvType IN (:hvTypes) "
          + "    AND je.state = "
          + JobExecution.STATE.SUCCEEDED.ordinal();

  /**
   * Same shape as the successful-run query plus the event name, description and related vid,
   * restricted to failed executions. Because Event is joined per error-severity event, a failed
   * execution with two error events yields two rows sharing the same jobRunId and summary figures.
   * A failed execution with no error event yields no row.
   */
  private static final String QUERY_LIST_OF_FAILED_JOB_INFO =
      " SELECT "
          + "    je.id AS jobRunId, "
          + "    j.type AS jobType, "
          + "    j.hvType AS hvType, "
          + "    CAST((CASE WHEN j.type = "
          + Job.TYPE.SITE_RECOVERY.ordinal()
          + " THEN "
          + "(SELECT COUNT(*) FROM SiteRecoveryAction a WHERE a.job = j.id) "
          + "ELSE jesum.vmPlannedCount END) AS int) AS noOfJobObjects, "
          + "    jesum.dataTransferred AS backupDataSizeTotal, "
          + "    jesum.duration AS jobRunDuration, "
          + "    e.name AS code, "
          + "    e.description AS reason, "
          + "    e.relatedVid1 AS relatedVid1 "
          + " FROM Job j "
          + "    JOIN JobExecution je ON j.id = je.job "
          + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id "
          + "    JOIN Event e ON je.id = e.jobExecutionId "
          + " WHERE j.type IN (:jobTypes) "
          + "    AND j.hvType IN (:hvTypes) "
          + "    AND je.state = "
          + JobExecution.STATE.FAILED.ordinal()
          + "   AND e.severity = "
          + PlatformEventConstants.SEVERITY.ERROR.ordinal();

  /**
   * Aggregates over all matching jobs without GROUP BY, so it always yields exactly one row, with
   * zeros when nothing matches. Each job is joined to its objects. A repository matches when the
   * object's targetStorageVid equals "BACKUP_REPOSITORY-" followed by the repository id; id 42
   * matches "BACKUP_REPOSITORY-42". COUNT(DISTINCT j.id) keeps a job with many objects from
   * counting more than once. The tape column reads j.targetStorageType instead of the repository,
   * and the LEFT JOIN keeps objects that match no repository so such jobs still reach that column.
   */
  private static final String QUERY_JOB_TO_DESTINATION_INFO =
      "SELECT "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP.ordinal()
          + " AND br.type = "
          + BackupRepository.TYPE.AMAZON_S3.ordinal()
          + " THEN j.id END) as int) AS noOfBackupToAmazonS3Jobs, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP.ordinal()
          + " AND br.type = "
          + BackupRepository.TYPE.WASABI.ordinal()
          + " THEN j.id END) as int) AS noOfBackupToWasabiJobs, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP.ordinal()
          + " AND br.type = "
          + BackupRepository.TYPE.AZURE_BLOB.ordinal()
          + " THEN j.id END) as int) AS noOfBackupToAzureJobs, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP.ordinal()
          + " AND br.type = "
          + BackupRepository.TYPE.BACKBLAZE.ordinal()
          + " THEN j.id END) as int) AS noOfBackupToBackblazeJobs, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP.ordinal()
          + " AND br.type = "
          + BackupRepository.TYPE.S3_COMPATIBLE.ordinal()
          + " THEN j.id END) as int) AS noOfBackupToS3CompatibleJobs, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP.ordinal()
          + " AND br.type = "
          + BackupRepository.TYPE.DEDUPLICATION_APPLIANCE.ordinal()
          + " THEN j.id END) as int) AS noOfBackupToDeduplicationJobs, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP_COPY.ordinal()
          + " AND br.type = "
          + BackupRepository.TYPE.AMAZON_S3.ordinal()
          + " THEN j.id END) as int) AS noOfBackupCopyToAmazonS3Jobs, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP_COPY.ordinal()
          + " AND br.type = "
          + BackupRepository.TYPE.WASABI.ordinal()
          + " THEN j.id END) as int) AS noOfBackupCopyToWasabiJobs, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP_COPY.ordinal()
          + " AND br.type = "
          + BackupRepository.TYPE.AZURE_BLOB.ordinal()
          + " THEN j.id END) as int) AS noOfBackupCopyToAzureJobs, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP_COPY.ordinal()
          + " AND br.type = "
          + BackupRepository.TYPE.BACKBLAZE.ordinal()
          + " THEN j.id END) as int) AS noOfBackupCopyToBackblazeJobs, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP_COPY.ordinal()
          + " AND br.type = "
          + BackupRepository.TYPE.S3_COMPATIBLE.ordinal()
          + " THEN j.id END) as int) AS noOfBackupCopyToS3CompatibleJobs, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP_COPY.ordinal()
          + " AND j.targetStorageType = "
          + Job.TARGET_STORAGE_TYPE.TAPE.ordinal()
          + " THEN j.id END) as int) AS noOfBackupCopyToTapeJobs "
          + " FROM Job j "
          + "    JOIN JobObject jo ON j.id = jo.job "
          + "    LEFT JOIN BackupRepository br ON jo.targetStorageVid = concat('BACKUP_REPOSITORY-', br.id) "
          + " WHERE j.type IN (:jobTypes)";

  /**
   * Has no WHERE clause, so it covers every job that has options and at least one object, and as
   * an aggregate it always returns one row. Columns using COUNT(DISTINCT j.id) count jobs. The
   * machine columns use plain COUNT and so count joined object rows whose VM is not a template. A
   * job with three non-template objects and native change tracking adds 1 to
   * noOfJobsEnabledNativeChangeTracking and 3 to noOfMachinesInJobsEnabledNativeChangeTracking.
   * Objects with no matching VmwareVirtualMachine get a null isTemplate and are counted as
   * machines. The immutability and bandwidth-throttling columns are scalar subqueries and ignore
   * the outer joins.
   */
  private static final String QUERY_JOB_WITH_ENABLED_OPTION_INFO =
      " SELECT "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP.ordinal()
          + " AND jopt.backupFromStorageSnapshotMode > 0 THEN j.id END) as int) AS noOfBackupJobsEnabledBackupFromStorageSnapshot, "
          + "    CAST((SELECT COUNT(DISTINCT job.id) "
          + "               FROM Job job JOIN JobOptions opt ON job.jobOptions = opt.id JOIN JobScheduleProperties props ON job.id = props.job "
          + "               WHERE job.type = "
          + Job.TYPE.BACKUP.ordinal()
          + " AND (opt.keepImmutableCount > 0 OR props.keepImmutableSavepointCount > 0)) as int "
          + "       ) AS noOfBackupJobsEnabledImmutability, "
          + "    CAST((SELECT COUNT(DISTINCT job.id) "
          + "               FROM Job job JOIN JobOptions opt ON job.jobOptions = opt.id JOIN JobScheduleProperties props ON job.id = props.job "
          + "               WHERE job.type = "
          + Job.TYPE.BACKUP_COPY.ordinal()
          + " AND (opt.keepImmutableCount > 0 OR props.keepImmutableSavepointCount > 0)) as int "
          + "       ) AS noOfBackupCopyJobsEnabledImmutability, "
          + "   CAST(COUNT(DISTINCT CASE WHEN j.type in ("
          + Job.TYPE.RECOVERY_VMS.ordinal()
          + ", "
          + Job.TYPE.FLASH_BOOT.ordinal()
          + ") "
          + "     AND jopt.scanType is not null THEN j.id END) as int) AS noOfRecoveryJobsEnabledMalwareDetection, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP.ordinal()
          + " AND jopt.applicationAwareMode > "
          + JobOptions.APP_AWARE_MODE.NONE.ordinal()
          + " THEN j.id END) as int) AS noOfBackupJobsEnabledAppAware, "
          + "   CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.REPLICATION.ordinal()
          + " AND jopt.applicationAwareMode > "
          + JobOptions.APP_AWARE_MODE.NONE.ordinal()
          + " THEN j.id END) as int) AS noOfReplicationJobsEnabledAppAware, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP.ordinal()
          + " AND jopt.vmVerificationType > "
          + JobOptions.VM_VERIFICATION_TYPE.NONE.ordinal()
          + " THEN j.id END) as int) AS noOfBackupJobsEnabledVmVerification, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.REPLICATION.ordinal()
          + " AND jopt.vmVerificationType > "
          + JobOptions.VM_VERIFICATION_TYPE.NONE.ordinal()
          + " THEN j.id END) as int) AS noOfReplicationJobsEnabledVmVerification, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP_COPY.ordinal()
          + " AND jopt.vmVerificationType > "
          + JobOptions.VM_VERIFICATION_TYPE.NONE.ordinal()
          + " THEN j.id END) as int) AS noOfBackupCopyJobsEnabledVmVerification, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.FLASH_BOOT.ordinal()
          + " AND jopt.vmVerificationType > "
          + JobOptions.VM_VERIFICATION_TYPE.NONE.ordinal()
          + " THEN j.id END) as int) AS noOfFlashBootJobsEnabledVmVerification, "
          + "   CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.BACKUP.ordinal()
          + " AND jopt.encryptionMode > "
          + JobOptions.ENCRYPTION_MODE.NONE.ordinal()
          + " THEN j.id END) as int) AS noOfBackupJobsEnabledNetworkEncryption, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.type = "
          + Job.TYPE.REPLICATION.ordinal()
          + " AND jopt.encryptionMode > "
          + JobOptions.ENCRYPTION_MODE.NONE.ordinal()
          + " THEN j.id END) as int) AS noOfReplicationJobsEnabledNetworkEncryption, "
          + "    CAST(COUNT(DISTINCT CASE WHEN j.hvType in ("
          + CommonConstants.HvType.VMWARE.ordinal()
          + ", "
          + CommonConstants.HvType.HYPERV.ordinal()
          + ", "
          + CommonConstants.HvType.NUTANIX.ordinal()
          + ", "
          + CommonConstants.HvType.PROXMOX.ordinal()
          + ") "
          + "     AND jopt.differentialTrackingMode in ("
          + JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR.ordinal()
          + ", "
          + JobOptions.DIFFERENTIAL_TRACKING_MODE.PROPRIETARY.ordinal()
          + ") THEN j.id END) as int) AS noOfJobsEnabledNativeChangeTracking, "
          + "    CAST(COUNT(CASE WHEN j.hvType in ("
          + CommonConstants.HvType.VMWARE.ordinal()
          + ", "
          + CommonConstants.HvType.HYPERV.ordinal()
          + ", "
          + CommonConstants.HvType.NUTANIX.ordinal()
          + ", "
          + CommonConstants.HvType.PROXMOX.ordinal()
          + ") "
          + "    AND jopt.differentialTrackingMode in ("
          + JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR.ordinal()
          + ", "
          + JobOptions.DIFFERENTIAL_TRACKING_MODE.PROPRIETARY.ordinal()
          + ") "
          + "    AND (vm.isTemplate = false OR vm.isTemplate IS NULL) THEN 1 END) as int) AS noOfMachinesInJobsEnabledNativeChangeTracking, "
          + "   CAST(COUNT(DISTINCT CASE WHEN jopt.exchangeLogTruncationMode > "
          + JobOptions.LOG_TRUNCATION_MODE.NONE.ordinal()
          + " OR jopt.sqlLogTruncationMode > "
          + JobOptions.LOG_TRUNCATION_MODE.NONE.ordinal()
          + " THEN j.id END) as int) AS noOfJobsEnabledLogTruncation, "
          + "    CAST(COUNT(CASE WHEN (jopt.exchangeLogTruncationMode > "
          + JobOptions.LOG_TRUNCATION_MODE.NONE.ordinal()
          + " OR jopt.sqlLogTruncationMode > "
          + JobOptions.LOG_TRUNCATION_MODE.NONE.ordinal()
          + ") "
          + " AND (vm.isTemplate = false OR vm.isTemplate IS NULL) THEN 1 END) as int) AS noOfVmsInJobsEnabledLogTruncation, "
          + "   CAST(COUNT(DISTINCT CASE WHEN jopt.skipSwapFilesPartitions = "
          + JobOptions.SKIP_SWAP_FILES_PARTITIONS.ENABLED.ordinal()
          + " THEN j.id END) as int) AS noOfJobsEnabledExcludeSwapFilesAndPartitions, "
          + "    CAST(COUNT(CASE WHEN jopt.skipSwapFilesPartitions = 1 AND (vm.isTemplate = false OR vm.isTemplate IS NULL) THEN 1 END) as int) AS noOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions, "
          + "   CAST(COUNT(DISTINCT CASE WHEN jopt.skipUnusedBlocks = "
          + JobOptions.SKIP_UNUSED_BLOCKS.ENABLED.ordinal()
          + " THEN j.id END) as int) AS noOfJobsEnabledExcludeUnusedBlocks, "
          + "    CAST(COUNT(CASE WHEN jopt.skipUnusedBlocks = 1 AND (vm.isTemplate = false OR vm.isTemplate IS NULL) THEN 1 END) as int) AS noOfMachinesInJobsEnabledExcludeUnusedBlocks, "
          + "   CAST(COUNT(DISTINCT CASE WHEN jopt.transporterMode = "
          + JobOptions.TRANSPORTER_MODE.SAN.ordinal()
          + " THEN j.id END) as int) AS noOfJobsRunSan, "
          + "    CAST(COUNT(DISTINCT CASE WHEN jopt.transporterMode in ("
          + JobOptions.TRANSPORTER_MODE.AUTO.ordinal()
          + ", "
          + JobOptions.TRANSPORTER_MODE.HOT_ADD.ordinal()
          + ") THEN j.id END) as int) AS noOfJobsRunHotAdd, "
          + "    CAST((SELECT COUNT(DISTINCT targetVid) FROM BandwidthThrottlingRule rule JOIN rule.targetVids target) as int) AS noOfJobsEnabledBandwidthThrottling, "
          + "   CAST(COUNT(DISTINCT CASE WHEN jopt.networkAccelerationMode > "
          + JobOptions.NETWORK_ACCELERATION_MODE.NONE.ordinal()
          + " THEN j.id END) as int) AS noOfJobsEnabledNetworkAcceleration "
          + " FROM Job j "
          + "    JOIN JobOptions jopt ON j.jobOptions = jopt.id "
          + "    JOIN JobObject jo ON j.id = jo.job "
          + "    LEFT JOIN VmwareVirtualMachine vm ON CONCAT('VM-', vm.id) = jo.sourceVid ";

  /**
   * Counts distinct backup objects, linked to their job by uuid, that have at least one savepoint
   * whose immutableExpired is set. A backup object with several such savepoints counts once. The
   * job type is filtered by a literal value rather than an enum ordinal like the other queries, so
   * it does not follow enum reordering.
   */
  private static final String COUNT_BACKUP_OBJECTS_WITH_IMMUTABLE_RPS =
      "SELECT "
          + "    COUNT(DISTINCT bo.id) AS noOfBackupObjectsWithImmutableRps"
          + " FROM Job j "
          + "    JOIN BackupObject bo ON j.uuid = bo.jobUuid"
          + "    JOIN Savepoint sp ON bo.id = sp.backupObjectSavepointId"
          + " WHERE j.type = 1 AND sp.immutableExpired is not null";

  /**
   * Uses the same aliases as QUERY_LIST_OF_JOB_STATISTIC_INFO, so toJobStatisticInfo can map its
   * single row. The job type and hypervisor columns are fixed labels, and the restore-point
   * columns are fixed at 0 because no steps are joined. Run counts use DISTINCT execution ids, and
   * the aggregate without GROUP BY always produces one row.
   */
  private static final String QUERY_BACKUP_COPY_TO_TAPE =
      " SELECT "
          + "    '"
          + Job.TYPE.BACKUP_COPY.name()
          + "' AS jobType, "
          + "    'TAPE' AS hvType, "
          + "    0 AS noOfIncrementalRps, "
          + "    0 AS noOfFullSyntheticRps, "
          + "    0 AS noOfFullActiveRps, "
          + "    CAST(COUNT(DISTINCT CASE WHEN je.state = "
          + JobExecution.STATE.SUCCEEDED.ordinal()
          + " THEN je.id END) as int) AS noOfSuccessfulJobRuns, "
          + "    CAST(COUNT(DISTINCT CASE WHEN je.state = "
          + JobExecution.STATE.FAILED.ordinal()
          + " THEN je.id END) as int) AS noOfFailedJobRuns "
          + " FROM Job j "
          + "    JOIN JobExecution je ON je.job = j.id "
          + " WHERE j.type = "
          + Job.TYPE.BACKUP_COPY.ordinal()
          + " AND j.targetStorageType = "
          + Job.TARGET_STORAGE_TYPE.TAPE.ordinal();

  /**
   * Per-run rows for succeeded backup-copy-to-tape executions that have a summary, with fixed
   * labels in place of the stored type and hypervisor. The object count always comes from
   * vmPlannedCount here, with no site recovery branch.
   */
  private static final String QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE =
      " SELECT "
          + "   je.id AS jobRunId, "
          + "    '"
          + Job.TYPE.BACKUP_COPY.name()
          + "' AS jobType, "
          + "    'TAPE' AS hvType, "
          + "    jesum.vmPlannedCount AS noOfJobObjects, "
          + "    jesum.dataTransferred AS backupDataSizeTotal, "
          + "    jesum.duration AS jobRunDuration "
          + " FROM JobExecution je "
          + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id "
          + "    JOIN Job j ON je.job = j.id "
          + " WHERE j.type = "
          + Job.TYPE.BACKUP_COPY.ordinal()
          + "   AND j.targetStorageType = "
          + Job.TARGET_STORAGE_TYPE.TAPE.ordinal()
          + "   AND je.state = "
          + JobExecution.STATE.SUCCEEDED.ordinal();

  /**
   * Also joins every object of the job and its BackupObject, matched by "BACKUP_OBJECT-" plus the
   * backup object id, to expose the source hypervisor and template flag. Rows multiply by both
   * joins: a failed execution with 2 error events on a job with 3 objects yields 6 rows with the
   * same jobRunId.
   */
  private static final String QUERY_LIST_OF_FAILED_JOB_INFO_FOR_BACKUP_COPY_TO_TAPE =
      " SELECT "
          + "    je.id AS jobRunId, "
          + "    bo.hvType as sourceHvType, "
          + "    bo.isVmTemplate as isVmTemplate, "
          + "    '"
          + Job.TYPE.BACKUP_COPY.name()
          + "' AS jobType, "
          + "    'TAPE' AS hvType, "
          + "    jesum.vmPlannedCount AS noOfJobObjects, "
          + "    jesum.dataTransferred AS backupDataSizeTotal, "
          + "    jesum.duration AS jobRunDuration, "
          + "    e.name AS code, "
          + "    e.description AS reason, "
          + "    e.relatedVid1 AS relatedVid1 "
          + " FROM JobExecution je "
          + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id "
          + "    JOIN Job j ON je.job = j.id "
          + "    JOIN Event e ON je.id = e.jobExecutionId "
          + "    JOIN JobObject jo ON j.id = jo.job "
          + "    JOIN BackupObject bo ON jo.sourceVid = CONCAT('BACKUP_OBJECT-', bo.id) "
          + " WHERE j.type = "
          + Job.TYPE.BACKUP_COPY.ordinal()
          + "   AND j.targetStorageType = "
          + Job.TARGET_STORAGE_TYPE.TAPE.ordinal()
          + "   AND je.state = "
          + JobExecution.STATE.FAILED.ordinal()
          + "   AND e.severity = "
          + PlatformEventConstants.SEVERITY.ERROR.ordinal();

  /**
   * Single-row statistics for recovery-from-tape jobs whose stored hypervisor type is NONE, with
   * the restore-point counters fixed at 0 and labels taken from the enum names. Its aliases match
   * those read by toJobStatisticInfo.
   */
  private static final String QUERY_BACKUP_COPY_TO_TAPE_RECOVERY =
      " SELECT "
          + "    '"
          + Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE.name()
          + "' AS jobType, "
          + "    '"
          + CommonConstants.HvType.NONE.name()
          + "' AS hvType, "
          + "    0 AS noOfIncrementalRps, "
          + "    0 AS noOfFullSyntheticRps, "
          + "    0 AS noOfFullActiveRps, "
          + "    CAST(COUNT(DISTINCT CASE WHEN je.state = "
          + JobExecution.STATE.SUCCEEDED.ordinal()
          + " THEN je.id END) as int) AS noOfSuccessfulJobRuns, "
          + "    CAST(COUNT(DISTINCT CASE WHEN je.state = "
          + JobExecution.STATE.FAILED.ordinal()
          + " THEN je.id END) as int) AS noOfFailedJobRuns "
          + " FROM Job j "
          + "    JOIN JobExecution je ON je.job = j.id "
          + " WHERE j.type = "
          + Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE.ordinal()
          + " AND j.hvType = "
          + CommonConstants.HvType.NONE.ordinal();

  /**
   * Per-run rows for succeeded recovery-from-tape executions with hypervisor NONE that have a
   * summary, with the labels fixed from enum names so they line up with the statistic row above.
   */
  private static final String QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE_RECOVERY =
      " SELECT "
          + "   je.id AS jobRunId, "
          + "    '"
          + Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE.name()
          + "' AS jobType, "
          + "    '"
          + CommonConstants.HvType.NONE.name()
          + "' AS hvType, "
          + "    jesum.vmPlannedCount AS noOfJobObjects, "
          + "    jesum.dataTransferred AS backupDataSizeTotal, "
          + "    jesum.duration AS jobRunDuration "
          + " FROM JobExecution je "
          + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id "
          + "    JOIN Job j ON je.job = j.id "
          + " WHERE j.type = "
          + Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE.ordinal()
          + "   AND j.hvType = "
          + CommonConstants.HvType.NONE.ordinal()
          + "   AND je.state = "
          + JobExecution.STATE.SUCCEEDED.ordinal();

  /**
   * Failed recovery-from-tape executions, one row per error event and per job object matched as
   * "BACKUP_OBJECT-" plus the id. Unlike the backup-copy variant it exposes sourceHvType but no
   * template flag.
   */
  private static final String
      QUERY_LIST_OF_FAILED_JOB_INFO_FOR_BACKUP_COPY_TO_TAPE_RECOVERY =
          " SELECT "
              + "    je.id AS jobRunId, "
              + "    bo.hvType as sourceHvType, "
              + "    '"
              + Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE.name()
              + "' AS jobType, "
              + "    '"
              + CommonConstants.HvType.NONE.name()
              + "' AS hvType, "
              + "    jesum.vmPlannedCount AS noOfJobObjects, "
              + "    jesum.dataTransferred AS backupDataSizeTotal, "
              + "    jesum.duration AS jobRunDuration, "
              + "    e.name AS code, "
              + "    e.description AS reason, "
              + "    e.relatedVid1 AS relatedVid1 "
              + " FROM JobExecution je "
              + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id "
              + "    JOIN Job j ON je.job = j.id "
              + "    JOIN Event e ON je.id = e.jobExecutionId "
              + "    JOIN JobObject jo ON j.id = jo.job "
              + "    JOIN BackupObject bo ON jo.sourceVid = CONCAT('BACKUP_OBJECT-', bo.id) "
              + " WHERE j.type = "
              + Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE.ordinal()
              + "   AND j.hvType = "
              + CommonConstants.HvType.NONE.ordinal()
              + "   AND je.state = "
              + JobExecution.STATE.FAILED.ordinal()
              + "   AND e.severity = "
              + PlatformEventConstants.SEVERITY.ERROR.ordinal();

  /**
   * Aggregates over all activities without GROUP BY, so it always returns one row.
   * ActivityRecovery is LEFT JOINed because the export and bare-metal columns test a.type, and
   * those activities may have no recovery row. The file-level and application-item columns test
   * ar.type and so need a recovery row. Only activities with status COMPLETED or FAILED are
   * counted; other statuses add to no column.
   */
  private static final String QUERY_RECOVERY_SESSION_INFO =
      " SELECT "
          + "    CAST(COUNT(CASE WHEN ar.type in ("
          + flrTypesClause
          + ") "
          + "    AND a.status = "
          + Activity.STATUS.COMPLETED.ordinal()
          + " THEN 1 END) as int) AS noOfSuccessfulFlrs, "
          + "    CAST(COUNT(CASE WHEN ar.type in ("
          + flrTypesClause
          + ")  "
          + "         AND a.status = "
          + Activity.STATUS.FAILED.ordinal()
          + " THEN 1 END) as int) AS noOfFailedFlrs, "
          + "    CAST(COUNT(CASE WHEN ar.type = "
          + ActivityRecovery.TYPE.SOURCE_EXCHANGE.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.COMPLETED.ordinal()
          + " THEN 1 END) as int) AS noOfSuccessfulMsExchangeOlrs, "
          + "    CAST(COUNT(CASE WHEN ar.type = "
          + ActivityRecovery.TYPE.SOURCE_EXCHANGE.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.FAILED.ordinal()
          + " THEN 1 END) as int) AS noOfFailedMsExchangeOlrs, "
          + "    CAST(COUNT(CASE WHEN ar.type = "
          + ActivityRecovery.TYPE.SOURCE_MSAD.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.COMPLETED.ordinal()
          + " THEN 1 END) as int) AS noOfSuccessfulMsActiveDirectoryOlrs, "
          + "    CAST(COUNT(CASE WHEN ar.type = "
          + ActivityRecovery.TYPE.SOURCE_MSAD.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.FAILED.ordinal()
          + " THEN 1 END) as int) AS noOfFailedMsActiveDirectoryOlrs, "
          + "    CAST(COUNT(CASE WHEN ar.type = "
          + ActivityRecovery.TYPE.SOURCE_SQL.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.COMPLETED.ordinal()
          + " THEN 1 END) as int) AS noOfSuccessfulMsSqlOlrs, "
          + "    CAST(COUNT(CASE WHEN ar.type = "
          + ActivityRecovery.TYPE.SOURCE_SQL.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.FAILED.ordinal()
          + " THEN 1 END) as int) AS noOfFailedMsSqlOlrs, "
          + "    CAST(COUNT(CASE WHEN ar.type = "
          + ActivityRecovery.TYPE.SOURCE_OFFICE365.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.COMPLETED.ordinal()
          + " THEN 1 END) as int) AS noOfSuccessfulMs365Olrs, "
          + "    CAST(COUNT(CASE WHEN ar.type = "
          + ActivityRecovery.TYPE.SOURCE_OFFICE365.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.FAILED.ordinal()
          + " THEN 1 END) as int) AS noOfFailedMs365Olrs, "
          + "    CAST(COUNT(CASE WHEN ar.type = "
          + ActivityRecovery.TYPE.DISK_MOUNT.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.COMPLETED.ordinal()
          + " THEN 1 END) as int) AS noOfSuccessfulUniversalOlrs, "
          + "    CAST(COUNT(CASE WHEN ar.type = "
          + ActivityRecovery.TYPE.DISK_MOUNT.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.FAILED.ordinal()
          + " THEN 1 END) as int) AS noOfFailedUniversalOlrs, "
          + "    CAST(COUNT(CASE WHEN a.type = "
          + Activity.TYPE.EXPORT_BACKUP.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.COMPLETED.ordinal()
          + " THEN 1 END) as int) AS noOfSuccessfulExportBackups, "
          + "    CAST(COUNT(CASE WHEN a.type = "
          + Activity.TYPE.EXPORT_BACKUP.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.FAILED.ordinal()
          + " THEN 1 END) as int) AS noOfFailedExportBackups, "
          + "    CAST(COUNT(CASE WHEN a.type = "
          + Activity.TYPE.BMR.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.COMPLETED.ordinal()
          + " THEN 1 END) as int) AS noOfSuccessfulBmrs, "
          + "    CAST(COUNT(CASE WHEN a.type = "
          + Activity.TYPE.BMR.ordinal()
          + " "
          + "        AND a.status = "
          + Activity.STATUS.FAILED.ordinal()
          + " THEN 1 END) as int) AS noOfFailedBmrs "
          + " FROM Activity a "
          + "    LEFT JOIN ActivityRecovery ar ON a.id = ar.activity ";

  /**
   * Groups execution runs of site recovery actions into a FAILOVER or FAILBACK label by action
   * type; any other type gets a null label and forms its own group. noOfActions is fixed at 0
   * because action counts come from a separate query, QUERY_LIST_OF_SR_ACTION_BY_TYPE. GROUP BY
   * refers to the select aliases, so both aliases must stay as written.
   */
  private static final String QUERY_LIST_OF_SR_ACTION_STATISTIC_INFO =
      " SELECT "
          + "    (CASE "
          + "       WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILOVER.ordinal()
          + ") THEN 'FAILOVER' "
          + "       WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILBACK.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILBACK.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILBACK.ordinal()
          + ") THEN 'FAILBACK' "
          + "    END) AS jobType, "
          + "    'NONE' AS hvType, "
          + "    0 AS noOfActions, "
          + "    CAST(COUNT(CASE WHEN actionRun.state = "
          + SiteRecoveryActionExecution.STATE.SUCCEEDED.ordinal()
          + " THEN 1 END) as int) AS noOfSuccessfulActionRuns, "
          + "    CAST(COUNT(CASE WHEN actionRun.state = "
          + SiteRecoveryActionExecution.STATE.FAILED.ordinal()
          + " THEN 1 END) as int) AS noOfFailedActionRuns "
          + " FROM Job j "
          + "    JOIN JobExecution je ON j.id = je.job "
          + "    JOIN SiteRecoveryActionExecution actionRun ON je.id = actionRun.jobExecution "
          + " GROUP BY jobType, hvType";

  /**
   * Counts SiteRecoveryAction rows per FAILOVER/FAILBACK label. GROUP BY on the label makes each
   * label appear at most once, which collectNoOfActionsByType relies on when building its map.
   * Actions of other types are grouped under a null label.
   */
  private static final String QUERY_LIST_OF_SR_ACTION_BY_TYPE =
      " SELECT "
          + "    (CASE "
          + "       WHEN type in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILOVER.ordinal()
          + ") THEN 'FAILOVER' "
          + "       WHEN type in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILBACK.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILBACK.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILBACK.ordinal()
          + ") THEN 'FAILBACK' "
          + "    END) AS jobType, "
          + "    CAST(COUNT(*) as int) AS noOfActions "
          + " FROM SiteRecoveryAction "
          + " GROUP BY jobType";

  /**
   * Returns one row per action, grouped by action.id. The VM and instance counters count joined
   * detail rows, so a VMware failover action with 4 failover detail objects reports
   * noOfVmsInAction = 4. Because both joins are LEFT JOINs, an action with no detail rows still
   * yields one joined row and reports 1. An action with both kinds of detail rows is multiplied by
   * both joins.
   */
  private static final String QUERY_LIST_OF_SR_ACTION_SUMMARY_INFO =
      " SELECT "
          + "    (CASE "
          + "       WHEN action.type in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILOVER.ordinal()
          + ") THEN 'FAILOVER' "
          + "       WHEN action.type in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILBACK.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILBACK.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILBACK.ordinal()
          + ") THEN 'FAILBACK' "
          + "    END) AS jobType, "
          + "    'NONE' AS hvType, "
          + "    CAST(COUNT(CASE WHEN action.type in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.VMWARE_FAILBACK.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILBACK.ordinal()
          + ") THEN 1 END) as int) AS noOfVmsInAction, "
          + "    CAST(COUNT(CASE WHEN action.type in ("
          + SiteRecoveryAction.TYPE.AWS_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILBACK.ordinal()
          + ") THEN 1 END) as int) AS noOfInstancesInAction "
          + " FROM SiteRecoveryAction action "
          + "    LEFT JOIN SiteRecoveryFailoverActionDetailsObject failover ON action.siteRecoveryFailoverActionDetails = failover.siteRecoveryFailoverActionDetails "
          + "    LEFT JOIN SiteRecoveryFailbackActionDetailsObject failback ON action.siteRecoveryFailbackActionDetails = failback.siteRecoveryFailbackActionDetails "
          + " GROUP BY action.id ";

  /**
   * Returns one row per succeeded action run, grouped by run id; noOfJobObjects counts its item
   * executions. Each item's size is looked up by a correlated subquery chosen by action type and
   * vid prefix: an item "VM-7" reads the size of VmwareVirtualMachine 7. Items of any other type
   * add 0, and the total is cast to double. Duration is finished minus started, cast to long.
   */
  private static final String QUERY_LIST_OF_SUCCESSFUL_SR_ACTION_INFO =
      " SELECT "
          + "    (CASE "
          + "       WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILOVER.ordinal()
          + ") THEN 'FAILOVER' "
          + "       WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILBACK.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILBACK.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILBACK.ordinal()
          + ") THEN 'FAILBACK' "
          + "    END) AS jobType, "
          + "    'NONE' AS hvType, "
          + "    CAST(COUNT(actionItemRun.id) as int) as noOfJobObjects, "
          + "    CAST(SUM((CASE "
          + "          WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.VMWARE_FAILBACK.ordinal()
          + ") THEN (SELECT size FROM VmwareVirtualMachine WHERE concat('VM-', id) = actionItemRun.itemVid) "
          + "          WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.HYPERV_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILBACK.ordinal()
          + ") THEN (SELECT size FROM HypervVirtualMachine WHERE concat('HYPERV_VM-', id) = actionItemRun.itemVid) "
          + "          WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.AWS_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILBACK.ordinal()
          + ") THEN (SELECT size FROM Ec2Instance WHERE concat('AWS_EC2INSTANCE-', id) = actionItemRun.itemVid) "
          + "          ELSE 0 "
          + "       END) "
          + "   ) as double) as backupDataSizeTotal, "
          + "    CAST((actionRun.finished - actionRun.started) as long) as jobRunDuration "
          + " FROM SiteRecoveryActionExecution actionRun "
          + "    JOIN SiteRecoveryActionItemExecution actionItemRun ON actionRun.id = actionItemRun.siteRecoveryActionExecution "
          + " WHERE actionRun.state = "
          + SiteRecoveryActionExecution.STATE.SUCCEEDED.ordinal()
          + " "
          + " GROUP BY actionRun.id ";

  /**
   * Like the successful variant, but each failed run is joined to every error-severity event of
   * its parent job execution and grouped by run and event. A run with 2 such events yields 2 rows,
   * each with the full item count and size sum for that run. A failed run whose execution has no
   * error event yields no row.
   */
  private static final String QUERY_LIST_OF_FAILED_SR_ACTION_INFO =
      " SELECT "
          + "   actionRun.id AS jobRunId, "
          + "    (CASE "
          + "       WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILOVER.ordinal()
          + ") THEN 'FAILOVER' "
          + "       WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILBACK.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILBACK.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILBACK.ordinal()
          + ") THEN 'FAILBACK' "
          + "    END) AS jobType, "
          + "    'NONE' AS hvType, "
          + "    CAST(COUNT(actionItemRun.id) as int) as noOfJobObjects, "
          + "    SUM((CASE "
          + "          WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.VMWARE_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.VMWARE_FAILBACK.ordinal()
          + ") THEN (SELECT size FROM VmwareVirtualMachine WHERE concat('VM-', id) = actionItemRun.itemVid) "
          + "          WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.HYPERV_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.HYPERV_FAILBACK.ordinal()
          + ") THEN (SELECT size FROM HypervVirtualMachine WHERE concat('HYPERV_VM-', id) = actionItemRun.itemVid) "
          + "          WHEN actionRun.actionType in ("
          + SiteRecoveryAction.TYPE.AWS_FAILOVER.ordinal()
          + ", "
          + SiteRecoveryAction.TYPE.AWS_FAILBACK.ordinal()
          + ") THEN (SELECT size FROM Ec2Instance WHERE concat('AWS_EC2INSTANCE-', id) = actionItemRun.itemVid) "
          + "          ELSE 0 "
          + "       END) "
          + "   ) as backupDataSizeTotal, "
          + "    CAST((actionRun.finished - actionRun.started) as long) as jobRunDuration, "
          + "    e.name as code, "
          + "    e.description as reason, "
          + "    e.relatedVid1 as relatedVid1 "
          + " FROM SiteRecoveryActionExecution actionRun "
          + "    JOIN SiteRecoveryActionItemExecution actionItemRun ON actionRun.id = actionItemRun.siteRecoveryActionExecution "
          + "    JOIN Event e ON actionRun.jobExecution = e.jobExecutionId "
          + " WHERE actionRun.state = "
          + SiteRecoveryActionExecution.STATE.FAILED.ordinal()
          + " AND e.severity = "
          + PlatformEventConstants.SEVERITY.ERROR.ordinal()
          + " "
          + " GROUP BY actionRun.id, e.id ";

  /**
   * Statistic row for replication jobs created from a backup: the job type is filtered by a
   * literal value plus fromBackup = true, and the labels are fixed strings. The aliases match
   * JobStatisticInfo's properties so aliasToBean can fill it, and the aggregate always yields
   * exactly one row.
   */
  private static final String QUERY_JOB_STATISTIC_INFO_FOR_REPLICATION_FROM_BACKUP =
      " SELECT "
          + "    'REPLICATION' AS jobType, "
          + "    'FROM_BACKUP' AS hvType, "
          + "    0 AS noOfIncrementalRps, "
          + "    0 AS noOfFullSyntheticRps, "
          + "    0 AS noOfFullActiveRps, "
          + "    CAST(COUNT(DISTINCT CASE WHEN je.state = "
          + JobExecution.STATE.SUCCEEDED.ordinal()
          + " THEN je.id END) as int) AS noOfSuccessfulJobRuns, "
          + "    CAST(COUNT(DISTINCT CASE WHEN je.state = "
          + JobExecution.STATE.FAILED.ordinal()
          + " THEN je.id END) as int) AS noOfFailedJobRuns "
          + " FROM Job j "
          + "    JOIN JobExecution je ON je.job = j.id "
          + " WHERE j.type = 0 AND j.fromBackup = true ";

  /**
   * Per-run rows for succeeded executions of those replication-from-backup jobs that have a
   * summary. The aliases feed toSuccessfulJobRunInfo, which reads exactly these five columns.
   */
  private static final String QUERY_LIST_OF_SUCCESSFUL_JOB_FOR_REPLICATION_FROM_BACKUP =
      " SELECT "
          + "   'REPLICATION' AS jobType, "
          + "    'FROM_BACKUP' AS hvType, "
          + "    jesum.vmPlannedCount AS noOfJobObjects, "
          + "    jesum.dataTransferred AS backupDataSizeTotal, "
          + "    jesum.duration AS jobRunDuration "
          + " FROM Job j "
          + "    JOIN JobExecution je ON j.id = je.job "
          + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id "
          + " WHERE j.type = 0 AND j.fromBackup = true "
          + "    AND je.state = "
          + JobExecution.STATE.SUCCEEDED.ordinal();

  /**
   * Failed executions of replication-from-backup jobs, one row per error-severity event, in the
   * same column layout as QUERY_LIST_OF_FAILED_JOB_INFO so the same transformer can map them.
   */
  private static final String QUERY_LIST_OF_FAILED_JOB_FOR_REPLICATION_FROM_BACKUP =
      " SELECT "
          + "    je.id AS jobRunId, "
          + "    'REPLICATION' AS jobType, "
          + "    'FROM_BACKUP' AS hvType, "
          + "    jesum.vmPlannedCount AS noOfJobObjects, "
          + "    jesum.dataTransferred AS backupDataSizeTotal, "
          + "    jesum.duration AS jobRunDuration, "
          + "    e.name AS code, "
          + "    e.description AS reason, "
          + "    e.relatedVid1 AS relatedVid1 "
          + " FROM Job j"
          + "    JOIN JobExecution je ON j.id = je.job "
          + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id "
          + "    JOIN Event e ON je.id = e.jobExecutionId "
          + " WHERE j.type = 0 AND j.fromBackup = true "
          + "    AND je.state = "
          + JobExecution.STATE.FAILED.ordinal()
          + "    AND e.severity = "
          + PlatformEventConstants.SEVERITY.ERROR.ordinal();

  /**
   * Built once with a StringBuilder. Most columns sum Setting rows with a given counter name: each
   * matching row's string value is cast to int or long and added, and rows with other names add 0.
   * Two counters of 5 and 7 under the same name give 12. The other columns are independent scalar
   * subqueries over jobs, transporter hosts and users. Being an aggregate without GROUP BY, it
   * returns one row even when Setting is empty, though the SUM columns are then null.
   */
  private static final String QUERY_ADMINISTRATION_INFO =
      new StringBuilder()
          .append(" SELECT ")
          .append("   CAST(SUM(CASE WHEN name = '")
          .append("system.product.usage.auto.update.run.count")
          .append("' THEN CAST(value AS int) ELSE 0 END) as int) AS noOfAutoUpdateRuns, ")
          .append("   CAST(SUM(CASE WHEN name = '")
          .append("system.product.usage.live.chat.started.count")
          .append("' THEN CAST(value AS int) ELSE 0 END) as int) AS noOfLiveChatSessions, ")
          .append("   CAST((SELECT COUNT(*) FROM Job j JOIN JobScheduleProperties props ON j.id = props.job where props.triggerItem is not null) as int) AS noOfJobsScheduledAfterAnother, ")
          .append("   CAST(SUM(CASE WHEN name = '")
          .append("system.product.usage.self.backup.run.count")
          .append("' THEN CAST(value AS int) ELSE 0 END) as int) AS noOfSelfBackupRuns, ")
          .append("   CAST((SELECT COUNT(*) FROM Job j JOIN PolicyRuleGroup policy ON j.policyRuleGroup = policy.id) as int) AS noOfPolicyBasedJobs, ")
          .append("   CAST((SELECT COUNT(*) FROM TransporterHost WHERE type = ")
          .append(TransporterHost.TYPE.PHYSICAL.ordinal())
          .append(") as int) AS noOfPhysicalAgentNodes, ")
          .append("   CAST((SELECT COUNT(*) FROM TransporterHost WHERE type = ")
          .append(TransporterHost.TYPE.VMAGENT.ordinal())
          .append(") as int) AS noOfVmAgentNodes, ")
          .append("   CAST(SUM(CASE WHEN name = '")
          .append("system.product.usage.job.created.from.calendar.count")
          .append("' THEN CAST(value AS int) ELSE 0 END) as int) AS noOfJobsCreatedFromCalendarView, ")
          .append("   CAST(SUM(CASE WHEN name = '")
          .append("system.product.usage.global.search.run.count")
          .append("' THEN CAST(value AS long) ELSE 0 END) as long) AS noOfGlobalSearchRuns, ")
          .append("   CAST((SELECT COUNT(*) FROM User WHERE type = ")
          .append(User.TYPE.ACTIVE_DIRECTORY.ordinal())
          .append(" AND loggedInCount > 0) as int) AS noOfAdUsersLoggedIn, ")
          .append("   CAST((SELECT COUNT(*) FROM User WHERE type = ")
          .append(User.TYPE.ACTIVE_DIRECTORY.ordinal())
          .append(" AND state = ")
          .append(User.STATE.ENABLED.ordinal())
          .append(" AND loggedInCount > 0) as int) AS noOfEnabledAdUsersLoggedIn, ")
          .append("   CAST((SELECT COUNT(*) FROM User u JOIN TwoFaInfo fa ON u.twoFaInfo = fa.id WHERE fa.enabled = true) as int) AS noOfEnabled2FaUsers, ")
          .append("   CAST(SUM(CASE WHEN name = '")
          .append("system.product.usage.api.called.by.user.count")
          .append("' THEN CAST(value AS long) ELSE 0 END) as long) AS noOfApisCalledByUser, ")
          .append("  CAST(SUM(CASE WHEN name = '")
          .append("system.product.usage.local.user.created.count")
          .append("' THEN CAST(value AS int) ELSE 0 END) as int) AS noOfLocalUsersCreated, ")
          .append("   CAST(SUM(CASE WHEN name = '")
          .append("system.product.usage.custom.role.created.count")
          .append("' THEN CAST(value AS int) ELSE 0 END) as int) AS noOfCustomRolesCreated, ")
          .append("   CAST(SUM(CASE WHEN name = '")
          .append("system.product.usage.brand.configuration.updated.count")
          .append("' THEN CAST(value AS int) ELSE 0 END) as int) AS noOfBrandConfigurationsUpdated")
          .append(" FROM Setting ")
          .toString();

  /**
   * Both lists are bound as IN-clause parameters, so only jobs whose type and hypervisor each
   * appear in them are counted. The result has one element per (type, hvType) group found in the
   * data; combinations with no executions are simply absent rather than zero.
   */
  public List<JobStatisticInfo> collectJobStatisticInfos(
      List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes) {
    List<Tuple> tuples =
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_LIST_OF_JOB_STATISTIC_INFO, Tuple.class)
            .setParameterList(JOB_TYPES, jobTypes)
            .setParameterList(HV_TYPES, hvTypes)
            .list();
    // Each Tuple is converted by toJobStatisticInfo. The list keeps the database's row order,
    // since the query has no ORDER BY.
    return tuples.stream().map(this::toJobStatisticInfo).collect(Collectors.toList());
  }

  /**
   * aliasToBean fills a new SiteRecoveryActionStatisticInfo per row by matching each select alias
   * to a property of the same name. The query's aliases and the class's properties must therefore
   * stay in step. The untyped list is returned as the declared generic type.
   */
  public List<SiteRecoveryActionStatisticInfo> collectActionStatisticInfos() {
    return sessionFactory
        .getCurrentSession()
        .createQuery(QUERY_LIST_OF_SR_ACTION_STATISTIC_INFO)
        .setResultTransformer(Transformers.aliasToBean(SiteRecoveryActionStatisticInfo.class))
        .list();
  }

  /**
   * Returns a map from FAILOVER/FAILBACK label to the number of actions with that label.
   */
  public Map<String, Integer> collectNoOfActionsByType() {
    List<Tuple> tuples =
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_LIST_OF_SR_ACTION_BY_TYPE, Tuple.class)
            .list();
    // Collectors.toMap throws on a duplicate key; the query's GROUP BY on the label keeps keys
    // unique. String concatenation turns a null label into the key "null", so actions of other
    // types appear under that key. The count is an Integer from the int CAST and is unboxed here.
    return tuples.stream()
        .collect(Collectors.toMap(t -> t.get("jobType") + "", t -> (int) t.get("noOfActions")));
  }

  /**
   * One SiteRecoveryActionSummaryInfo per action, filled by aliasToBean from the per-action query;
   * actions with no detail rows still appear, with a count of 1 in the matching column.
   */
  public List<SiteRecoveryActionSummaryInfo> collectSiteRecoveryActionSummaryInfos() {
    return sessionFactory
        .getCurrentSession()
        .createQuery(QUERY_LIST_OF_SR_ACTION_SUMMARY_INFO)
        .setResultTransformer(Transformers.aliasToBean(SiteRecoveryActionSummaryInfo.class))
        .list();
  }

  /**
   * Maps each succeeded action-run row with aliasToBean, not toSuccessfulJobRunInfo, so its
   * aliases are matched directly against SuccessfulJobRunInfo property names and no GiB conversion
   * is applied.
   */
  public List<SuccessfulJobRunInfo> collectSuccessfulSrActionRunInfo() {
    return sessionFactory
        .getCurrentSession()
        .createQuery(QUERY_LIST_OF_SUCCESSFUL_SR_ACTION_INFO)
        .setResultTransformer(Transformers.aliasToBean(SuccessfulJobRunInfo.class))
        .list();
  }

  /**
   * Rows, one per failed run and error event, are turned into FailedJobRunInfo objects by
   * FailedJobRunInfoResultTransformer, the same transformer used by the other failed-run methods.
   */
  public List<FailedJobRunInfo> collectFailedSrActionRunInfo() {
    return sessionFactory
        .getCurrentSession()
        .createQuery(QUERY_LIST_OF_FAILED_SR_ACTION_INFO)
        .setResultTransformer(new FailedJobRunInfoResultTransformer())
        .list();
  }

  /**
   * Applies the same job-type and hypervisor IN filters as collectJobStatisticInfos, but returns
   * one element per succeeded execution instead of one per group.
   */
  public List<SuccessfulJobRunInfo> collectSuccessfulJobRunInfos(
      List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes) {
    List<Tuple> tuples =
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_INFO, Tuple.class)
            .setParameterList(JOB_TYPES, jobTypes)
            .setParameterList(HV_TYPES, hvTypes)
            .list();
    // toSuccessfulJobRunInfo converts each row's byte total to GiB and copies the remaining
    // columns.
    return tuples.stream().map(this::toSuccessfulJobRunInfo).collect(Collectors.toList());
  }

  /**
   * Bound with the same two parameter lists, then mapped by FailedJobRunInfoResultTransformer. The
   * result can hold several entries per failed execution, one per error event.
   */
  public List<FailedJobRunInfo> collectFailedJobRunInfos(
      List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes) {
    return sessionFactory
        .getCurrentSession()
        .createQuery(QUERY_LIST_OF_FAILED_JOB_INFO)
        .setParameterList(JOB_TYPES, jobTypes)
        .setParameterList(HV_TYPES, hvTypes)
        .setResultTransformer(new FailedJobRunInfoResultTransformer())
        .list();
  }

  /**
   * Only the jobTypes list is bound, because this query has no hypervisor filter. getSingleResult
   * is safe here in that the aggregate query always returns one row, and the cast is needed
   * because the transformed query is untyped.
   */
  public JobToDestinationInfo collectJobToDestinationInfo(List<Job.TYPE> jobTypes) {
    return (JobToDestinationInfo)
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_JOB_TO_DESTINATION_INFO)
            .setParameterList(JOB_TYPES, jobTypes)
            .setResultTransformer(Transformers.aliasToBean(JobToDestinationInfo.class))
            .getSingleResult();
  }

  /**
   * Takes no filters and covers all jobs with options and objects. The single aggregate row is
   * filled into a JobWithEnabledOptionInfo by alias name.
   */
  public JobWithEnabledOptionInfo collectJobWithEnabledOptionInfo() {
    return (JobWithEnabledOptionInfo)
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_JOB_WITH_ENABLED_OPTION_INFO)
            .setResultTransformer(Transformers.aliasToBean(JobWithEnabledOptionInfo.class))
            .getSingleResult();
  }

  /**
   * Returns the number of distinct backup objects that have at least one savepoint with an
   * immutable expiry set.
   */
  public int countBackupObjectsWithImmutableRps() {
    Tuple tuple =
        sessionFactory
            .getCurrentSession()
            .createQuery(COUNT_BACKUP_OBJECTS_WITH_IMMUTABLE_RPS, Tuple.class)
            .getSingleResult();
    // HQL COUNT yields a Long, so the value is unboxed to long and then narrowed to int. Counts
    // above Integer.MAX_VALUE would wrap to negative values.
    return (int) (long) tuple.get("noOfBackupObjectsWithImmutableRps");
  }

  /**
   * Returns the single statistic row for backup copy to tape as a JobStatisticInfo labelled with
   * the backup-copy type name and "TAPE".
   */
  public JobStatisticInfo collectBackupCopyToTapeJobStatisticInfo() {
    Tuple tuple =
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_BACKUP_COPY_TO_TAPE, Tuple.class)
            .getSingleResult();
    // Reusing toJobStatisticInfo works because the query aliases every column exactly as the
    // grouped statistic query does, including the constant zero columns.
    return toJobStatisticInfo(tuple);
  }

  /**
   * Maps each succeeded tape backup-copy run through toSuccessfulJobRunInfo, so sizes arrive in
   * GiB.
   */
  public List<SuccessfulJobRunInfo> collectSuccessfulBackupCopyToTapeJobRunInfo() {
    List<Tuple> tuples =
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE, Tuple.class)
            .list();
    return tuples.stream().map(this::toSuccessfulJobRunInfo).collect(Collectors.toList());
  }

  /**
   * Entries multiply by error events and by job objects, so one failed run can contribute several
   * FailedJobRunInfo items.
   */
  public List<FailedJobRunInfo> collectFailedBackupCopyToTapeJobRunInfo() {
    return sessionFactory
        .getCurrentSession()
        .createQuery(QUERY_LIST_OF_FAILED_JOB_INFO_FOR_BACKUP_COPY_TO_TAPE)
        .setResultTransformer(new FailedJobRunInfoResultTransformer())
        .list();
  }

  /**
   * Returns the single recovery-from-tape statistic row, labelled with the recovery type name and
   * the NONE hypervisor name.
   */
  public JobStatisticInfo collectBackupCopyToTapeRecoveryJobStatisticInfo() {
    Tuple tuple =
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_BACKUP_COPY_TO_TAPE_RECOVERY, Tuple.class)
            .getSingleResult();
    return toJobStatisticInfo(tuple);
  }

  /**
   * Succeeded recovery-from-tape runs, converted to GiB by toSuccessfulJobRunInfo.
   */
  public List<SuccessfulJobRunInfo> collectSuccessfulBackupCopyToTapeRecoveryJobRunInfo() {
    List<Tuple> tuples =
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE_RECOVERY, Tuple.class)
            .list();
    return tuples.stream().map(this::toSuccessfulJobRunInfo).collect(Collectors.toList());
  }

  /**
   * Failed recovery-from-tape runs, one entry per error event and job object, mapped by the shared
   * transformer.
   */
  public List<FailedJobRunInfo> collectFailedBackupCopyToTapeRecoveryJobRunInfo() {
    return sessionFactory
        .getCurrentSession()
        .createQuery(QUERY_LIST_OF_FAILED_JOB_INFO_FOR_BACKUP_COPY_TO_TAPE_RECOVERY)
        .setResultTransformer(new FailedJobRunInfoResultTransformer())
        .list();
  }

  /**
   * Returns the one aggregate row of recovery session counters, filled into RecoverySessionInfo by
   * alias name; counters stay 0 when no activity matches.
   */
  public RecoverySessionInfo collectRecoverySessionInfo() {
    return (RecoverySessionInfo)
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_RECOVERY_SESSION_INFO)
            .setResultTransformer(Transformers.aliasToBean(RecoverySessionInfo.class))
            .getSingleResult();
  }

  /**
   * Unlike the tape variants, this single row is mapped with aliasToBean instead of
   * toJobStatisticInfo, so the query aliases must match JobStatisticInfo's property names.
   */
  public JobStatisticInfo collectReplicationFromBackupJobStatisticInfo() {
    return (JobStatisticInfo)
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_JOB_STATISTIC_INFO_FOR_REPLICATION_FROM_BACKUP)
            .setResultTransformer(Transformers.aliasToBean(JobStatisticInfo.class))
            .getSingleResult();
  }

  /**
   * Per-run rows for replication-from-backup jobs, with labels fixed by the query and sizes
   * converted to GiB.
   */
  public List<SuccessfulJobRunInfo> collectSuccessfulReplicationFromBackupJobRunInfo() {
    List<Tuple> tuples =
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_FOR_REPLICATION_FROM_BACKUP, Tuple.class)
            .list();
    return tuples.stream().map(this::toSuccessfulJobRunInfo).collect(Collectors.toList());
  }

  /**
   * Failed replication-from-backup runs, one entry per error-severity event, mapped by
   * FailedJobRunInfoResultTransformer.
   */
  public List<FailedJobRunInfo> collectFailedReplicationFromBackupJobRunInfo() {
    return sessionFactory
        .getCurrentSession()
        .createQuery(QUERY_LIST_OF_FAILED_JOB_FOR_REPLICATION_FROM_BACKUP)
        .setResultTransformer(new FailedJobRunInfoResultTransformer())
        .list();
  }

  /**
   * Fills one AdministrationInfo from the single aggregate row over Setting and the scalar
   * subqueries.
   */
  public AdministrationInfo collectAdministrationInfo() {
    return (AdministrationInfo)
        sessionFactory
            .getCurrentSession()
            .createQuery(QUERY_ADMINISTRATION_INFO)
            .setResultTransformer(Transformers.aliasToBean(AdministrationInfo.class))
            .getSingleResult();
  }

  /**
   * Reads columns by alias, so it serves every query that uses the statistic aliases.
   * Concatenating with "" turns the type columns into strings, whether they hold enum values from
   * the grouped query or fixed labels, and a null becomes "null". The count columns come from int
   * CASTs or constant zeros and are cast straight to Integer.
   */
  private JobStatisticInfo toJobStatisticInfo(Tuple t) {
    return new JobStatisticInfo()
        .setJobType(t.get("jobType") + "")
        .setHvType(t.get("hvType") + "")
        .setNoOfIncrementalRps((Integer) t.get("noOfIncrementalRps"))
        .setNoOfFullSyntheticRps((Integer) t.get("noOfFullSyntheticRps"))
        .setNoOfFullActiveRps((Integer) t.get("noOfFullActiveRps"))
        .setNoOfSuccessfulJobRuns((Integer) t.get("noOfSuccessfulJobRuns"))
        .setNoOfFailedJobRuns((Integer) t.get("noOfFailedJobRuns"));
  }

  /**
   * Reads by alias, so it works for any query exposing jobType, hvType, noOfJobObjects,
   * backupDataSizeTotal and jobRunDuration. The size must arrive as a Long, or the (long) cast
   * throws ClassCastException; a null size becomes 0. For example, 1610612736 bytes divided by
   * 1073741824 gives 1.5.
   */
  private SuccessfulJobRunInfo toSuccessfulJobRunInfo(Tuple t) {
    // bytes to GiB, rounded to one decimal
    double totalSize =
        t.get("backupDataSizeTotal") != null
            ? CommonUtils.roundDecimal((long) t.get("backupDataSizeTotal") / 1073741824d, 1)
            : 0;
    // noOfJobObjects and jobRunDuration are cast directly to Integer and Long, so nulls pass
    // through as null. The duration is stored in the milliseconds property exactly as read, with
    // no unit conversion here.
    return new SuccessfulJobRunInfo()
        .setJobType(t.get("jobType") + "")
        .setHvType(t.get("hvType") + "")
        .setNoOfJobObjects((Integer) t.get("noOfJobObjects"))
        .setBackupDataSizeTotal(totalSize)
        .setJobRunDurationInMilliseconds((Long) t.get("jobRunDuration"));
  }
}
