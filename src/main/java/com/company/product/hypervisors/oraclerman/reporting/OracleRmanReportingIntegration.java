/*
 * Supplies the Oracle RMAN parts of reports. Storage summaries become a DTO with a free-space line
 * and an icon. Protection coverage builds one row per database in name order, then walks the
 * backup jobs to fill the job and savepoint cells. Rows are then split into protected and
 * unprotected tables by whether the job cell was filled. Each failed backup appends one row to the
 * Oracle RMAN response that the caller keeps in a map by hypervisor type, and the failed table is
 * created on first use.
 */
package com.company.product.hypervisors.oraclerman.reporting;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.AbstractReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Oracle RMAN reporting covers storage summaries, protection coverage of databases, and rows for
 * failed database backups.
 */
@Component
public class OracleRmanReportingIntegration extends AbstractReportingIntegration {
    /**
     * Counts discovery items, iterates databases and jobs sorted by name, and loads a database by
     * id.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * This is the job-name column of a coverage row. Rows are [database, host, job, savepoint],
     * so the savepoint sits at index 3.
     */
    private static final int INDEX_JOB_NAME = 2;

    /**
     * Builds the storage summary DTO. The vid serves as its uuid, the properties map holds one
     * localized free-space entry, and the icon and its position come from the shared storage icon
     * helper.
     */
    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
        // The free-space line holds the free bytes, free space as a percentage of size, and total
        // size.
        String freeSpace = Lang.get("service.reporting.storage.free.info",
                RenderingUtils.prettyBytes(storageInfo.getFree()),
                RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()),
                RenderingUtils.prettyBytes(storageInfo.getSize()));

        Map<Object, Object> properties = CollectionUtils.lmap("service.reporting.storage.free", freeSpace);
        // The icon name callback is getIconNameFor, which returns null here.
        Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(
                com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24, storageInfo.getVid(), storageInfo.getState(),
                this::getIconNameFor, storageInfo.getLocation());

        return new ReportStorageInfoDto()
                .setUuid(storageInfo.getVid())
                .setName(storageInfo.getName())
                .setProperties(properties)
                .setIcon(iconInfo.getOne())
                .setIconPos(iconInfo.getTwo())
                .setStorageType(Lang.get("oraclerman.service.reporting.storage"));
    }

    /**
     * Returns at most one response: an empty list when no Oracle RMAN discovery item exists,
     * otherwise one enabled response with both tables.
     */
    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        try {
            List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
            CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();
            // With no Oracle RMAN discovery items the returned list is empty, because the disabled
            // response is never added.
            if (gr.getInstanceCount(OracleRmanDiscoveryItem.class) == 0) {
                response.setEnabled(false);
            } else {
                /* databaseVid -> [databaseName, host, jobName, savepointName] */
                Map<String, String[]> fsVidToInfo = new LinkedHashMap<>(100);
                // First pass: every database gets a row keyed by its vid. The LinkedHashMap keeps
                // insertion order, so both tables list databases sorted by name.
                gr.iterateAllSortedByName(OracleRmanDatabase.class, object -> {
                    OracleRmanDatabase item = object;
                    // A database whose job cell is still "-" after the job pass is listed as
                    // unprotected.
                    String[] itemInfo = {item.getName(), item.getDiscoveryItem().getHost(), "-", "-"};
                    fsVidToInfo.put(InventoryTypeService.toVid(item), itemInfo);
                });

                // The format is read once before the job pass, so every savepoint cell uses the
                // same timestamp format.
                String timestampFormat6 = LocaleUtils.getTimestampFormat6();
                // Only backup jobs count, and objects whose source vid is not a known database are
                // skipped. The row arrays in the map are updated in place.
                gr.iterateAllSortedByName(Job.class, object -> {
                    Job job = object;
                    // Jobs of any other type leave the rows untouched.
                    if (job.getType() != Job.TYPE.BACKUP) return;
                    List<JobObject> jobObjects = job.getObjects();
                    // A job with several objects can touch several databases; each object is
                    // matched by its source vid.
                    for (JobObject jo : jobObjects) {
                        String sourceFs = jo.getSourceVid();
                        String[] fsInfo = fsVidToInfo.get(sourceFs);
                        if (fsInfo == null) continue;
                        // Each matching object replaces the job cell with what addJobName returns
                        // for the current cell and this job's name. The savepoint cell is replaced
                        // the same way from the target vid and the format. A database found in two
                        // jobs is visited twice.
                        fsInfo[INDEX_JOB_NAME] = addJobName(fsInfo[INDEX_JOB_NAME], job.getName());
                        fsInfo[3] = addSavepointName(fsInfo[3], jo.getTargetVid(), timestampFormat6);
                    }
                });

                // The protected table adds job and savepoint header columns.
                ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(
                        ArrayUtils.addAll(getHeader(outputType), Lang.get("service.reporting.pc.job"), Lang.get("service.reporting.pc.savepoint")),
                        new ArrayList<>(50));
                // The unprotected table has only the database and host headers.
                ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(getHeader(outputType), new ArrayList<>(50));

                for (String[] vmInfo : fsVidToInfo.values()) {
                    // A database referenced by any backup job counts as protected.
                    ProtectionInfoDto targetItem = "-".equals(vmInfo[INDEX_JOB_NAME]) ? unprotectedItemInfo : protectedItemInfo;
                    targetItem.getRows().add(vmInfo);
                }
                // The title suffix and weight are the same for every Oracle RMAN coverage
                // response.
                response.setEnabled(true)
                        .setTitleSuffix(Lang.get("oraclerman.service.reporting.pc.suffix"))
                        .setProtectedItemsInfo(protectedItemInfo)
                        .setUnprotectedItemsInfo(unprotectedItemInfo)
                        .setWeight(7);

                responses.add(response);
            }
            return responses;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    @Override
    public void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String vid, String jobName, String error, DateTime started, boolean escapeHtml) {
        // The map is expected to already hold an Oracle RMAN response. The failed-backup table and
        // its title suffix are created only on the first failure.
        CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(CommonConstants.HvType.ORACLERMAN);
        // Here the protected-items slot holds the failed-backup table; a response that already has
        // the table just gets another row.
        if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
            ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedMachineReportHeader(), new ArrayList<>());
            collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
            collectProtectionCoverageInfoResponse.setTitleSuffix(Lang.get("oraclerman.service.reporting.failed.pc.suffix"));
        }
        // The second half of the parsed vid is the database's numeric id, which is used to load
        // it.
        Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        OracleRmanDatabase database = gr.get(OracleRmanDatabase.class, pair.getTwo());
        // The start time is rendered with timestamp format 1, unlike the coverage savepoints,
        // which use format 6.
        String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat1());
        // extractError supplies the two texts for the last two columns.
        Pair<String, String> errorMessage = extractError(error);
        // Cell order must match getFailedMachineReportHeader: database, version, host, job, start
        // date, then the two parts of the extracted error.
        String[] dbInfo = {database.getName(), database.getVersion(), database.getDiscoveryItem().getHost(),
                jobName, startedDate, errorMessage.getOne(), errorMessage.getTwo()};
        collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(dbInfo);
    }

    /**
     * Always returns null, so getStorageIconAndPos gets no per-vid icon name from this
     * integration.
     */
    @Override
    public String getIconNameFor(String vid) {
        return null;
    }

    /**
     * Seven headers match the seven cells of each failed row; the last header uses the empty-text
     * key.
     */
    private String[] getFailedMachineReportHeader() {
        return new String[]{Lang.get("oraclerman.service.reporting.failed.pc.database"), Lang.get("oraclerman.service.reporting.failed.pc.version"), Lang.get("oraclerman.service.reporting.failed.pc.host"),
                Lang.get("service.reporting.job.name"), Lang.get("service.reporting.job.date"), Lang.get("service.reporting.job.error"), Lang.get("service.reporting.job.empty")};
    }

    /**
     * CSV output uses its own header texts, and every other output type shares the default ones.
     * Both headers have two columns.
     */
    private String[] getHeader(ReportingConstants.OUTPUT_TYPE outputType) {
        String[] header;
        switch (outputType) {
            case CSV:
                header = new String[]{
                        Lang.get("oraclerman.service.reporting.csv.pc.name"),
                        Lang.get("oraclerman.service.reporting.csv.pc.host"),
                };
                break;
            default:
                header = new String[]{
                        Lang.get("oraclerman.service.reporting.pc.database"),
                        Lang.get("oraclerman.service.reporting.pc.host"),
                };
                break;
        }
        return header;
    }
}
