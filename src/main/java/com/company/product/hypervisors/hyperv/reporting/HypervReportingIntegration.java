/*
 * Supplies the Hyper-V parts of reports: a storage row with free-space text and an icon, a
 * protection-coverage table of discovered VMs, and rows for VMs whose protection failed. Coverage
 * is built in two passes over a shared map from VM vid to a six-cell row. The first pass over VMs
 * sorted by name fills cluster, host and VM name and puts "-" in the job, savepoint and
 * verification cells. The second pass over backup and replication jobs fills those cells for each
 * VM that a job covers. The rows are then split into protected and unprotected tables according to
 * whether the job cell is still "-". Failed-machine rows build up across calls in the Hyper-V
 * entry of the caller's map.
 */
package com.company.product.hypervisors.hyperv.reporting;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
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
 * Spring bean; gr is the injected resolver that this class uses to count, iterate and load
 * discovered Hyper-V inventory and jobs.
 */
@Component
public class HypervReportingIntegration extends AbstractReportingIntegration {

    @Autowired
    private GenericResolver gr;

    /**
     * Position of the job cell in a coverage row (cluster, host, VM, job, savepoint,
     * verification). While this cell still holds the "-" placeholder, the VM is sorted into the
     * unprotected table.
     */
    private static final int INDEX_JOB_NAME = 3;

    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
        // The localized free-space text takes three arguments: the free bytes pretty-printed, free
        // as a percentage of size, and the total size pretty-printed.
        String freeSpace = Lang.get("service.reporting.storage.free.info",
                RenderingUtils.prettyBytes(storageInfo.getFree()),
                RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()),
                RenderingUtils.prettyBytes(storageInfo.getSize()));
        Map<Object, Object> properties = CollectionUtils.lmap("service.reporting.storage.free", freeSpace);
        // The shared helper chooses a 24-pixel icon name and position from the storage vid, state
        // and location, and calls getIconNameFor as its lookup callback.
        Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(
                com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24,
                storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor, storageInfo.getLocation());
        return new ReportStorageInfoDto()
                .setUuid(storageInfo.getVid())
                .setName(storageInfo.getName())
                .setProperties(properties)
                .setIcon(iconInfo.getOne())
                .setIconPos(iconInfo.getTwo())
                .setStorageType(Lang.get("hyperv.service.reporting.storage"));
    }

    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        try {
            List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
            CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();
            // When nothing has been discovered, the response is only marked disabled and is never
            // added, so the caller gets an empty list.
            if (gr.getInstanceCount(HypervDiscoveryItem.class) == 0) {
                response.setEnabled(false);
            } else {
                // Insertion order is kept, and VMs arrive sorted by name, so rows in both output
                // tables stay in VM-name order.
                Map<String, String[]> vmVidToInfo = new LinkedHashMap<>(100);
                gr.iterateAllSortedByName(VirtualMachine.class, object -> {
                    VirtualMachine item = object;
                    HypervHost host = item.getHost();
                    // A host may belong to no cluster; the cluster cell is then null rather than
                    // "-".
                    HypervCluster cluster = host.getCluster();
                    // set initial row
                    String[] vmInfo = new String[]{
                            cluster == null ? null : cluster.getName(),
                            host.getName(),
                            item.getName(),
                            "-",
                            "-",
                            "-"
                    };
                    // Rows are keyed by the VM's inventory vid so that the job pass below can
                    // match them through each job object's source vid. This pass must finish
                    // before the job pass starts.
                    vmVidToInfo.put(InventoryTypeService.toVid(item), vmInfo);
                });

                final String timestampFormat6 = LocaleUtils.getTimestampFormat6();
                // and now determine job's vms
                gr.iterateAllSortedByName(Job.class, object -> {
                    Job job = object;
                    // Only backup and replication jobs count toward coverage; every other job type
                    // leaves the rows untouched.
                    if (job.getType() != Job.TYPE.BACKUP && job.getType() != Job.TYPE.REPLICATION) {
                        return;
                    }
                    final List<JobObject> jobObjects = job.getObjects();
                    for (JobObject jo : jobObjects) {
                        String sourceVm = jo.getSourceVid();
                        String[] vmInfo = vmVidToInfo.get(sourceVm);
                        // A job object whose source vid has no row from the VM pass is skipped.
                        if (vmInfo == null) {
                            continue;
                        }
                        // The current cell value, starting as "-", is passed back in together with
                        // the job name, so a VM that several jobs cover gets one cell built from
                        // all of them.
                        vmInfo[INDEX_JOB_NAME] = addJobName(vmInfo[INDEX_JOB_NAME], job.getName());
                        // The savepoint cell is built from its previous value and the job object's
                        // target vid, using the locale's timestamp format read once before the
                        // loop.
                        vmInfo[4  /* savepoint column index */] = addSavepointName(vmInfo[4], jo.getTargetVid(), timestampFormat6);
                        // The verification state is looked up per VM and job, recorded in the
                        // response's verification-state collection, and then rendered into the
                        // verification cell for the requested output type.
                        JobExecutionStep.VERIFICATION_STATE verificationState = getVmVerificationState(sourceVm, job.getId());
                        accountVerificationState(verificationState, response.getVerificationStates());
                        vmInfo[5] = addVmVerificationState(vmInfo[5], verificationState, outputType, false);
                    }
                });

                // The protected table's header is the three base columns plus job, savepoint and
                // verification, which matches the six cells of each row.
                ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(
                        ArrayUtils.addAll(getHeader(outputType),
                        Lang.get("service.reporting.pc.job"),
                        Lang.get("service.reporting.pc.savepoint"),
                        Lang.get("service.reporting.pc.verification")
                ), new ArrayList<>(50));
                // The unprotected table gets only the three base header columns.
                ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(getHeader(outputType), new ArrayList<>(50));
                // reporting data are all ready for output
                for (String[] vmInfo : vmVidToInfo.values()) {
                    // A VM that no backup or replication job references still has "-" at index 3
                    // and goes to the unprotected table; any other VM goes to the protected one.
                    ProtectionInfoDto targetItem = "-".equals(vmInfo[INDEX_JOB_NAME]) ? unprotectedItemInfo : protectedItemInfo;
                    targetItem.getRows().add(vmInfo);
                }

                // Only this branch marks the response enabled and adds it to the list, together
                // with the localized title suffix and both tables.
                response
                        .setEnabled(true)
                        .setTitleSuffix(Lang.get("hyperv.service.reporting.pc.suffix"))
                        .setProtectedItemsInfo(protectedItemInfo)
                        .setUnprotectedItemsInfo(unprotectedItemInfo)
                        .setWeight(1);
                responses.add(response);
            }
            return responses;
        } catch (Throwable t) {
            // Any failure, including errors and runtime exceptions from the resolver or helpers,
            // reaches the caller as a ReportingServiceException.
            throw new ReportingServiceException(t);
        }
    }

    @Override
    public void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String vid, String jobName, String error, DateTime started, boolean escapeHtml) {
        // The first call creates the protected-items table with the failed-machine header and sets
        // the title suffix. Later calls find that table and append to it, so rows build up across
        // calls.
        CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(CommonConstants.HvType.HYPERV);
        if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
            ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedMachineReportHeader(), new ArrayList<>());
            collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
            collectProtectionCoverageInfoResponse.setTitleSuffix(Lang.get("hyperv.service.reporting.failed.pc.suffix"));
        }
        // For a vid that is not a VM, only the table setup above happens and no row is added.
        if (!InventoryTypeService.isVm(vid)) {
            return;
        }
        // The second element of the decoded vid is the numeric id used to load the VirtualMachine.
        Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        VirtualMachine vm = gr.get(VirtualMachine.class, pair.getTwo());
        HypervHost host = vm.getHost();
        HypervCluster cluster = host.getCluster();
        String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());
        String[] vmInfo;
        // HTML output escapes the VM, cluster, host and job names and keeps the error as one cell,
        // giving six cells. Other output splits the error with extractError into two cells, giving
        // seven cells that match the seven-column failed-machine header.
        if (escapeHtml) {
            vmInfo = new String[]{
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(vm.getName()),
                    cluster == null ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(cluster.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(host.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName),
                    startedDate,
                    error
            };
        } else {
            Pair<String, String> errorMessage = extractError(error);
            vmInfo = new String[]{
                    vm.getName(),
                    cluster == null ? null : cluster.getName(),
                    host.getName(),
                    jobName,
                    startedDate,
                    errorMessage.getOne(),
                    errorMessage.getTwo()
            };
        }
        collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(vmInfo);
    }

    @Override
    public String getIconNameFor(String vid) {
        return null;
    }

    /**
     * Seven columns. The last, untitled-looking column receives the second part of the split error
     * in non-HTML rows.
     */
    private String[] getFailedMachineReportHeader() {
        return new String[]{
                Lang.get("hyperv.service.reporting.pc.vm"),
                Lang.get("hyperv.service.reporting.pc.cluster"),
                Lang.get("hyperv.service.reporting.pc.host"),
                Lang.get("service.reporting.job.name"),
                Lang.get("service.reporting.job.date"),
                Lang.get("service.reporting.job.error"),
                Lang.get("service.reporting.job.empty")
        };
    }

    /**
     * CSV output reads the cluster and host titles from separate message keys. The VM column uses
     * the same key in both branches.
     */
    private String[] getHeader(ReportingConstants.OUTPUT_TYPE outputType) {
        String[] header;
        if (outputType == ReportingConstants.OUTPUT_TYPE.CSV) {
            header = new String[]{
                    Lang.get("hyperv.service.reporting.csv.pc.cluster"),
                    Lang.get("hyperv.service.reporting.csv.pc.host"),
                    Lang.get("hyperv.service.reporting.pc.vm")
            };
        } else {
            header = new String[]{
                    Lang.get("hyperv.service.reporting.pc.cluster"),
                    Lang.get("hyperv.service.reporting.pc.host"),
                    Lang.get("hyperv.service.reporting.pc.vm")
            };
        }
        return header;
    }
}
