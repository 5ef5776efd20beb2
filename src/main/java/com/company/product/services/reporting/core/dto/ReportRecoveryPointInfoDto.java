/*
 * Models recovery-point report data as nested DTOs: the report holds a header, main properties and
 * a list of JobInfoDto, each with a list of BackupObjectInfoDto, each with a list of
 * SavepointInfoDto rows. BackupObjectInfoDto fills itself from a BackupObject: it derives the
 * repository name, point count, size total and display flags, then renders the savepoints newest
 * first. JobInfoDto adds up counts through atomic counters fed by increase. TargetInfoDto carries
 * target fields per job and derives its tape check from the storage type.
 */
package com.company.product.services.reporting.core.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.util.SavepointRenderingUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.BooleanUtils;

@Getter
@Setter
@Accessors(chain = true)
public class ReportRecoveryPointInfoDto {

    private HeaderInfoDto headerInfo;

    private Map<Object, Object> mainProps;

    private List<JobInfoDto> jobInfos;

    /**
     * One display row for a single savepoint; every value except size is already rendered to text
     * by the builder in BackupObjectInfoDto.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class SavepointInfoDto {
        
        private String name;

        private Long size;

        private String type;

        private String scheduleName;

        private String status;

        private String protectedUntil;

        /**
         * Formats the raw byte count on demand; size is null when the owning backup object hides
         * sizes.
         */
        public String getSizeStr() {
            return RenderingUtils.prettyBytes(size);
        }
    }

    public static class BackupObjectInfoDto {
        
        @Getter
        @Setter
        @Accessors(chain = true)
        private String jobName;

        @Getter
        @Setter
        @Accessors(chain = true)
        private String backupName;

        @Getter
        @Setter
        @Accessors(chain = true)
        private String repositoryName;

        @Getter
        @Setter
        @Accessors(chain = true)
        private Long points;

        @Getter
        @Setter
        @Accessors(chain = true)
        private Long totalSizes;

        @Getter
        @Setter
        @Accessors(chain = true)
        private Integer dataStorageType;

        @Getter
        @Setter
        @Accessors(chain = true)
        private List<SavepointInfoDto> savepointInfos;

        @Getter
        @Setter
        @Accessors(chain = true)
        private boolean isAccessible;

        @Getter
        @Setter
        @Accessors(chain = true)
        private boolean showTotalSize;

        @Getter
        @Setter
        @Accessors(chain = true)
        private boolean isBackupToTape;

        /**
         * Field order matters here: showTotalSize must be set before getBackupObjectSavepoints
         * runs, because that method reads it to decide whether each savepoint keeps its size.
         */
        public BackupObjectInfoDto(BackupObject backupObject, String jobName, boolean isBackupToTape) {
            this.backupName = backupObject.getName();
            // With no parent, repositoryName stays null; with a parent it starts empty and is then
            // filled from the tape device or the repository.
            if (backupObject.getParent() != null) {
                this.repositoryName = "";
                if (isBackupToTape) {
                    // On the tape path the parent is cast to TapeCartridge, so a parent of another
                    // type would throw ClassCastException; a cartridge with no device gives an
                    // empty name.
                    TapeCartridge tape = (TapeCartridge) backupObject.getParent();
                    TapeDevice tapeDevice = tape.getDevice();
                    this.repositoryName = tapeDevice == null ? "" : tapeDevice.getName();
                } else {
                    this.repositoryName = backupObject.getRepository().getName();
                }
            }
            // For example, three savepoints consuming 10, 20 and 30 bytes give points 3 and, when
            // not on tape, totalSizes 60; on tape totalSizes is null.
            this.points = backupObject.getSavepoints() == null ? 0L : (long) backupObject.getSavepoints().size();
            this.totalSizes = isBackupToTape || backupObject.getSavepoints() == null ? null : backupObject.getSavepoints().stream()
                    .map(Savepoint::getConsumed).reduce(0L, Long::sum);
            // The storage type is kept as its enum ordinal, or null when there is no repository,
            // which later turns off both showTotalSize and showRecoveryPointType unless on tape.
            this.dataStorageType = backupObject.getRepository() != null ? backupObject.getRepository().getDataStorageType().ordinal() : null;
            this.isAccessible = backupObject.isAccessible();
            this.showTotalSize = !isBackupToTape && dataStorageType != null && BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal() != dataStorageType;
            this.savepointInfos = getBackupObjectSavepoints(backupObject);
            this.jobName = jobName;
            this.isBackupToTape = isBackupToTape;
        }

        /**
         * Returns an empty list for null or no savepoints; otherwise it sorts the list from
         * getSavepoints in place by creation time, newest first, and maps each entry to a rendered
         * row.
         */
        private List<SavepointInfoDto> getBackupObjectSavepoints(BackupObject backupObject) {
            List<Savepoint> savepoints = backupObject.getSavepoints();
            if (CollectionUtils.isNullOrEmpty(savepoints)) {
                return new ArrayList<>();
            }
            savepoints.sort(Comparator.comparing(Savepoint::getCreated).reversed());

            return savepoints.stream()
                    .map(e -> new SavepointInfoDto()
                            .setType(SavepointRenderingUtils.renderType(e.getType()))
                            .setSize(BooleanUtils.isTrue(showTotalSize) ? e.getConsumed() : null)
                            .setName(RenderingUtils.prettyDate(e.getCreated(), LocaleUtils.getTimestampFormat7()))
                            .setScheduleName(e.getScheduleName())
                            .setStatus(SavepointRenderingUtils.renderStatus(e.getCheckState(),
                                    BooleanUtils.isTrue(backupObject.isAccessible())))
                            .setProtectedUntil(SavepointRenderingUtils.renderProtectUntil(e.getRemovalState(),
                                    e.getProtectedPolicy(), e.getExpirationDate())))
                    .collect(Collectors.toList());
        }


        /**
         * Passes the total as a string, or null on tape, together with the storage type ordinal so
         * the renderer can choose the output for that type.
         */
        public String getTotalSizesStr() {
            return SavepointRenderingUtils.prettyBytesReport(totalSizes == null ? null : String.valueOf(totalSizes),
                    dataStorageType);
        }

        /**
         * True for any tape backup; otherwise only a known storage type other than
         * FOREVER_INCREMENTAL and SAAS_REPOSITORY qualifies, so a null type gives false.
         */
        public boolean showRecoveryPointType() {
            return isBackupToTape || (dataStorageType != null
                    && (BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal() != dataStorageType)
                    && (BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY.ordinal() != dataStorageType));
        }
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class TargetInfoDto {
        private long jobAdded;

        private String jobName;

        private String targetVid;

        private Job.TYPE jobType;

        private Job.TARGET_STORAGE_TYPE targetStorageType;

        private CommonConstants.HvType hvType;

        public boolean isBackupToTape() {
            return Job.TARGET_STORAGE_TYPE.TAPE == targetStorageType;
        }

        private String jobUuid;
    }

    /**
     * Per-job totals for the report; the counters are atomic, so concurrent calls to increase do
     * not lose updates.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class JobInfoDto {

        private String jobName;

        private long jobAdded;

        private AtomicLong points = new AtomicLong(0);

        private AtomicInteger backups = new AtomicInteger(0);

        private AtomicLong totalSizes = new AtomicLong(0);

        private Job.TARGET_STORAGE_TYPE dataStorageType;

        private Job.TYPE jobType;

        private CommonConstants.HvType hvType;

        private String uuid;

        private List<BackupObjectInfoDto> backupObjectInfos;

        private HeaderInfoDto headerInfo;

        private boolean isBackupToTape;

        private boolean showTotalSize;

        /**
         * Adds to all three counters; for example, two calls of increase(3, 60, 1) leave points 6,
         * totalSizes 60+60=120 and backups 2.
         */
        public void increase(long points, long size, int backups) {
            this.points.addAndGet(points);
            this.totalSizes.addAndGet(size);
            this.backups.addAndGet(backups);
        }

        /**
         * Hides the total by passing null to prettyBytes when showTotalSize is false, even if
         * sizes were added up.
         */
        public String getTotalSizesStr() {
            return RenderingUtils.prettyBytes(showTotalSize ? Long.valueOf(totalSizes.get()) : null);
        }

        /**
         * These explicit getters replace the Lombok ones and unwrap the atomics into plain values,
         * while the generated setters still take the atomic types.
         */
        public long getPoints() {
            return points.get();
        }

        public int getBackups() {
            return backups.get();
        }

        public long getTotalSizes() {
            return totalSizes.get();
        }
    }
}
