/*
 * Collects data for a recovery point size report. A native SQL query finds each distinct pair of
 * job and target vid for backup, backup-copy and file-level jobs, over both the direct and the
 * child job object tables. Each target vid is decoded through InventoryTypeService.fromVid into a
 * backup object id, and an HQL query loads the backup objects with savepoints created in the
 * requested window. Results are folded into one JobInfoDto per job uuid, summed into report totals
 * and sorted by job added time, all within the read-only transaction of the public entry point.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.PlatformConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointInfoDto;
import com.company.product.services.reporting.core.operations.recoverypointsize.call.RecoveryPointSizeReportDataResponse;
import com.company.product.utils.CollectionUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@SuppressWarnings("unchecked")
public class ReportingDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * buildQuery fills the %s with a job object table name. transformTuple reads the seven
     * selected columns by position, so their order must not change. Grouping by job id and target
     * vid keeps one row per pair, and the trailing space lets buildQuery append "union " directly.
     */
    private static final String QUERY_BY_JOB =
                    "select jb.name, " +
                    "       jo.targetvid, " +
                    "       jb.type, " +
                    "       jb.targetStorageType, " +
                    "       jb.uuid, " +
                    "       jb.hvType, " +
                    "       jb.added " +
                    "from jobs jb join %s jo on jb.id = jo.jobid " +
                    "where jb.id = :id " +
                    "      and (jb.type = :backupJob or jb.type = :backupCopyJob or jb.type = :fileLevelBackupJob) " +
                    "      and jo.targetvid is not null " +
                    "group by jb.id, jo.targetvid ";

    /**
     * Matches jobs whose group is the given id, or whose group row holds the given id in its
     * groupid column, so jobs of the group and of groups under it are both included.
     */
    private static final String QUERY_BY_ID =
                    "select jb.name, " +
                    "       jo.targetvid, " +
                    "       jb.type, " +
                    "       jb.targetStorageType, " +
                    "       jb.uuid, " +
                    "       jb.hvType, " +
                    "       jb.added " +
                    "from jobs jb join groups gp on jb.groupid = gp.id join %s jo on jb.id = jo.jobid " +
                    "where (gp.id = :id or gp.groupid = :id) " +
                    "      and (jb.type = :backupJob or jb.type = :backupCopyJob or jb.type = :fileLevelBackupJob) " +
                    "      and jo.targetvid is not null " +
                    "group by jb.id, jo.targetvid ";

    /**
     * Same select with no id filter, used for a group report when no group id is given.
     */
    private static final String QUERY_ALL =
                    "select jb.name, " +
                    "       jo.targetvid, " +
                    "       jb.type, " +
                    "       jb.targetStorageType, " +
                    "       jb.uuid, " +
                    "       jb.hvType, " +
                    "       jb.added " +
                    "from jobs jb join %s jo on jb.id = jo.jobid " +
                    "where (jb.type = :backupJob or jb.type = :backupCopyJob or jb.type = :fileLevelBackupJob) " +
                    "      and jo.targetvid is not null " +
                    "group by jb.id, jo.targetvid ";

    /**
     * A null groupId reports on every qualifying job; otherwise it covers the group and its child
     * groups.
     */
    @Transactional(readOnly = true)
    public RecoveryPointSizeReportDataResponse getInfoReportForJobs(Long groupId, DateTime start, DateTime finish) {
        List<ReportRecoveryPointInfoDto.TargetInfoDto> targetInfoDtos = getJobNameAndTargetVidInfos(groupId, true);
        return getRecoveryPointSizeReportData(start, finish, targetInfoDtos);
    }

    @Transactional(readOnly = true)
    public RecoveryPointSizeReportDataResponse getInfoReportForJob(Long id, DateTime start, DateTime finish) {
        List<ReportRecoveryPointInfoDto.TargetInfoDto> targetInfoDtos = getJobNameAndTargetVidInfos(id, false);
        return getRecoveryPointSizeReportData(start, finish, targetInfoDtos);
    }

    /**
     * Rows with the same job uuid share one JobInfoDto, so a job with several target vids gets a
     * single entry that grows per row. A job is put in the map even when no backup objects match,
     * so it still appears in the report. For example, two rows of one job whose objects hold 3
     * points with size 10, and 2 points with no size, call increase(3, 10, 1) and then increase(2,
     * 0, 1).
     */
    private RecoveryPointSizeReportDataResponse getRecoveryPointSizeReportData(DateTime start, DateTime finish, List<ReportRecoveryPointInfoDto.TargetInfoDto> targetInfoDtos) {
        RecoveryPointSizeReportDataResponse response = new RecoveryPointSizeReportDataResponse();
        final Map<String, ReportRecoveryPointInfoDto.JobInfoDto> jobMap = new HashMap<>();
        for (ReportRecoveryPointInfoDto.TargetInfoDto dto : targetInfoDtos) {
            ReportRecoveryPointInfoDto.JobInfoDto jobInfoDto = jobMap.get(dto.getJobUuid()) != null ?
                    jobMap.get(dto.getJobUuid()) :
                    new ReportRecoveryPointInfoDto.JobInfoDto()
                            .setJobName(dto.getJobName())
                            .setJobAdded(dto.getJobAdded())
                            .setUuid(dto.getJobUuid())
                            .setJobType(dto.getJobType())
                            .setHvType(dto.getHvType())
                            .setBackupToTape(dto.isBackupToTape())
                            .setBackupObjectInfos(new ArrayList<>());
            Pair<String, Long> pair = InventoryTypeService.fromVid(dto.getTargetVid());
            // Only the Long half of the pair returned by fromVid is used, as the single backup
            // object id.
            List<ReportRecoveryPointInfoDto.BackupObjectInfoDto> backupObjectInfoDtos = getListBackupObjectsForJob(start, finish, dto.getJobName(), dto.isBackupToTape(), pair.getTwo());
            if (CollectionUtils.isNotNullAndNotEmpty(backupObjectInfoDtos)) {
                long points = backupObjectInfoDtos.stream().mapToLong(ReportRecoveryPointInfoDto.BackupObjectInfoDto::getPoints).sum();
                // Null sizes are skipped, so objects without a size add nothing to the sum.
                long totalSize = backupObjectInfoDtos.stream()
                        .filter(bo -> bo.getTotalSizes() != null)
                        .mapToLong(ReportRecoveryPointInfoDto.BackupObjectInfoDto::getTotalSizes).sum();
                // The show-total-size flag is set only for jobs not backed up to tape; tape jobs
                // keep whatever value their JobInfoDto already holds.
                if (!dto.isBackupToTape()) {
                    boolean showTotalSize = backupObjectInfoDtos.stream().anyMatch(ReportRecoveryPointInfoDto.BackupObjectInfoDto::isShowTotalSize);
                    jobInfoDto.setShowTotalSize(showTotalSize);
                }
                jobInfoDto.increase(points, totalSize, backupObjectInfoDtos.size());
                jobInfoDto.getBackupObjectInfos().addAll(backupObjectInfoDtos);
            }
            jobMap.put(dto.getJobUuid(), jobInfoDto);
        }

        List<ReportRecoveryPointInfoDto.JobInfoDto> jobInfoDtos = new ArrayList<>(jobMap.values());
        // Report totals sum every job entry and skip null job sizes. The total size is reported as
        // null unless at least one job shows its size.
        Long totalSize = jobInfoDtos.stream()
                .map(ReportRecoveryPointInfoDto.JobInfoDto::getTotalSizes)
                .filter(Objects::nonNull)
                .reduce(0L, Long::sum);
        int totalBackups = jobInfoDtos.stream().map(ReportRecoveryPointInfoDto.JobInfoDto::getBackups).reduce(0, Integer::sum);
        long totalSavepoints = jobInfoDtos.stream().map(ReportRecoveryPointInfoDto.JobInfoDto::getPoints).reduce(0L, Long::sum);
        boolean showTotalSize = jobInfoDtos.stream().anyMatch(ReportRecoveryPointInfoDto.JobInfoDto::isShowTotalSize);

        // Entries are ordered by ascending job added time.
        jobInfoDtos.sort(Comparator.comparing(ReportRecoveryPointInfoDto.JobInfoDto::getJobAdded));

        response.setTotalPoints(totalSavepoints)
                .setTotalBackups(totalBackups)
                .setTotalSize(showTotalSize ? totalSize : null)
                .setJobInfoDtos(jobInfoDtos);
        return response;
    }

    @SuppressWarnings("deprecated")
    private List<ReportRecoveryPointInfoDto.BackupObjectInfoDto> getListBackupObjectsForJob(DateTime start, DateTime finish, String jobName, boolean isBackupToTape, Long... boIds) {
        final String sql =
                        "select distinct bo " +
                        "from BackupObject bo join Savepoint sp on bo.id = sp.backupObjectSavepointId " +
                        "where bo.id in ( :boIds ) " +
                        "      and sp.created >= :start " +
                        "      and sp.created <= :finish ";
        Query query = sessionFactory.getCurrentSession().createQuery(sql);
        query.setParameter("start", start, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
        query.setParameter("finish", finish, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
        query.setParameterList("boIds", boIds);
        List<BackupObject> result = (List<BackupObject>) query.list();
        return result.stream().map(bo -> new ReportRecoveryPointInfoDto.BackupObjectInfoDto(bo, jobName, isBackupToTape)).collect(Collectors.toList());
    }

    /**
     * Job types are bound by enum ordinal, the same encoding transformTuple decodes from the jobs
     * table. The id is bound only when non-null, because the all-jobs query has no :id parameter.
     */
    private List getJobNameAndTargetVidInfos(Long id, boolean isGroup) {
        String sql = buildQuery(isGroup, id);
        final int backupJob = Job.TYPE.BACKUP.ordinal();
        final int backupCopyJob = Job.TYPE.BACKUP_COPY.ordinal();
        final int fileLevelBackupJob = Job.TYPE.FILE_LEVEL.ordinal();
        Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
        if (id != null) {
            query.setParameter("id", id);
        }
        query.setParameter("backupJob", backupJob);
        query.setParameter("backupCopyJob", backupCopyJob);
        query.setParameter("fileLevelBackupJob", fileLevelBackupJob);
        return
                query.setResultTransformer(
                        new ResultTransformer() {
                            @Override
                            public Object transformTuple(Object[] tuple, String[] aliases) {
                                // The type, storage type and hypervisor type columns hold
                                // ordinals, which are decoded through each enum's values() and
                                // must come back as Integer for the casts to hold. The added
                                // column is accepted either as BigInteger or as Long and is turned
                                // into a long.
                                Job.TARGET_STORAGE_TYPE targetStorageType = Job.TARGET_STORAGE_TYPE.values()[(int) tuple[3]];
                                Job.TYPE jobType = Job.TYPE.values()[(int) tuple[2]];
                                CommonConstants.HvType hvType = CommonConstants.HvType.values()[(int) tuple[5]];
                                long added = tuple[6] instanceof BigInteger ? ((BigInteger) tuple[6]).longValue() : (long) tuple[6];
                                return
                                        new ReportRecoveryPointInfoDto.TargetInfoDto()
                                                .setJobName((String) tuple[0])
                                                .setTargetVid((String) tuple[1])
                                                .setJobType(jobType)
                                                .setTargetStorageType(targetStorageType)
                                                .setJobUuid((String) tuple[4])
                                                .setHvType(hvType)
                                                .setJobAdded(added);
                            }

                            @Override
                            public List transformList(List collection) {
                                return collection;
                            }
                        }).list();
    }

    /**
     * A non-group call always uses the by-job query. A group call uses the by-id query when an id
     * is given and the all-jobs query when it is not. SQL UNION joins the two formatted copies and
     * also drops rows that occur in both tables.
     */
    private String buildQuery(boolean isGroup, Long id) {
        StringBuilder sql = new StringBuilder();
        String query;
        if (!isGroup) {
            query = QUERY_BY_JOB;
        } else if (id != null) {
            query = QUERY_BY_ID;
        } else {
            query = QUERY_ALL;
        }
        // Same query over both direct and child job object tables
        sql.append(String.format(query, "JobObjects"));
        sql.append("union ");
        sql.append(String.format(query, "ChildJobObjects"));
        return sql.toString();
    }
}
