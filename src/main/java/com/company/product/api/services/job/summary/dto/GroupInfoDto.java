package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The summary of a job group, or of all jobs for the root group: job, VM and run counts, its
 * status, storages and transporters, and the jobs in it. A group that no longer exists is only
 * marked as removed.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GroupInfoDto {

    private Long id;
    private String vid;
    private String name;
    private boolean removed;
    private boolean enabled;
    private GroupInfoDto.STATUS status;
    private int vmCount;
    private int vmTemplateCount;
    private int diskCount;
    private long sourcesSize;
    private long sourcesAllocatedSize;
    private int jobCountEnabled;
    private int jobCountLicensed;
    private Map<ApiConstants.HvType, Map<ApiConstants.JOB_TYPE, Integer>> jobCount = new HashMap<>();
    private Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> hvTypeBackupCount = new HashMap<>();
    private Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> hvTypeBackupHasRootDiskCount = new HashMap<>();
    private int crJobRunningCount;
    private int crVmRunningCount;
    private boolean hasLastRun;
    private int lrJobOk;
    private int lrJobFailed;
    private int lrJobStopped;
    private int lrJobSkipped;
    private Collection<StorageInfoDto> storages;
    private Collection<TransporterInfoDto> transporters;
    private Long[] childJobIds;
    private Long[] immediateChildJobIds;
    private Collection<SubgroupInfoDto> subgroups = new ArrayList<>();

    /**
     * Id of the root group, which holds every job.
     */
    public static final Long ROOT_GROUP = -1L;

    /**
     * The colour of a job or group. GRAY, a disabled job, is final: the last run does not change it.
     */
    public enum STATUS {
        GREEN,
        YELLOW,
        RED,
        GRAY;

        public boolean isFinal() {
            return this == GRAY;
        }
    }

    public GroupInfoDto(boolean removed) {
        this.removed = removed;
    }

    public GroupInfoDto incrementVmCount(int count) {
        vmCount += count;
        return this;
    }

    public GroupInfoDto incrementVmTemplateCount(int count) {
        vmTemplateCount += count;
        return this;
    }

    public GroupInfoDto incrementDiskCount(int count) {
        diskCount += count;
        return this;
    }

    public GroupInfoDto incrementJobCountEnabled() {
        jobCountEnabled++;
        return this;
    }

    public GroupInfoDto incrementJobCountLicensed() {
        jobCountLicensed++;
        return this;
    }

    public GroupInfoDto incrementJobCountForType(ApiConstants.JOB_TYPE jobType, ApiConstants.HvType hvType) {
        jobCount.computeIfAbsent(hvType, k -> new HashMap<>()).merge(jobType, 1, Integer::sum);
        return this;
    }

    public GroupInfoDto accountBackupCount(Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> counts) {
        account(hvTypeBackupCount, counts);
        return this;
    }

    public GroupInfoDto accountBackupHasRootDiskCount(Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> counts) {
        account(hvTypeBackupHasRootDiskCount, counts);
        return this;
    }

    public GroupInfoDto incSourcesSize(long sizeKb) {
        sourcesSize += sizeKb;
        return this;
    }

    public GroupInfoDto incSourcesAllocatedSize(long sizeKb) {
        sourcesAllocatedSize += sizeKb;
        return this;
    }

    public GroupInfoDto incrementCrJobRunningCount() {
        crJobRunningCount++;
        return this;
    }

    public GroupInfoDto incrementCrVmRunningCount(int count) {
        crVmRunningCount += count;
        return this;
    }

    public GroupInfoDto incrementLrJobOkCount(int count) {
        lrJobOk += count;
        return this;
    }

    public GroupInfoDto incrementLrJobFailedCount(int count) {
        lrJobFailed += count;
        return this;
    }

    public GroupInfoDto incrementLrJobStoppedCount(int count) {
        lrJobStopped += count;
        return this;
    }

    public GroupInfoDto incrementLrJobSkippedCount(int count) {
        lrJobSkipped += count;
        return this;
    }

    /**
     * Adds the counts of a job to the totals, per hypervisor and source type; null counts add nothing.
     */
    private static void account(Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> totals,
                                Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> counts) {
        if (counts == null) {
            return;
        }
        counts.forEach((hvType, bySourceType) -> {
            if (bySourceType != null) {
                Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> total = totals.computeIfAbsent(hvType, k -> new HashMap<>());
                bySourceType.forEach((sourceType, count) -> total.merge(sourceType, count == null ? 0 : count, Integer::sum));
            }
        });
    }
}
