/*
 * Supplies virtual machine data for the shared reporting framework: storage summaries, which job
 * types allow a transport mode, protection-coverage tables and failed-machine rows. Coverage
 * starts with one row per discovered machine of the requested kind, regular or template, in name
 * order. It then walks backup, replication and real-time replication jobs to fill the job,
 * savepoint and verification cells of matching rows, and splits the rows into protected and
 * unprotected tables. Failed-machine rows are added one call at a time to a response object taken
 * from a map the caller supplies.
 */
package com.company.product.hypervisors.vmware.reporting;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.AbstractReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VmwareReportingIntegration extends AbstractReportingIntegration {

    @Autowired
    private GenericResolver genericResolver;

    @Autowired
    private JobService jobService;


    /**
     * Column of the job-name cell in a coverage row; the savepoint and verification cells follow
     * at 5 and 6, and a "-" left here marks the machine as unprotected.
     */
    private final static int INDEX_JOB_NAME = 4;

    @Override
    public ReportStorageInfoDto getReportStorageInfo(final StorageInfoDto storageInfo) {
        // The free-space text is built from three values: free bytes, free as a percentage of
        // total, and total bytes, each formatted for display.
        final String freeSpace = Lang.get("service.reporting.storage.free.info",
                RenderingUtils.prettyBytes(storageInfo.getFree()),
                RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()),
                RenderingUtils.prettyBytes(storageInfo.getSize()));
        final Map<Object, Object> properties = CollectionUtils.lmap(
                "service.reporting.storage.free", freeSpace
        );

        // The icon helper gets this class's getIconNameFor as a callback along with the storage
        // id, state and location, and returns the icon name paired with its position.
        final Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(
                com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24,
                storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor, storageInfo.getLocation());

        return new ReportStorageInfoDto()
                .setUuid(storageInfo.getVid())
                .setName(storageInfo.getName())
                .setProperties(properties)
                .setIcon(iconInfo.getOne()).setIconPos(iconInfo.getTwo())
                .setStorageType(Lang.get("vmware.service.reporting.storage"))
                .setStorageTypeName(Lang.get("vmware.service.reporting.storage.name"));
    }

    @Override
    public boolean isTransportModeSupported(final ApiConstants.JOB_TYPE jobType,
            final JobObjectInfoDto jobObjectInfoDto) throws ReportingServiceException {

        // Only BACKUP and REPLICATION report true; every other job type, REAL_TIME_REPLICATION
        // included, falls to the default and stays false.
        boolean supported = false;
        switch (jobType) {
            case BACKUP:
            case REPLICATION:
                supported = true;
                break;
            default:
                break;
        }
        return supported;
    }

    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(final ReportingConstants.OUTPUT_TYPE outputType)
            throws ReportingServiceException {
        try {
            final List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
            // With no discovered inventory items of this hypervisor, a single disabled response is
            // returned so the report can skip this section.
            if (this.genericResolver.getInstanceCount(VmwareDiscoveryItem.class) == 0) {
                responses.add(new CollectProtectionCoverageInfoResponse().setEnabled(false));
            } else {
                // Otherwise two responses come back in a fixed order, regular machines first and
                // templates second, each built by a full pass over the inventory and jobs.
                responses.add(collectProtectionCoverageBy(outputType, VirtualMachine.VM_TYPE_FILTER.VM));
                responses.add(collectProtectionCoverageBy(outputType, VirtualMachine.VM_TYPE_FILTER.VM_TEMPLATE));
            }
            return responses;
        } catch (final Throwable t) {
            // Any failure, including errors, is rethrown wrapped as the reporting exception this
            // method declares.
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Collect failed protected virtual machine info.
     *
     * @param map       collection of CollectProtectionCoverageInfoResponse by each hypervisor type.
     * @param vid       virtual machine vid
     * @param jobName   job name
     * @param error     error
     * @param started   job's started
     * @param escapeHtml escape HTML
     */
    @Override
    public void collectFailedProtectedMachine(final Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, final String vid, final String jobName,
            final String error, final DateTime started, final boolean escapeHtml) {

        // The caller must already have put a response under the VMWARE key; the next line reads
        // from it without a null check.
        final CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(CommonConstants.HvType.VMWARE);

        // The first call for a response creates both tables, machines and templates, with their
        // headers and titles; later calls reuse them and only add rows.
        if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
            ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedMachineReportHeader(VirtualMachine.VM_TYPE_FILTER.VM), new ArrayList<>());
            collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
            collectProtectionCoverageInfoResponse.setTitleSuffix(Lang.get("vmware.service.reporting.failed.pc.suffix"))
                    .setSubTypeTitleSuffix(Lang.get("vmware.service.reporting.pc.template.suffix"));

            protectionInfoDto = new ProtectionInfoDto(getFailedMachineReportHeader(VirtualMachine.VM_TYPE_FILTER.VM_TEMPLATE), new ArrayList<>());
            collectProtectionCoverageInfoResponse.setProtectedSubItemsInfo(protectionInfoDto);
        }

        // Ids that are not virtual machines return here, but only after the tables above exist, so
        // the report still gets empty tables.
        if (!InventoryTypeService.isVm(vid)) {
            return;
        }

        // The id is split into a type and a numeric key, and the key is used to load the machine
        // from inventory.
        final Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        final VirtualMachine vm = this.genericResolver.get(VirtualMachine.class, pair.getTwo());
        final EsxHost host = vm.getHost();
        final Cluster cluster = vm.getCluster();
        final Datacenter datacenter = vm.getDatacenter();
        // The virtual center is reached only through the host, so a machine with no host gets a
        // null vCenter cell even if its datacenter is known.
        final VirtualCenter virtualCenter = (host == null) ? null : host.getVirtualCenter();

        final String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());

        // The location cell shows the cluster name when there is one, otherwise the host name;
        // datacenter names are left out for standalone datacenters.
        final String vmInfo[];
        if (escapeHtml) {
            // The HTML form escapes the names and the job name but passes the error text as given,
            // which gives seven cells.
            vmInfo = new String[] {
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(vm.getName()),
                    (virtualCenter == null) ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(virtualCenter.getName()),
                    (datacenter == null || datacenter.isStandalone()) ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(datacenter.getName()),
                    (cluster == null) ? ((host == null) ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(host.getName())) :
                        com.company.product.services.i18n.RenderingUtils.escapeHtml(cluster.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName),
                    startedDate,
                    error
            };
        } else {
            // The plain form splits the error into two parts with extractError and puts them in
            // the last two cells, so these rows have eight cells, one per column of
            // getFailedMachineReportHeader.
            final Pair<String, String> errorMessage = extractError(error);
            vmInfo = new String[] {
                    vm.getName(),
                    (virtualCenter == null) ? null : virtualCenter.getName(),
                    (datacenter == null || datacenter.isStandalone()) ? null : datacenter.getName(),
                    (cluster == null) ? ((host == null) ? null : host.getName()) : cluster.getName(),
                    jobName,
                    startedDate,
                    errorMessage.getOne(),
                    errorMessage.getTwo()
            };
        }

        // Templates go to the sub-items table and regular machines to the main table, matching the
        // two headers built on the first call.
        if (vm.isVmTemplate()) {
            collectProtectionCoverageInfoResponse.getProtectedSubItemsInfo().getRows().add(vmInfo);
        } else {
            collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(vmInfo);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getIconNameFor(final String vid) {
        return null;
    }

    /**
     * Builds the eight column titles for failed-machine tables; only the first title changes with
     * the machine kind, and the last one is an empty title over the second error cell of
     * plain-form rows.
     */
    private String[] getFailedMachineReportHeader(final VirtualMachine.VM_TYPE_FILTER vmType) {

        return new String[] {
            VirtualMachine.VM_TYPE_FILTER.VM == vmType ?  Lang.get("vmware.service.reporting.pc.vm") :
                    Lang.get("vmware.service.reporting.pc.vm.template"),
                Lang.get("vmware.service.reporting.pc.vcenter"),
                Lang.get("vmware.service.reporting.pc.datacenter"),
                Lang.get("vmware.service.reporting.pc.location"),
                Lang.get("service.reporting.job.name"),
                Lang.get("service.reporting.job.date"),
                Lang.get("service.reporting.job.error"),
                Lang.get("service.reporting.job.empty") };
    }

    private String[] getHeader(final ReportingConstants.OUTPUT_TYPE outputType, final VirtualMachine.VM_TYPE_FILTER vmType) {
        // CSV output uses its own text for the location column title; every other output type
        // shares the same text.
        final String locationI18n = outputType == ReportingConstants.OUTPUT_TYPE.CSV ?
            Lang.get("vmware.service.reporting.pc.csv.location") : Lang.get("vmware.service.reporting.pc.location");

        return new String[] {
                Lang.get("vmware.service.reporting.pc.vcenter"),
                Lang.get("vmware.service.reporting.pc.datacenter"),
                locationI18n,
                VirtualMachine.VM_TYPE_FILTER.VM == vmType ? Lang.get("vmware.service.reporting.pc.vm") :
                    Lang.get("vmware.service.reporting.pc.vm.template")
        };
    }

    @Override
    public boolean isSourceVmTemplate(final JobObjectInfoDto jobObjectInfoDto) {
        // True only when the source subtype equals the TEMPLATE constant's name; a null subtype
        // gives false.
        return VmwareConstants.VM_TYPE.TEMPLATE.name().equals(jobObjectInfoDto.getSourceSubType());
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private CollectProtectionCoverageInfoResponse collectProtectionCoverageBy(final ReportingConstants.OUTPUT_TYPE outputType,
            final VirtualMachine.VM_TYPE_FILTER vmType) {
        // One response is built per machine kind; the verification-state counts are added to it
        // while the jobs are walked.
        final CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();

        // VM vid -> row: vCenter, datacenter, location, VM name, jobs, savepoints, verification
        final Map<String, String[]> vmVidToInfo = new LinkedHashMap<>(100);
        // Rows are inserted in name order into a LinkedHashMap keyed by machine id, so the final
        // tables keep that order.
        this.genericResolver.iterateAllSortedByName(VirtualMachine.class, item -> {
            // This filter keeps only templates when templates are requested and only regular
            // machines otherwise.
            if (VirtualMachine.VM_TYPE_FILTER.VM_TEMPLATE == vmType) {
                if (!item.isVmTemplate()) {
                    return;
                }
            } else if (item.isVmTemplate()) {
                return;
            }

            final EsxHost host = item.getHost();
            final Cluster cluster = item.getCluster();
            final Datacenter datacenter = item.getDatacenter();
            final VirtualCenter virtualCenter = (host == null) ? null : host.getVirtualCenter();

            // Cells are vCenter, datacenter, location and name, then job, savepoint and
            // verification cells that start as "-" until a job fills them.
            final String[] vmInfo = {
                    (virtualCenter == null) ? null : virtualCenter.getName(),
                    (datacenter == null || datacenter.isStandalone()) ? null : datacenter.getName(),
                    (cluster == null) ? ((host == null) ? null : host.getName()) : cluster.getName(),
                    item.getName(), "-", "-", "-"
            };
            vmVidToInfo.put(InventoryTypeService.toVid(item), vmInfo);
        });

        final String timestampFormat6 = LocaleUtils.getTimestampFormat6();
        // Jobs of any type other than backup, replication and real-time replication are ignored.
        this.genericResolver.iterateAllSortedByName(Job.class, job -> {
            if (job.getType() != Job.TYPE.BACKUP && job.getType() != Job.TYPE.REPLICATION && job.getType() != Job.TYPE.REAL_TIME_REPLICATION) {
                return;
            }
            final List<JobObject> jobObjects = job.getObjects();
            for (final JobObject jo : jobObjects) {
                final String sourceVm = jo.getSourceVid();
                // Job objects whose source is not in the map, such as machines of the other kind,
                // are skipped.
                final String[] vmInfo = vmVidToInfo.get(sourceVm);
                if (vmInfo == null) {
                    continue;
                }
                // A machine covered by several jobs gets each job name merged into the same cell
                // by addJobName, not just the last one.
                vmInfo[INDEX_JOB_NAME] = addJobName(vmInfo[INDEX_JOB_NAME], job.getName());

                // Real-time replication targets are read through the job service for their latest
                // recovery point; other targets use the shared savepoint helper.
                if (jo.getJob().getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                    vmInfo[5] = addRealtimeSavepointName(vmInfo[5], jo.getTargetVid(), timestampFormat6);
                } else {
                    vmInfo[5] = addSavepointName(vmInfo[5], jo.getTargetVid(), timestampFormat6);
                }
                // The state is looked up per source machine and job, counted into the response,
                // then merged into the verification cell with a flag that marks real-time
                // replication.
                final JobExecutionStep.VERIFICATION_STATE verificationState = getVmVerificationState(sourceVm, job.getId());
                accountVerificationState(verificationState, response.getVerificationStates());
                vmInfo[6] = addVmVerificationState(vmInfo[6], verificationState, outputType,
                        jo.getJob().getType() == Job.TYPE.REAL_TIME_REPLICATION);
            }
        });

        // Protected rows get the four location columns plus job, savepoint and verification
        // titles, seven in all; the unprotected table uses only the four base titles.
        final ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(ArrayUtils.addAll(getHeader(outputType, vmType), new String[] {
                Lang.get("service.reporting.pc.job"),
                Lang.get("service.reporting.pc.savepoint"),
                Lang.get("service.reporting.pc.verification")
        }), new ArrayList<>(50));
        final ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(getHeader(outputType, vmType), new ArrayList<>(50));


        for (final String[] vmInfo : vmVidToInfo.values()) {
            // A row is protected when any job wrote its job cell, so a job cell still holding "-"
            // sends it to the unprotected table.
            final ProtectionInfoDto targetItem = "-".equals(vmInfo[4]) ? unprotectedItemInfo : protectedItemInfo;
            targetItem.getRows().add(vmInfo);
        }
        final String titleSuffix = VirtualMachine.VM_TYPE_FILTER.VM == vmType ? Lang.get("vmware.service.reporting.pc.suffix") :
            Lang.get("vmware.service.reporting.pc.template.suffix");

        // Templates and regular machines get different title suffixes; the weight is always set to
        // 0 here.
        return response.setEnabled(true).setTitleSuffix(titleSuffix)
                .setProtectedItemsInfo(protectedItemInfo)
                .setUnprotectedItemsInfo(unprotectedItemInfo)
                .setWeight(0);
    }

    /**
     * Appends the time of the target's latest real-time recovery point to the savepoint cell, one
     * line per call; an invalid target id leaves the cell unchanged.
     */
    private String addRealtimeSavepointName(String cell, String targetVid, String timestampFormat6) {
        if ((ValidationUtils.isValidVid(targetVid))) {
            List<RealtimeRecoveryPointDto> recoveryPoints = new ArrayList<>();

            try {
                // A target with no journal service transporter, or one with no host, is not
                // queried, and recoveryPoints stays an empty list.
                TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(targetVid);
                String host = (journalServiceTransporter == null) ? null : journalServiceTransporter.getHost();
                
                if (host != null) {
                    RealtimeRecoveryPointResponseDto realtimeRecoveryPointResponseDto = jobService.getRealtimeRecoveryPoints(
                            journalServiceTransporter.getHost(),
                            journalServiceTransporter.getRuntimeInfo().getKeyInBytes(),
                            journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes(), 
                            targetVid, null, null, 0, 100, 1);
                    // The returned list may be null; the check below handles that case.
                    recoveryPoints = realtimeRecoveryPointResponseDto.getRealtimeRecoveryPointDtoList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if ((recoveryPoints != null) && !recoveryPoints.isEmpty()) {
                // The "-" placeholder is cleared before the first time is added. For example, a
                // cell of "-" with points ending at a given time becomes that formatted time plus
                // a newline, and a second job adds another line.
                if ("-".equals(cell)) {
                    cell = "";
                }

                // The last element of the returned list is taken as the latest point, and its
                // millisecond time is converted to a DateTime for formatting.
                Long time = recoveryPoints.get(recoveryPoints.size() - 1).getTime();
                Date date = new Date(time);
                DateTime dateTime = new DateTime(date);
                cell += RenderingUtils.prettyDate(dateTime, timestampFormat6) + "\n";
            }
        }
        return cell;
    }
}
