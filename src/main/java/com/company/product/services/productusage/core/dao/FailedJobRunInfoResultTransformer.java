/*
 * Folds the flat rows of a failed-job-run query into one FailedJobRunInfo per job run, each
 * holding a list of error entries. Hibernate calls transformTuple once per row: the first row seen
 * for a jobRunId builds the run's summary, and every row, that first one included, appends one
 * JobRunErrorInfo with its code, rendered reason and a derived object type. transformList then
 * ignores the list it is handed and returns the accumulated runs in the order their first rows
 * arrived, so all state between the two calls lives in the instance's map.
 */
package com.company.product.services.productusage.core.dao;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.JobRunErrorInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;

public class FailedJobRunInfoResultTransformer implements ResultTransformer {

    private static final String VM = "VM";
    private static final String VM_TEMPLATE = "VM Template";
    private static final String PHYSICAL_MACHINE = "Physical machine";
    private static final String OFFICE_365 = "Microsoft 365 item";
    private static final String FILE_SHARE = "File share";
    private static final String HYPER_V = "HYPER_V";
    private static final String INSTANCE = "Instance";
    /**
     * Keyed by jobRunId, and LinkedHashMap keeps first-seen order. The map is never cleared, so
     * every query run through one instance adds to the same result.
     */
    private Map<Long, FailedJobRunInfo> jobRunIdToFailedJobRunInfo = new LinkedHashMap<>();

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        // Columns are found by alias rather than position, which lets optional columns such as
        // backupDataSizeTotal, sourceHvType and isVmTemplate be absent from a query.
        Map<String, Integer> aliasToIndex = CommonUtils.getColumnAliasToIndex(aliases);

        Long jobRunId = (Long) tuple[aliasToIndex.get("jobRunId")];
        // The lambda runs only for the first row of a run, so job type, hv type, object count,
        // size and duration come from that row and are ignored on later rows. String.valueOf turns
        // a null jobType or hvType into the text null rather than a null reference.
        FailedJobRunInfo failedJobRunInfo = jobRunIdToFailedJobRunInfo.computeIfAbsent(jobRunId, (id) -> {
            // Bytes to GiB: the Long is cast to double before dividing by 1024*1024*1024
            // (1073741824, still within int range), so 1610612736 bytes gives 1.5, which is then
            // passed to roundDecimal with 1 place. A query without this alias yields 0.0.
            double totalSize = aliasToIndex.get("backupDataSizeTotal") != null
                    ? CommonUtils.roundDecimal((double) (Long) tuple[aliasToIndex.get("backupDataSizeTotal")] / (1024 * 1024 * 1024), 1)
                    : 0.0;
            return new FailedJobRunInfo()
                    .setJobType(String.valueOf(tuple[aliasToIndex.get("jobType")]))
                    .setHvType(String.valueOf(tuple[aliasToIndex.get("hvType")]))
                    .setNoOfJobObjects(((Integer) tuple[aliasToIndex.get("noOfJobObjects")]))
                    .setBackupDataSizeTotal(totalSize)
                    .setJobRunDurationInMilliseconds((Long) tuple[aliasToIndex.get("jobRunDuration")]);
        });

        String objectType;
        if (aliasToIndex.get("sourceHvType") != null) {
            CommonConstants.HvType sourceHvType = (CommonConstants.HvType) tuple[aliasToIndex.get("sourceHvType")];
            // The template flag is read only for runs whose hv type text is TAPE and only when the
            // column exists; otherwise it stays null and a VMWARE source is labelled VM.
            Boolean isVmTemplate = failedJobRunInfo.getHvType().equals("TAPE") && aliasToIndex.get("isVmTemplate") != null
                    ? (Boolean) tuple[aliasToIndex.get("isVmTemplate")]
                    : null;
            objectType = getBySourceHvType(sourceHvType, isVmTemplate);
        } else {
            String relatedVid1 = (String) tuple[aliasToIndex.get("relatedVid1")];
            objectType = formatObjectType(failedJobRunInfo, relatedVid1);
        }

        String formattedReason = EventRenderingUtils.renderEventText((String) tuple[aliasToIndex.get("reason")], null, false);
        failedJobRunInfo.getJobRunErrors().add(
                new JobRunErrorInfo()
                        .setCode((String) tuple[aliasToIndex.get("code")])
                        .setReason(formattedReason)
                        .setObjectType(objectType)
        );

        // Every row of a run returns the same FailedJobRunInfo, so the list Hibernate collects
        // repeats it; transformList replaces that list with one entry per run.
        return failedJobRunInfo;
    }

    @Override
    public List transformList(List collection) {
        return new ArrayList<>(jobRunIdToFailedJobRunInfo.values());
    }

    /**
     * HvType.valueOf throws IllegalArgumentException for text that is not a constant name,
     * including the text null. Only three types get their own label here; every other one, VMWARE
     * included, becomes VM.
     */
    private String getByHvType(String hvType) {
        switch (CommonConstants.HvType.valueOf(hvType)) {
            case PHYSICAL:
                return PHYSICAL_MACHINE;
            case HYPERV:
                return HYPER_V;
            case AWS:
                return INSTANCE;
            default:
                return VM;
        }
    }

    /**
     * Used when the source hv type column is present; beyond getByHvType it labels VMWARE
     * templates, OFFICE365 and NAS, and unlisted constants fall back to VM.
     */
    private String getBySourceHvType(CommonConstants.HvType hvType, Boolean isVmTemplate) {
        switch (hvType) {
            case PHYSICAL:
                return PHYSICAL_MACHINE;
            case HYPERV:
                return HYPER_V;
            case AWS:
                return INSTANCE;
            case VMWARE:
                return isVmTemplate != null && isVmTemplate ? VM_TEMPLATE : VM;
            case OFFICE365:
                return OFFICE_365;
            case NAS:
                return FILE_SHARE;
            default:
                return VM;
        }
    }

    private String formatObjectType(FailedJobRunInfo failedInfo, String relatedVid1) {
        String objectType;
        String jobType = failedInfo.getJobType();
        // Recovery and flash boot runs are labelled from the run's hv type; other job types
        // resolve relatedVid1 through InventoryTypeService, and a null relatedVid1 gives an empty
        // string.
        if (Job.TYPE.RECOVERY_VMS.name().equals(jobType) || Job.TYPE.FLASH_BOOT.name().equals(jobType)) {
            objectType = getByHvType(failedInfo.getHvType());
        } else {
            objectType = relatedVid1 != null ? InventoryTypeService.fromVid(relatedVid1).getOne() : "";
        }
        return objectType;
    }

}
