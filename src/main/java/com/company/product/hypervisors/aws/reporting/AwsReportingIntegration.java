/*
 * Builds the AWS parts of reports: a storage card for a storage entry, a protection-coverage table
 * that splits discovered EC2 instances into those covered by backup or replication jobs and those
 * that are not, and rows for instances whose protection failed. collectProtectionCoverageInfo
 * works in three passes. It first walks all EC2 instances into a vid-keyed row map, then walks
 * jobs to fill each row's job and savepoint cells, and finally sorts rows into two tables by
 * whether the job cell was filled. Instances are loaded through the injected GenericResolver, and
 * storage icons are named by getIconNameFor.
 */
package com.company.product.hypervisors.aws.reporting;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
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

@Component
public class AwsReportingIntegration extends AbstractReportingIntegration {

    @Autowired
    private GenericResolver genericResolver;
    /**
     * Position of the job cell in each coverage row, which holds account, region, instance name,
     * job and savepoint, so the savepoint cell sits at index 4.
     */
    private static final int INDEX_JOB_NAME = 3;

    /**
     * Used bytes are rendered human-readable, and the property map keeps type, used space and
     * region in that insertion order. The icon name and its sprite position come from the shared
     * icon lookup, which calls back into getIconNameFor with the storage vid.
     */
    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
        String usedSpace = RenderingUtils.prettyBytes(storageInfo.getUsed());
        Map<Object, Object> properties = CollectionUtils.lmap("aws.service.reporting.storage.type", storageInfo.getType(),
                "aws.service.reporting.storage.used.space", usedSpace,
                "aws.service.reporting.storage.region", storageInfo.getName());
        ImmutablePair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24, storageInfo.getVid(), ApiConstants.STATE.OK, this::getIconNameFor, storageInfo.getLocation());
        return new ReportStorageInfoDto()
                .setUuid(storageInfo.getVid())
                .setName(storageInfo.getName())
                .setProperties(properties)
                .setIcon(iconInfo.getOne())
                .setIconPos(iconInfo.getTwo())
                .setStorageType(Lang.get("aws.service.reporting.storage"));
    }

    /**
     * Returns an empty list when no AWS discovery item exists, because the disabled response is
     * created but only added in the other branch; otherwise it returns one enabled response with
     * weight 2. Any Throwable raised while walking instances or jobs is wrapped in
     * ReportingServiceException.
     */
    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        try {
            List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
            CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();
            if (this.genericResolver.getInstanceCount(AwsDiscoveryItem.class).intValue() == 0) {
                response.setEnabled(false);
            } else {
                // vid -> [account, region, instanceName, job, savepoint]
                final Map<String, String[]> vmVidToInfo = new LinkedHashMap<>(100);
                this.genericResolver.iterateAllSortedByName(Ec2Instance.class, obj -> {
                    Ec2Instance item = obj;
                    Region region = item.getRegion();
                    AwsDiscoveryItem di = region.getDiscoveryItem();
                    // Job and savepoint cells start as the placeholder "-"; a row still holding
                    // "-" in the job cell after the job pass counts as unprotected.
                    String[] vmInfo = new String[]{
                            di.getName(),
                            region.getDisplayName(),
                            item.getName(),
                            "-", "-"
                    };
                    vmVidToInfo.put(InventoryTypeService.toVid(item), vmInfo);
                });
                String timestampFormat6 = LocaleUtils.getTimestampFormat6();
                this.genericResolver.iterateAllSortedByName(Job.class, obj -> {
                    Job job = obj;
                    // Only backup and replication jobs add coverage; objects of any other job type
                    // leave their rows untouched.
                    if (job.getType() != Job.TYPE.BACKUP && job.getType() != Job.TYPE.REPLICATION) {
                        return;
                    }
                    final List<JobObject> jobObjects = job.getObjects();
                    for (JobObject jo : jobObjects) {
                        String sourceVm = jo.getSourceVid();
                        String[] vmInfo = vmVidToInfo.get(sourceVm);
                        if (vmInfo == null) { // vid (sourceVm) not from aws
                            continue;
                        }
                        // Several jobs can name the same instance, so addJobName and
                        // addSavepointName receive the cell's current value and build on it. The
                        // savepoint cell also gets the target vid and the timestamp format fetched
                        // once before the loop.
                        vmInfo[INDEX_JOB_NAME] = addJobName(vmInfo[INDEX_JOB_NAME], job.getName());
                        vmInfo[4] = addSavepointName(vmInfo[4], jo.getTargetVid(), timestampFormat6);
                    }
                });

                // The protected table extends the account, region, instance header with job and
                // savepoint columns, matching the five cells of each row.
                ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(
                        ArrayUtils.addAll(getHeader(), new String[]{Lang.get("service.reporting.pc.job"), Lang.get("service.reporting.pc.savepoint")}),
                        new ArrayList<>(50));
                ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(getHeader(), new ArrayList<>(50));
                for (String[] vmInfo : vmVidToInfo.values()) {
                    // Example: an instance named by no backup or replication job keeps "-" at
                    // index 3 and lands in the unprotected table, while one named by any such job
                    // lands in the protected table.
                    ProtectionInfoDto targetItem = "-".equals(vmInfo[INDEX_JOB_NAME]) ? unprotectedItemInfo : protectedItemInfo;
                    targetItem.getRows().add(vmInfo);
                }

                response.setEnabled(true)
                        .setTitleSuffix(Lang.get("aws.service.reporting.pc.suffix"))
                        .setProtectedItemsInfo(protectedItemInfo)
                        .setUnprotectedItemsInfo(unprotectedItemInfo)
                        .setWeight(2);
                responses.add(response);
            }
            return responses;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * The first call finds no protected-items table on the AWS response, so it creates one with
     * the seven-column failed-machine header and sets the failed-coverage title suffix. Later
     * calls append to that same table.
     */
    @Override
    public void collectFailedProtectedMachine(Map<CommonConstants.HvType /* key */, CollectProtectionCoverageInfoResponse> map, String vid, String jobName, String error, DateTime started, boolean escapeHtml) {
        CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(CommonConstants.HvType.AWS);
        if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
            ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedMachineReportHeader(), new ArrayList<>());
            collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
            collectProtectionCoverageInfoResponse.setTitleSuffix(Lang.get("aws.service.reporting.failed.pc.suffix"));
        }
        // The vid is split into its type and numeric id, and the id part selects the EC2 instance
        // to load.
        Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        Ec2Instance instance = this.genericResolver.get(Ec2Instance.class, pair.getTwo());
        String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());
        Region region = instance.getRegion();
        AwsDiscoveryItem di = region.getDiscoveryItem();
        String[] vmInfo;
        // With escaping, the names and job name are HTML-escaped and the error stays in one cell,
        // giving six cells. Without escaping, extractError splits the error into two cells, giving
        // seven to match the header.
        if (escapeHtml) {
            vmInfo = new String[]{
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(instance.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(di.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(region.getDisplayName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName), startedDate, error};
        } else {
            Pair<String, String> errorMessage = extractError(error);
            vmInfo = new String[]{instance.getName(), di.getName(), region.getDisplayName(), jobName, startedDate, errorMessage.getOne(), errorMessage.getTwo()};
        }
        collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(vmInfo);
    }

    /**
     * Only region vids get an icon name, "region"; any other vid yields null.
     */
    @Override
    public String getIconNameFor(String vid) {
        String icon = null;
        if (InventoryUtils.is(AwsConstants.TYPE.AWS_REGION, vid)) {
            icon = "region";
        }
        return icon;
    }

    /**
     * Puts the instance column first, unlike the coverage header, and ends with the two error
     * cells that the unescaped row fills.
     */
    private String[] getFailedMachineReportHeader() {
        return new String[]{Lang.get("aws.service.reporting.pc.instance"),
                Lang.get("aws.service.reporting.pc.account"),
                Lang.get("aws.service.reporting.pc.region"),
                Lang.get("service.reporting.job.name"),
                Lang.get("service.reporting.job.date"),
                Lang.get("service.reporting.job.error"),
                Lang.get("service.reporting.job.empty")};
    }

    private String[] getHeader() {
        return new String[]{Lang.get("aws.service.reporting.pc.account"),
                Lang.get("aws.service.reporting.pc.region"),
                Lang.get("aws.service.reporting.pc.instance")};
    }
}
