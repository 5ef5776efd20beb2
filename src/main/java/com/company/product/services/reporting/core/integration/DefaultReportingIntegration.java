/*
 * Builds the storage section of a report for one storage, identified by its vid. It asks the job
 * summary service for that storage's summary and turns the result into a ReportStorageInfoDto
 * carrying uuid, name, a localized storage type, an SZ_24 icon with its position and a map of
 * localization keys to display values. Tape summaries supply the tape type, cartridge count and,
 * for tape devices, a location. Every other summary is read as a backup repository: cloud and
 * account details, free and used space, space savings, and a status line built from the
 * repository's inventory state. Inventory lookups go through the injected resolver gr, and the
 * protection coverage hooks return a disabled response, do nothing, or return null.
 */
package com.company.product.services.reporting.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.BackupRepositorySummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeDeviceStorageSummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeTargetStorageSummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeTargetStorageType;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so the container injects both autowired fields before any
 * method here is called.
 */
@Component
public class DefaultReportingIntegration extends AbstractReportingIntegration {

    @Autowired
    private JobSummaryService jobSummaryService;

    @Autowired
    private GenericResolver gr;

    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) throws ReportingServiceException {
        try {
            ReportStorageInfoDto reportStoragesInfoDto = new ReportStorageInfoDto()
                    .setUuid(storageInfo.getVid())
                    .setName(storageInfo.getName());
            // Only the vid is passed, and the runtime class of the result picks the branch below;
            // a JobSummaryServiceException is rethrown wrapped in ReportingServiceException.
            Object summaryInfo = jobSummaryService.getSummaryInfo(null, storageInfo.getVid(), null);
            if (summaryInfo instanceof TapeTargetStorageSummaryDto) {
                addTapeStorageInfo(reportStoragesInfoDto, (TapeTargetStorageSummaryDto) summaryInfo);
                reportStoragesInfoDto.setStorageType(Lang.get("service.reporting.storage.backup.tape"));
            } else {
                // Any summary that is not a tape summary is cast to BackupRepositorySummaryDto, so
                // for this call the service has to return one of those two types or the cast
                // throws ClassCastException.
                addBackupRepositoryStorageInfo(storageInfo, reportStoragesInfoDto, (BackupRepositorySummaryDto) summaryInfo);
                reportStoragesInfoDto.setStorageType(Lang.get("service.reporting.storage.backup.repo"));
            }
            return reportStoragesInfoDto;
        } catch (JobSummaryServiceException e) {
            throw new ReportingServiceException(e);
        }
    }

    private void addTapeStorageInfo(ReportStorageInfoDto dto, TapeTargetStorageSummaryDto summaryInfo) {
        TapeTargetStorageType.TYPE targetStorageType = summaryInfo.getType();
        Map<Object, Object> properties = CollectionUtils.<Object, Object>lmap();
        // Tape devices and media pools get their localized label; any other tape target type gets
        // an empty string.
        String type = targetStorageType.isTapeDevice() ? Lang.get("service.reporting.tape.tape_device") :
                targetStorageType.isTapeMediaPool() ? Lang.get("service.reporting.tape.tape_mediapool") : "";

        properties.put("service.reporting.tape.type", type);
        properties.put("service.reporting.tape", summaryInfo.getTapeCartridgeCount());

        String icon = "";
        if (targetStorageType.isTapeDevice()) {
            // This cast relies on isTapeDevice holding only for summaries of class
            // TapeDeviceStorageSummaryDto.
            String location = ((TapeDeviceStorageSummaryDto) summaryInfo).getLocation();
            properties.put("service.reporting.tape.location", location);
            TapeDevice tapeDevice = InventoryUtils.get(gr, summaryInfo.getVid());
            // The icon depends on the target storage constant, found by matching the enum name
            // (EnumUtils.getEnum gives null when no constant has that name), and on the device
            // type read from the inventory entity; media pools pass null as the device type.
            icon = RenderingUtils.getTapeTargetStorageIconPath(RenderingUtils.ICON_SIZE.SZ_24, EnumUtils.getEnum(CommonConstants.TARGET_TAPE_STORAGE.class, targetStorageType.toString()), DtoHelperService.convertTo(TapeConstants.DEVICE_TYPE.class, tapeDevice.getType()));
        } else {
            icon = RenderingUtils.getTapeTargetStorageIconPath(RenderingUtils.ICON_SIZE.SZ_24, EnumUtils.getEnum(CommonConstants.TARGET_TAPE_STORAGE.class, targetStorageType.toString()), null);
        }
        // Tape icons always take position 0, while repository icons get their position from the
        // icon helper.
        dto.setIcon(icon)
                .setIconPos(0)
                .setProperties(properties);
    }

    private void addBackupRepositoryStorageInfo(StorageInfoDto storageInfo, ReportStorageInfoDto dto, BackupRepositorySummaryDto summaryInfo) {

        Map<Object, Object> properties = createBackupRepositoryProperties(storageInfo, summaryInfo);
        ImmutablePair<String, Integer> iconInfo = getStorageIconAndPosition(storageInfo);
        dto.setIcon(iconInfo.getOne())
                .setIconPos(iconInfo.getTwo())
                .setProperties(properties);
    }

    private Map<Object, Object> createBackupRepositoryProperties(StorageInfoDto storageInfo, BackupRepositorySummaryDto repositorySummaryDto) {
        // LinkedHashMap keeps insertion order, so the properties are rendered in the order they
        // are put below.
        Map<Object, Object> properties = new LinkedHashMap<>();
        // valueOf throws IllegalArgumentException when the summary's type string matches no
        // constant.
        BackupRepository.TYPE type = BackupRepository.TYPE.valueOf(repositorySummaryDto.getType());

        if (BackupRepository.TYPE.isCloudRepository(type)) {
            properties.put("service.reporting.storage.type", getStorageTypeBy(type));
        }

        properties.put("service.reporting.storage.status", getBackupRepositoryTextStatus(storageInfo.getVid()));

        // containsAny tests whether the enum name contains either name as a substring. Matching
        // types show the storage name as the account, Azure shows the account from the summary,
        // and every other type gets no account row.
        if (StringUtils.containsAny(type.name(), BackupRepository.TYPE.BACKBLAZE.name(), BackupRepository.TYPE.S3_COMPATIBLE.name())) {
            properties.put("service.reporting.storage.account", storageInfo.getName());
        } else if (type == BackupRepository.TYPE.AZURE_BLOB) {
            properties.put("service.reporting.storage.account", repositorySummaryDto.getStorageAccount());
        }
        if (type == BackupRepository.TYPE.AZURE_BLOB) {
            properties.put("service.reporting.storage.container", repositorySummaryDto.getStorageContainer());
        }
        if (BackupRepository.TYPE.isS3Compatible(type)) {
            properties.put("service.reporting.storage.bucket", repositorySummaryDto.getBucket());
        }
        // Free space appears only for non-cloud repositories: free bytes, free set against the
        // summary size through percentToStr, and the total parsed from the storage info's size.
        if (!BackupRepository.TYPE.isCloudRepository(type)) {
            String freeSpace = Lang.get("service.reporting.storage.free.info",
                    com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getFree()),
                    com.company.product.utils.RenderingUtils.percentToStr(repositorySummaryDto.getFree().longValue(), repositorySummaryDto.getSize().longValue()),
                    com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(storageInfo.getSize())));
            properties.put("service.reporting.storage.free", freeSpace);
        }

        // Reclaimable space is allocated minus consumed. It is left out for federated repositories
        // and when both values are equal, and Objects.equals also counts two nulls as equal. For
        // example, allocated 500 GB with 300 GB consumed shows 300 GB used and 200 GB reclaimable.
        boolean shouldNotDisplayUsedSpaceReclaimed = type == BackupRepository.TYPE.FEDERATED || Objects.equals(repositorySummaryDto.getAllocated(), repositorySummaryDto.getConsumed());
        String usedSpace;
        if (shouldNotDisplayUsedSpaceReclaimed) {
            usedSpace = Lang.get("service.reporting.storage.used.info.without.reclaimed.info", com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getConsumed()));
        } else usedSpace = Lang.get("service.reporting.storage.used.info", com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getConsumed()), com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(repositorySummaryDto.getAllocated().longValue() - repositorySummaryDto.getConsumed().longValue())));
        properties.put("service.reporting.storage.used", usedSpace);

        // Savings are skipped for federated repositories and for the SaaS repository data storage
        // type.
        if (type != BackupRepository.TYPE.FEDERATED && isSupportSavingSpace(repositorySummaryDto.getDataStorageType())) {
            String savingSpace = getStorageSavingsString(repositorySummaryDto.getConsumed(), repositorySummaryDto.getCompression(), repositorySummaryDto.getCompressionRatio(), repositorySummaryDto.getDeduplication(), repositorySummaryDto.getDeduplicationRatio());
            properties.put("service.reporting.storage.saving.space", savingSpace);
        }
        return properties;
    }

    private String getStorageTypeBy(BackupRepository.TYPE type) {
        switch (type) {
            case AZURE_BLOB:
                return Lang.get("service.reporting.storage.type.azure");
            case BACKBLAZE:
                return Lang.get("service.reporting.storage.type.backblaze");
            case S3_COMPATIBLE:
                return Lang.get("service.reporting.storage.type.s3Compatible");
            case WASABI:
                return Lang.get("service.reporting.storage.type.wasabi");
            case AMAZON_S3:
                return Lang.get("service.reporting.storage.type.amazonS3");
            // Any type not listed above falls back to the enum's own toString.
            default:
                return type.toString();
        }

    }

    protected BackupRepository getBackupRepository(String vid) {
        return InventoryUtils.get(gr, vid);
    }

    /**
     * Icon and position come from RenderingUtils, using the storage's vid, state and location,
     * with getIconNameFor as the name callback. That callback returns null in this class, and both
     * methods can be overridden.
     */
    protected ImmutablePair<String, Integer> getStorageIconAndPosition(StorageInfoDto storageInfo) {
        return RenderingUtils.getStorageIconAndPos(RenderingUtils.ICON_SIZE.SZ_24,
                storageInfo.getVid(),
                storageInfo.getState(),
                this::getIconNameFor,
                storageInfo.getLocation());
    }

    private boolean isSupportSavingSpace(String dataStorageType) {
        // The comparison ignores case, so any casing of the SaaS repository name turns savings
        // off.
        return !dataStorageType.equalsIgnoreCase(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY.toString());
    }

    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
        // Returns one response with enabled set to false, whatever the output type.
        responses.add(new CollectProtectionCoverageInfoResponse().setEnabled(false));
        return responses;
    }

    @Override
    public void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String vid, String jobName, String error, DateTime started, boolean escapeHtml) {

    }

    @Override
    public String getIconNameFor(String vid) {
        return null;
    }

    private String getStorageSavingsString(Long consumed, ApiConstants.COMPRESSION compression, int compressionRatio, boolean deduplication, int deduplicationRatio) {
        String result;
        // The checks run in this order: disabled compression with deduplication off wins even when
        // consumed is null. Null is tested before zero because the zero test unboxes consumed.
        if (compression.equals(ApiConstants.COMPRESSION.DISABLED) && !deduplication) {
            result = Lang.get("service.reporting.storage.saving.space.DISABLED");
        } else if (consumed == null) {
            result = Lang.get("service.reporting.storage.saving.space.NO_DATA_YET");
        } else if (0L == consumed) {
            result = Lang.get("service.reporting.storage.saving.space.NO_DATA");
        } else {
            result = getStorageSavingInfo(consumed, compressionRatio, deduplicationRatio);
        }
        return result;
    }

    private String getStorageSavingInfo(Long consumed, int compressionRatio, int deduplicationRatio) {
        String result = Lang.get("service.reporting.storage.saving.space.NO_DATA");
        // A ratio of 0 or 10000 means that factor is left out. When both are left out, the NO_DATA
        // text set above is returned unchanged.
        boolean doNotUseCompression = compressionRatio == 0 || compressionRatio == 10000;
        boolean doNotUseDeduplication = deduplicationRatio == 0 || deduplicationRatio == 10000;

        if (!doNotUseCompression || !doNotUseDeduplication) {
            // compressionRatio / 100 is integer division done before widening to double, so 5050
            // gives 50.0, not 50.5; the same truncation applies to deduplicationRatio on the next
            // line.
            double cr = compressionRatio / 100;
            double idr = (double) (100 - (deduplicationRatio / 100));

            // dsrr is the stored share as a number out of 100. With only one factor in use it is
            // that factor's value; with both it is their product scaled back to 100. For example,
            // compression 5000 and deduplication 2000 give cr 50 and idr 80, so dsrr = 0.5 * 0.8 *
            // 100 = 40.
            double dsrr = doNotUseCompression ? idr : doNotUseDeduplication ? cr : (cr / 100) * (idr / 100) * 100;
            // eos is the size before savings, consumed scaled by 100 / dsrr. Continuing the
            // example, 1000 bytes consumed gives 2500.
            double eos = consumed * (100 * 1L) / dsrr;

            // Saving as a fraction: (100 - 40) / 100 = 0.6 in the example.
            double savingPercent = (100 - dsrr) / 100;
            // Bytes saved, rounded to a whole number: 2500 - 1000 = 1500 in the example.
            Long savingSpace = Math.round(eos - consumed);

            result = Lang.get("service.reporting.storage.saving.space.info", com.company.product.utils.RenderingUtils.percentToStr(savingPercent)
                    , com.company.product.utils.RenderingUtils.prettyBytes(savingSpace));
        }
        return result;
    }

    private String getBackupRepositoryTextStatus(String vid) {
        BackupRepository br = InventoryUtils.get(gr, vid);
        if (br == null) return Lang.get("common.na");
        StateInfo stateInfo = br.getStateInfo();
        BackupRepositoryStats backupRepositoryStats = br.getStats();
        // A null backup count counts as zero, so such a repository falls into the no-backup text
        // unless an earlier state or a maintenance status takes over. Stats are read before
        // stateInfo is checked for null.
        long backupCount = null != backupRepositoryStats.getBackupCount() ? backupRepositoryStats.getBackupCount() : 0;
        if (null == stateInfo) return Lang.get("common.na");
        String result;

        // The order matters: inaccessible wins over inconsistent, which wins over detached.
        // Backup-count text is shown only for a repository that is accessible, consistent and
        // attached, and not in one of the maintenance statuses that the switch below names.
        boolean maintenance = CollectionUtils.arl(StateInfo.STATUS.SELF_HEALING, StateInfo.STATUS.STOPPING_SELF_HEALING, StateInfo.STATUS.SPACE_RECLAIM,
                StateInfo.STATUS.STOPPING_SPACE_RECLAIM, StateInfo.STATUS.VERIFY_BACKUPS, StateInfo.STATUS.STOPPING_VERIFY_BACKUPS).contains(stateInfo.getStatus());
        if (stateInfo.getState().isInaccessible()) {
            result = Lang.get("service.reporting.storage.backup.repo.inaccessible");
        } else if (!stateInfo.getConsistent()) {
            result = Lang.get("service.reporting.storage.backup.repo.inconsistent");
        } else if (!stateInfo.getAttached()) {
            result = Lang.get("service.reporting.storage.backup.repo.detached");
        } else if (!maintenance && backupCount == 0) {
            // Free space here comes from the repository entity, not from the job summary used for
            // the free-space property.
            result = Lang.get("service.reporting.storage.backup.repo.no.backup", com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(br.getFreeSpace())));
        } else if (!maintenance && backupCount > 0) {
            // The text for existing backups shows both the backup count and the entity's free
            // space.
            result = Lang.get("service.reporting.storage.backup.repo.backup.exist", backupCount, com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(br.getFreeSpace())));
        } else {
            // This switch is reached for a maintenance status, or for any status when backupCount
            // is negative. Any status not listed here throws FeatureNotSupportedException.
            switch (stateInfo.getStatus()) {
                case SELF_HEALING:
                case STOPPING_SELF_HEALING:
                    result = Lang.get("service.reporting.storage.backup.repo.self.healing");
                    break;
                case SPACE_RECLAIM:
                case STOPPING_SPACE_RECLAIM:
                    result = Lang.get("service.reporting.storage.backup.repo.reclaim.space");
                    break;
                case VERIFY_BACKUPS:
                case STOPPING_VERIFY_BACKUPS:
                    result = Lang.get("service.reporting.storage.backup.repo.verify.backup");
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        }

        return result;
    }
}
