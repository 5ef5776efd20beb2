/*
 * Adapts physical machines to the reporting service by rendering storage summaries, building a
 * protection coverage report and appending rows for machines whose protection failed. Coverage
 * collection runs in three passes. It first builds one row per physical machine, keyed by VID,
 * with "-" in the job and savepoint cells. It then walks backup, replication and file-level jobs
 * and fills those cells in place. Finally it sorts the rows into protected and unprotected tables.
 * All inventory and job data comes through the injected resolver.
 */
package com.company.product.hypervisors.physical.reporting;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.AbstractReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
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

import static com.company.product.utils.CollectionUtils.lmap;
import static com.company.product.utils.RenderingUtils.percentToStr;
import static com.company.product.utils.RenderingUtils.prettyBytes;

/**
 * Physical machine reporting service integration
 *
 */
@Component
public class PhysicalReportingIntegration extends AbstractReportingIntegration {

    /**
     * Column of the job-name cell in a coverage row {host, job, savepoint}; the savepoint cell is
     * read as INDEX_JOB_NAME + 1, so both rely on toVmInfo putting the host first.
     */
    private static final int INDEX_JOB_NAME = 1;

    /**
     * Used to count discovery items, iterate machines and jobs in name order, and load a single
     * machine by id.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Builds one storage entry with a single free-space property (free bytes, free as a percentage
     * of size, total size), plus an icon and position from the shared 24-size lookup, which
     * receives this class's getIconNameFor.
     */
    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
        String freeSpace = Lang.get(
                "service.reporting.storage.free.info",
                prettyBytes(storageInfo.getFree()),
                percentToStr(storageInfo.getFree(), storageInfo.getSize()),
                prettyBytes(storageInfo.getSize()));

        Map<Object, Object> properties = lmap("service.reporting.storage.free", freeSpace);

        Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(
                com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24,
                storageInfo.getVid(),
                storageInfo.getState(),
                this::getIconNameFor,
                storageInfo.getLocation());

        return new ReportStorageInfoDto()
                .setUuid(storageInfo.getVid())
                .setName(storageInfo.getName())
                .setProperties(properties)
                .setIcon(iconInfo.getOne())
                .setIconPos(iconInfo.getTwo())
                .setStorageType(Lang.get("physical.service.reporting.storage"));
    }

    /**
     * When the resolver reports zero discovery items, the response is marked disabled but never
     * added, so the returned list is empty; otherwise the list holds exactly one enabled response.
     */
    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(
            OUTPUT_TYPE outputType) throws ReportingServiceException {
        // Any Throwable raised while collecting, including Errors, is rethrown wrapped in
        // ReportingServiceException.
        try {
            List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();

            CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();

            // collect Physical Servers & their jobs
            if (gr.getInstanceCount(PhysicalDiscoveryItem.class) == 0) {
                response.setEnabled(false);
            } else {

                // save machine props - host, job, savepoint
                Map<String, String[]> pmVidToInfo = new LinkedHashMap<>(100); // machine VID to info {host, job, savepoint}

                // Every machine starts as unprotected, because its job and savepoint cells hold
                // "-" until a qualifying job references it.
                gr.iterateAllSortedByName(PhysicalMachine.class, item -> {
                    String[] vmInfo = toVmInfo(outputType, item);
                    pmVidToInfo.put(InventoryTypeService.toVid(item), vmInfo);
                });


                // collect Job info - IN/OUT replica savepoint's
                final String timestampFormat6 = LocaleUtils.getTimestampFormat6();

                // Job types other than backup, replication and file-level return early and never
                // change any row.
                gr.iterateAllSortedByName(Job.class, job -> {
                    if (job.getType() != Job.TYPE.BACKUP && job.getType() != Job.TYPE.REPLICATION
                            && job.getType() != Job.TYPE.FILE_LEVEL) {
                        return;
                    }
                    List<JobObject> jobObjects = job.getObjects();
                    for (JobObject jo : jobObjects) {
                        String sourceVm = jo.getSourceVid();

                        // Matches the job object's source VID against the VIDs recorded in the
                        // machine pass.
                        String[] vmInfo = pmVidToInfo.get(sourceVm);

                        if (vmInfo == null) {
                            continue; // not a physical machine
                        }

                        // The current cell value and the job name go to addJobName, whose result
                        // replaces the cell; for a machine in jobs A and B the cell passes through
                        // addJobName("-", "A") and then addJobName(thatResult, "B").
                        vmInfo[PhysicalReportingIntegration.INDEX_JOB_NAME] =
                        addJobName(vmInfo[PhysicalReportingIntegration.INDEX_JOB_NAME], job.getName());

                        // The savepoint cell is rebuilt the same way from the job object's target
                        // VID, using the timestamp format read once before the job loop.
                        vmInfo[PhysicalReportingIntegration.INDEX_JOB_NAME + 1] =
                        addSavepointName(
                                vmInfo[PhysicalReportingIntegration.INDEX_JOB_NAME + 1],
                                jo.getTargetVid(), timestampFormat6);
                    }
                });


                // The protected table header is the output-type host header followed by job and
                // savepoint columns, giving three columns to match the three-cell rows.
                ProtectionInfoDto protectedItemInfo =
                    new ProtectionInfoDto(
                            ArrayUtils.addAll(
                            getHeader(outputType),
                            Lang.get("service.reporting.pc.job"),
                            Lang.get("service.reporting.pc.savepoint")), new ArrayList<>(50));

                // The unprotected table header holds only the host column.
                ProtectionInfoDto unprotectedItemInfo =
                    new ProtectionInfoDto(
                            getHeader(outputType), new ArrayList<>(50));


                // A row whose job cell is still exactly "-" goes to the unprotected table, and any
                // other value goes to the protected table, so each machine appears in exactly one
                // of them.
                for (String[] vmInfo : pmVidToInfo.values()) {
                    ProtectionInfoDto targetItem =
                            // if job is -/- -> item is unprotected
                            // no jobs protecting this machine !!
                            "-".equals(vmInfo[PhysicalReportingIntegration.INDEX_JOB_NAME]) ? unprotectedItemInfo : protectedItemInfo;

                    targetItem.getRows().add(vmInfo);
                }

                response
                    .setEnabled(true)
                    .setTitleSuffix(Lang.get("physical.service.reporting.pc.suffix"))
                    .setProtectedItemsInfo(protectedItemInfo)
                    .setUnprotectedItemsInfo(unprotectedItemInfo)
                    // table ordering weight
                    .setWeight(3);

                responses.add(response);
            }

            return responses;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Expects the map to already hold a PHYSICAL response. The first call for that response
     * creates the protected-items table with the failed-machine header and sets the failed title
     * suffix, and later calls append to the same table.
     */
    @Override
    public void collectFailedProtectedMachine(
            Map<HvType, CollectProtectionCoverageInfoResponse> map,
            String vid,
            String jobName,
            String error,
            DateTime started,
            boolean escapeHtml) {

        CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse =
                map.get(HvType.PHYSICAL);

        if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
            ProtectionInfoDto protectionInfoDto =
                    new ProtectionInfoDto(
                            getFailedMachineReportHeader(),
                            new ArrayList<>());

            collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
            collectProtectionCoverageInfoResponse
                    .setTitleSuffix(Lang.get("physical.service.reporting.failed.pc.suffix"));
        }

        // The VID is split into a pair whose second element is the numeric id used to load the
        // machine. The machine and its discovery item are then dereferenced directly.
        Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        PhysicalMachine physicalMachine = gr.get(PhysicalMachine.class, pair.getTwo());

        String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());
        String[] vmInfo;
        // In HTML mode the row has five cells, with name, host and job name escaped and the date
        // and error added as given.
        if (escapeHtml) {
            vmInfo =
                    new String[]{
                            com.company.product.services.i18n.RenderingUtils.escapeHtml(physicalMachine.getName()),
                            com.company.product.services.i18n.RenderingUtils.escapeHtml(physicalMachine.getDiscoveryItem().getHost()),
                            com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName),
                            startedDate,
                            error,
                    };
        } else {
            // In the other mode the error is split by extractError into two cells, giving six
            // cells to match the six-entry failed-machine header.
            Pair<String, String> errorMessage = extractError(error);
            vmInfo =
                    new String[]{
                            physicalMachine.getName(),
                            physicalMachine.getDiscoveryItem().getHost(),
                            jobName,
                            startedDate,
                            errorMessage.getOne(),
                            errorMessage.getTwo()
                    };
        }

        collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(vmInfo);
    }

    /**
     * Returns no icon name for any VID; this is the name source passed to the icon lookup in
     * getReportStorageInfo.
     */
    @Override
    public String getIconNameFor(String vid) {
        return null;
    }

    /**
     * Six localized headers covering machine, host, job name, date and the two error cells of the
     * non-HTML row layout.
     */
    private String[] getFailedMachineReportHeader() {
        return new String[] {
                Lang.get("physical.service.reporting.failed.pc.pm"),
                Lang.get("physical.service.reporting.failed.pc.host"),
                Lang.get("service.reporting.job.name"),
                Lang.get("service.reporting.job.date"),
                Lang.get("service.reporting.job.error"),
                Lang.get("service.reporting.job.empty")
        };
    }

    /**
     * Initial coverage row: the host of the machine's discovery item, then "-" placeholders for
     * the job and savepoint cells.
     */
    private String[] toVmInfo(OUTPUT_TYPE outputType, PhysicalMachine item) {
        return new String[]{
                item.getDiscoveryItem().getHost(),
                "-",
                "-"
        };
    }

    /**
     * CSV output uses its own localized host header key, and every other output type shares the
     * other key.
     */
    private String[] getHeader(OUTPUT_TYPE outputType) {
        String[] header;
        if (outputType == OUTPUT_TYPE.CSV) {
            header = new String[]{Lang.get("physical.service.reporting.csv.pc.host")};
        } else {
            header = new String[]{Lang.get("physical.service.reporting.pc.host")};
        }
        return header;
    }
}
