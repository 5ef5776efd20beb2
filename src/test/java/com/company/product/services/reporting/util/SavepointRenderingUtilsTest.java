/*
 * Checks which message SavepointRenderingUtils picks when it turns savepoint states into report
 * text. Each expected value is looked up through Lang.get with the key the renderer should choose,
 * so the assertions hold in any language and test only the choice of key. The protection policy
 * and status key prefixes are shared by the first two tests.
 */
package com.company.product.services.reporting.util;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.Savepoint.CHECK_STATE;
import com.company.product.services.savepoint.core.model.Savepoint.PROTECTED_POLICY;
import com.company.product.services.savepoint.core.model.Savepoint.REMOVAL_STATE;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SavepointRenderingUtilsTest {

    /**
     * Key prefixes whose last segment selects the message, e.g. POLICY + "keep.forever".
     */
    private static final String POLICY = "service.reporting.recovery.point.protected.policy.";
    private static final String STATUS = "service.reporting.recovery.point.status.";

    @Test
    void aPointIsProtectedUntilItsDateOrByItsPolicyAndARemovedOneOnlyAwaitsRemoval() {
        // A REMOVED point reads pending removal even with KEEP_FOREVER and a future date, so the
        // removal state outranks both policy and date.
        assertEquals(Lang.get(POLICY + "pending.removal"),
                SavepointRenderingUtils.renderProtectUntil(REMOVAL_STATE.REMOVED, PROTECTED_POLICY.KEEP_FOREVER, DateTime.now().plusDays(3)));
        assertEquals(Lang.get(POLICY + "keep.forever"), SavepointRenderingUtils.renderProtectUntil(REMOVAL_STATE.NEUTRAL, PROTECTED_POLICY.KEEP_FOREVER, null));
        // A null policy falls back to the job-retention text. PROTECT_UNTIL with no date reads
        // n/a, and with a date one day in the past it reads expired.
        assertEquals(Lang.get(POLICY + "use.job.retention"), SavepointRenderingUtils.renderProtectUntil(REMOVAL_STATE.NEUTRAL, null, null));
        assertEquals(Lang.get(POLICY + "na"), SavepointRenderingUtils.renderProtectUntil(REMOVAL_STATE.NEUTRAL, PROTECTED_POLICY.PROTECT_UNTIL, null));
        assertEquals(Lang.get(POLICY + "expired"),
                SavepointRenderingUtils.renderProtectUntil(REMOVAL_STATE.NEUTRAL, PROTECTED_POLICY.PROTECT_UNTIL, DateTime.now().minusDays(1)));
    }

    @Test
    void anInaccessiblePointReadsInaccessibleWhateverItsCheck() {
        // The boolean is accessibility. False overrides even a VERIFIED check. With true the check
        // state picks the text, and ORPHANED still reads inaccessible.
        assertEquals(Lang.get(STATUS + "inaccessible"), SavepointRenderingUtils.renderStatus(CHECK_STATE.VERIFIED, false));
        assertEquals(Lang.get(STATUS + "full.verification"), SavepointRenderingUtils.renderStatus(CHECK_STATE.VERIFIED, true));
        assertEquals(Lang.get(STATUS + "corrupted"), SavepointRenderingUtils.renderStatus(CHECK_STATE.CORRUPTED, true));
        assertEquals(Lang.get(STATUS + "inaccessible"), SavepointRenderingUtils.renderStatus(CHECK_STATE.ORPHANED, true));
        assertEquals(Lang.get(STATUS + "unverified"), SavepointRenderingUtils.renderStatus(CHECK_STATE.NEUTRAL, true));
        assertEquals(Lang.get("common.backup.type.full"), SavepointRenderingUtils.renderType(Savepoint.TYPE.FULL));
        // Any type other than FULL, UNKNOWN included, is rendered as incremental.
        assertEquals(Lang.get("common.backup.type.incremental"), SavepointRenderingUtils.renderType(Savepoint.TYPE.UNKNOWN));
    }

    @Test
    void sizesOfForeverIncrementalRepositoriesAreNotShown() {
        // The storage type is passed as its enum ordinal, or as null when unknown.
        int foreverIncremental = BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal();
        int withFulls = BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.ordinal();
        // Forever-incremental storage hides sizes as n/a. Other storage types and a null type
        // format "1024" exactly as RenderingUtils.prettyBytes(1024L) does. A null size reads n/a
        // whatever the storage type.
        assertEquals(Lang.get("common.na"), SavepointRenderingUtils.prettyBytesReport("1024", foreverIncremental));
        assertEquals(RenderingUtils.prettyBytes(1024L), SavepointRenderingUtils.prettyBytesReport("1024", withFulls));
        assertEquals(RenderingUtils.prettyBytes(1024L), SavepointRenderingUtils.prettyBytesReport("1024", null));
        assertEquals(Lang.get("common.na"), SavepointRenderingUtils.prettyBytesReport(null, withFulls));
    }

    @Test
    void backupCopiesShareOneJobTypeNameAndOtherTypesOutsideTheReportHaveNone() {
        // BACKUP_COPY gets the backup copy name whatever the hypervisor type, while REPLICATION
        // gets an empty string.
        assertEquals(Lang.get("service.reporting.type.backup.copy"), SavepointRenderingUtils.renderJobTypeName(Job.TYPE.BACKUP_COPY, HvType.AWS));
        assertEquals("", SavepointRenderingUtils.renderJobTypeName(Job.TYPE.REPLICATION, HvType.VMWARE));
    }
}
