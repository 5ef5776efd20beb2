/*
 * Builds the Proxmox parts of reports: a storage summary, protection-coverage tables for VMs and
 * for VM templates, and rows for machines whose protection failed. Coverage first turns each VM of
 * the wanted kind into a six-cell row keyed by vid. It then walks backup and replication jobs to
 * fill the job, savepoint and verification cells of the rows their objects point at. Last, it
 * splits the rows into protected and unprotected tables. Failed-machine rows go into a shared
 * per-hypervisor response whose two tables are created on the first call. The injected resolver
 * does all inventory and job lookups, and Lang supplies all visible text.
 */
package com.company.product.hypervisors.proxmox.reporting;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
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
 * A Spring bean whose resolver is injected by the container, so it must be obtained from the
 * context rather than constructed directly.
 */
@Component
public class ProxmoxReportingIntegration extends AbstractReportingIntegration {

    /**
     * Resolver used to count discovery items, iterate VMs and jobs sorted by name, and load a
     * single VM by numeric id.
     */
    @Autowired
    private GenericResolver gr;


    /**
     * Cell index of the job name in a coverage row laid out as cluster, host, name, job,
     * savepoint, verification; savepoint and verification use the literal indices 4 and 5.
     */
    private static final int INDEX_JOB_NAME = 3;


    /**
     * Renders one storage as a report entry with a localized free-space line, an icon and
     * position, and fixed Proxmox type labels.
     */
    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
        // Combines the formatted free bytes, free space as a percentage of total size, and the
        // formatted total size into one localized sentence.
        final String freeSpace = Lang.get("service.reporting.storage.free.info",
                RenderingUtils.prettyBytes(storageInfo.getFree()),
                RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()),
                RenderingUtils.prettyBytes(storageInfo.getSize()));

        final Map<Object, Object> properties = CollectionUtils.lmap("service.reporting.storage.free", freeSpace);
        // Icon lookup calls back into getIconNameFor, which yields null for every vid here; the
        // pair's first value is the icon and the second its position.
        final Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(
                com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24,
                storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor, storageInfo.getLocation());
        return new ReportStorageInfoDto()
                .setUuid(storageInfo.getVid())
                .setName(storageInfo.getName())
                .setProperties(properties)
                .setIcon(iconInfo.getOne())
                .setIconPos(iconInfo.getTwo())
                .setStorageType(Lang.get("proxmox.service.reporting.storage"))
                .setStorageTypeName(Lang.get("proxmox.service.reporting.storage.name"));
    }

    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        // Any failure, unchecked exceptions and errors included, is rethrown wrapped in
        // ReportingServiceException.
        try {
            List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
            // Need to collect the protection coverage info for VM template and VM
            CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();
            // With no Proxmox discovery items the returned list is empty; otherwise it holds
            // exactly two responses, VMs first and templates second.
            if (gr.getInstanceCount(ProxmoxDiscoveryItem.class) == 0) {
                response.setEnabled(false);
            } else {
                // VM
                responses.add(collectProtectionCoverageBy(outputType, VirtualMachine.VM_TYPE_FILTER.VM));

                // Template
                responses.add(collectProtectionCoverageBy(outputType, VirtualMachine.VM_TYPE_FILTER.VM_TEMPLATE));
            }
            return responses;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }


    @SuppressWarnings("SuspiciousMethodCalls")
    private CollectProtectionCoverageInfoResponse collectProtectionCoverageBy(ReportingConstants.OUTPUT_TYPE outputType, VirtualMachine.VM_TYPE_FILTER vmType) throws ReportingServiceException {
        // Builds one coverage response for either ordinary VMs or templates; the same Throwable
        // wrapping applies, so a ReportingServiceException raised inside gets wrapped once more.
        try {
            CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();
            if (gr.getInstanceCount(ProxmoxDiscoveryItem.class) == 0) {
                response.setEnabled(false);
            } else {
                // Insertion-ordered so rows keep the name order of the VM iteration below; keyed
                // by inventory vid so job objects can find their row through the source vid.
                final java.util.Map<String, String[]> vmVidToInfo = new LinkedHashMap<>(100);

                gr.iterateAllSortedByName(VirtualMachine.class, item -> {
                    // Check if we should skip the item
                    if (VirtualMachine.VM_TYPE_FILTER.VM_TEMPLATE == vmType) {
                        if (!item.isVmTemplate()) {
                            return;
                        }
                    } else {
                        if (item.isVmTemplate()) {
                            return;
                        }
                    }

                    final ProxmoxHost host = item.getHost();
                    final ProxmoxCluster cluster = host.getCluster();
                    // cluster, host, name, job name, savepoint, verification
                    final String[] vmInfo = new String[]{cluster == null ? null : cluster.getName(), host.getName(), item.getName(), "-", "-", "-"};
                    vmVidToInfo.put(InventoryTypeService.toVid(item), vmInfo);
                });

                // Read once here instead of once for each job object.
                final String timestampFormat6 = LocaleUtils.getTimestampFormat6();
                gr.iterateAllSortedByName(Job.class, job -> {
                    // Only backup and replication jobs count toward coverage; every other job type
                    // is ignored.
                    if (job.getType() != Job.TYPE.BACKUP && job.getType() != Job.TYPE.REPLICATION) {
                        return;
                    }
                    List<JobObject> jobObjects = job.getObjects();
                    for (JobObject jo : jobObjects) {
                        final String sourceVm = jo.getSourceVid();
                        final String[] vmInfo = vmVidToInfo.get(sourceVm);
                        // Sources missing from the map are skipped, for example a template while
                        // building the VM table, or any item that is not a Proxmox VM of this
                        // kind.
                        if (vmInfo == null) {
                            continue;
                        }
                        // Update job name
                        vmInfo[INDEX_JOB_NAME] = addJobName(vmInfo[INDEX_JOB_NAME], job.getName());
                        // Update savePoint
                        vmInfo[4] = addSavepointName(vmInfo[4], jo.getTargetVid(), timestampFormat6);

                        // State is looked up for this source VM within this particular job, so a
                        // VM in two jobs is checked once per job.
                        JobExecutionStep.VERIFICATION_STATE verificationState = getVmVerificationState(sourceVm,job.getId());

                        // Called once per matching job object, adding to the response's shared
                        // verification tally.
                        accountVerificationState(verificationState, response.getVerificationStates());

                        vmInfo[5] = addVmVerificationState(vmInfo[5], verificationState, outputType, false);
                    }
                });

                // Protected header is the three base columns plus job, savepoint and verification,
                // giving six columns to match the six-cell rows.
                final ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(
                        ArrayUtils.addAll(getHeader(outputType, vmType),
                                new String[]{
                                        Lang.get("service.reporting.pc.job"),
                                        Lang.get("service.reporting.pc.savepoint"),
                                        Lang.get("service.reporting.pc.verification")
                                }),
                        new ArrayList<>(50)
                );

                // Unprotected rows are listed under the base three-column header only.
                final ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(getHeader(outputType, vmType), new ArrayList<>(50));

                for (String[] vmInfo : vmVidToInfo.values()) {
                    // A row is unprotected only if its job cell still holds "-" after all jobs;
                    // e.g. a VM referenced by no backup or replication object keeps "-" and lands
                    // here, while one written to by addJobName goes to the protected table.
                    final ProtectionInfoDto targetItem = "-".equals(vmInfo[INDEX_JOB_NAME]) ? unprotectedItemInfo : protectedItemInfo;
                    targetItem.getRows().add(vmInfo);
                }

                // Chooses the title suffix by the kind of VM; any filter other than VM gets the
                // template suffix.
                final String titleSuffix = VirtualMachine.VM_TYPE_FILTER.VM == vmType ?
                        Lang.get("proxmox.service.reporting.pc.suffix") :
                        Lang.get("proxmox.service.reporting.pc.template.suffix");

                // Assembles the result.
                response
                        .setEnabled(true)
                        .setTitleSuffix(titleSuffix)
                        .setProtectedItemsInfo(protectedItemInfo)
                        .setUnprotectedItemsInfo(unprotectedItemInfo)
                        .setWeight(1);
            }
            return response;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    public void collectFailedProtectedMachine(
            Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String vid,
            String jobName, String error, DateTime started, final boolean escapeHtml) {
        // The map must already hold a PROXMOX entry; this response is shared across calls and
        // accumulates rows.
        final CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(CommonConstants.HvType.PROXMOX);
        // The first call creates both tables: the main one for ordinary VMs and the sub table for
        // templates, each with a seven-column header.
        if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
            ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedMachineReportHeader(VirtualMachine.VM_TYPE_FILTER.VM), new ArrayList<>());
            collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
            collectProtectionCoverageInfoResponse
                    .setTitleSuffix(Lang.get("proxmox.service.reporting.failed.pc.suffix"))
                    .setSubTypeTitleSuffix(Lang.get("proxmox.service.reporting.pc.template.suffix"));

            ProtectionInfoDto protectionInfoDtoOption = new ProtectionInfoDto(getFailedMachineReportHeader(VirtualMachine.VM_TYPE_FILTER.VM_TEMPLATE), new ArrayList<>());
            collectProtectionCoverageInfoResponse.setProtectedSubItemsInfo(protectionInfoDtoOption);
        }

        // Non-VM vids add no row, though the tables above are still created.
        if (!InventoryTypeService.isVm(vid)) {
            return;
        }
        // The vid decodes to a pair whose second value is the numeric id used to load the VM.
        final Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        final VirtualMachine vm = gr.get(VirtualMachine.class, pair.getTwo());
        final ProxmoxHost host = vm.getHost();
        final ProxmoxCluster cluster = host.getCluster();

        final String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());
        String[] vmInfo;
        // Escaped rows keep the error as one unescaped cell, giving six cells; the other branch
        // splits it with extractError into two cells, giving seven to match the header.
        if (escapeHtml) {
            vmInfo = new String[]{com.company.product.services.i18n.RenderingUtils.escapeHtml(vm.getName()),
                    cluster == null ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(cluster.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(host.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName),
                    startedDate,
                    error
            };
        } else {
            final Pair<String, String> errorMessage = extractError(error);

            vmInfo = new String[]{vm.getName(),
                    cluster == null ? null : cluster.getName(),
                    host.getName(),
                    jobName,
                    startedDate,
                    errorMessage.getOne(),
                    errorMessage.getTwo()
            };
        }

        // Templates go to the sub table and other VMs to the main table, mirroring the two tables
        // created above.
        if (vm.isVmTemplate()) {
            collectProtectionCoverageInfoResponse.getProtectedSubItemsInfo().getRows().add(vmInfo);
        } else {
            collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(vmInfo);
        }
    }

    /**
     * Supplies icon names for the storage icon lookup; Proxmox items always get null.
     */
    @Override
    public String getIconNameFor(String vid) {
        // No icons for Proxmox items
        return null;
    }

    /**
     * Seven columns: VM or template name first, then cluster, host, job name, date, error and a
     * trailing column for the second part of the error.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private String[] getFailedMachineReportHeader(VirtualMachine.VM_TYPE_FILTER vmType) {
        return new String[]{
                VirtualMachine.VM_TYPE_FILTER.VM == vmType ? Lang.get("proxmox.service.reporting.pc.vm") : Lang.get("proxmox.service.reporting.pc.vm.template"),
                Lang.get("proxmox.service.reporting.pc.cluster"),
                Lang.get("proxmox.service.reporting.pc.host"),
                Lang.get("service.reporting.job.name"),
                Lang.get("service.reporting.job.date"),
                Lang.get("service.reporting.job.error"),
                Lang.get("service.reporting.job.empty")
        };
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private String[] getHeader(ReportingConstants.OUTPUT_TYPE outputType, VirtualMachine.VM_TYPE_FILTER vmType) {
        String[] header;
        // CSV output uses its own localization keys for the cluster and host columns; the VM
        // column label is the same in both formats and depends only on the VM type.
        if (outputType == ReportingConstants.OUTPUT_TYPE.CSV) {
            header = new String[]{
                    Lang.get("proxmox.service.reporting.csv.pc.cluster"),
                    Lang.get("proxmox.service.reporting.csv.pc.host"),
                    VirtualMachine.VM_TYPE_FILTER.VM == vmType ?
                            Lang.get("proxmox.service.reporting.pc.vm") :
                            Lang.get("proxmox.service.reporting.pc.vm.template")
            };
        } else {
            header = new String[]{
                    Lang.get("proxmox.service.reporting.pc.cluster"),
                    Lang.get("proxmox.service.reporting.pc.host"),
                    VirtualMachine.VM_TYPE_FILTER.VM == vmType ?
                            Lang.get("proxmox.service.reporting.pc.vm") :
                            Lang.get("proxmox.service.reporting.pc.vm.template")
            };
        }
        return header;
    }
}
