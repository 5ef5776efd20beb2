/*
 * Feeds rows to FailedJobRunInfoResultTransformer the way a query result would, as value arrays
 * with their column aliases, and checks what transformList returns. Rows with the same jobRunId
 * fold into one FailedJobRunInfo that carries one error per row, in row order. transformList is
 * called with null, so its entries come only from the rows already passed to transformTuple.
 */
package com.company.product.services.productusage.core.dao;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.JobRunErrorInfo;
import com.company.product.constants.CommonConstants.HvType;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FailedJobRunInfoResultTransformerTest {

    /**
     * The aliases name the values by position, so each tuple must follow this order. The source
     * set drops the backup size and related vid and adds sourceHvType and isVmTemplate.
     */
    private static final String[] JOB_ALIASES = {"jobRunId", "jobType", "hvType", "noOfJobObjects", "backupDataSizeTotal", "jobRunDuration", "relatedVid1", "code", "reason"};
    private static final String[] SOURCE_ALIASES = {"jobRunId", "jobType", "hvType", "noOfJobObjects", "jobRunDuration", "sourceHvType", "isVmTemplate", "code", "reason"};

    private static List<String> objectTypes(FailedJobRunInfo info) {
        return info.getJobRunErrors().stream().map(JobRunErrorInfo::getObjectType).collect(Collectors.toList());
    }

    @Test
    void theRowsOfOneRunFoldIntoOneEntryWithAnErrorEach() {
        FailedJobRunInfoResultTransformer transformer = new FailedJobRunInfoResultTransformer();
        // Both rows of run 1 carry the same job fields and differ only in related vid, code and
        // reason.
        transformer.transformTuple(new Object[]{1L, "BACKUP", "VMWARE", 2, 1610612736L, 60000L, "VHOST-4", "E1", "disk gone"}, JOB_ALIASES);
        transformer.transformTuple(new Object[]{1L, "BACKUP", "VMWARE", 2, 1610612736L, 60000L, null, "E2", "host gone"}, JOB_ALIASES);
        transformer.transformTuple(new Object[]{2L, "RECOVERY_VMS", "PHYSICAL", 1, 0L, 5L, "VHOST-4", "E3", "no agent"}, JOB_ALIASES);

        List<FailedJobRunInfo> runs = transformer.transformList(null);
        // Two runs come out, in the order their first rows came in.
        assertEquals(2, runs.size());
        FailedJobRunInfo first = runs.get(0);
        // The key joins the job type and the hypervisor type: BACKUP and VMWARE give BACKUPVMWARE.
        assertEquals("BACKUPVMWARE", first.generateKey());
        // 1610612736 bytes divided by 1073741824 (2 to the 30th) gives 1.5, so the size is given
        // in units of 2 to the 30th bytes.
        assertEquals(1.5, first.getBackupDataSizeTotal());
        assertEquals(Long.valueOf(60000L), first.getJobRunDurationInMilliseconds());
        assertEquals(List.of("E1", "E2"), first.getJobRunErrors().stream().map(JobRunErrorInfo::getCode).collect(Collectors.toList()));
        assertEquals("disk gone", first.getJobRunErrors().get(0).getReason());
        // The object type is the related vid's prefix before the dash, VHOST for VHOST-4, and it
        // is empty when the vid is null.
        assertEquals(List.of("VHOST", ""), objectTypes(first));
        // A PHYSICAL run names its object Physical machine even though its vid starts with VHOST.
        assertEquals(List.of("Physical machine"), objectTypes(runs.get(1)));
    }

    @Test
    void theSourceHypervisorNamesTheObjectAndOnlyTapeRunsTellTemplates() {
        FailedJobRunInfoResultTransformer transformer = new FailedJobRunInfoResultTransformer();
        // The TAPE run with isVmTemplate true reports a VM Template, while the VMWARE BACKUP run
        // with the same flag reports a plain VM.
        transformer.transformTuple(new Object[]{1L, "BACKUP_COPY", "TAPE", 1, 9L, HvType.VMWARE, true, "E1", "r"}, SOURCE_ALIASES);
        transformer.transformTuple(new Object[]{2L, "BACKUP", "VMWARE", 1, 9L, HvType.VMWARE, true, "E1", "r"}, SOURCE_ALIASES);
        transformer.transformTuple(new Object[]{3L, "BACKUP", "OFFICE365", 1, 9L, HvType.OFFICE365, null, "E1", "r"}, SOURCE_ALIASES);
        // The two rows of run 3 have different source types, so they give two errors, each typed
        // by its own source: Microsoft 365 item and File share.
        transformer.transformTuple(new Object[]{3L, "BACKUP", "OFFICE365", 1, 9L, HvType.NAS, null, "E2", "r"}, SOURCE_ALIASES);

        List<FailedJobRunInfo> runs = transformer.transformList(null);
        assertEquals(List.of("VM Template"), objectTypes(runs.get(0)));
        assertEquals(List.of("VM"), objectTypes(runs.get(1)));
        assertEquals(List.of("Microsoft 365 item", "File share"), objectTypes(runs.get(2)));
        // Without a backupDataSizeTotal alias the size stays at 0.0.
        assertEquals(0.0, runs.get(0).getBackupDataSizeTotal());
    }
}
