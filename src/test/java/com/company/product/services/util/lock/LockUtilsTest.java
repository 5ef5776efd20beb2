/*
 * Checks LockUtils, which turns lock results into display texts and exceptions. refused() builds a
 * LockResult with no uuid and one BlockingLockInfo naming an owner and a reason. granted() builds
 * one with a uuid, an owner and no blocking info. The tests check how getBlockingActivity picks
 * its text and which message assertLocked throws for single results and for containers. They also
 * check isLockedByJobRun and isLocked.
 */
package com.company.product.services.util.lock;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LockUtilsTest {

    /**
     * The type argument varies so that assertLocked can choose between its type-based and
     * owner-based messages.
     */
    private static LockResult refused(ResourceConstants.TYPE type, LockOwner owner, LOCK_REASON reason) {
        return new LockResult(null, "JOB-1", type, 1L, null, true, null, LOCK_REASON.EDIT, false, null,
                Collections.singletonList(new BlockingLockInfo(owner, reason)));
    }

    private static LockResult granted() {
        return new LockResult("uuid-1", "JOB-1", ResourceConstants.TYPE.JOB, 1L, null, true, LockOwner.create("me"),
                LOCK_REASON.EDIT, true, null, null);
    }

    @Test
    void theBlockingActivityPrefersTheOwnerNameThenTheReasonThenNotAvailable() {
        LockOwner nightly = LockOwner.create("Nightly");

        // With both an owner name and a reason, the long reason text is used, with the owner name
        // as its argument.
        assertEquals(Lang.get("common.lock.reason.activity.backupJobRun.long", "Nightly"),
                LockUtils.getBlockingActivity(refused(ResourceConstants.TYPE.JOB, nightly, LOCK_REASON.BACKUP_JOB_RUN)));
        // Without a reason, the bare owner name is used.
        assertEquals("Nightly", LockUtils.getBlockingActivity(refused(ResourceConstants.TYPE.JOB, nightly, null)));
        // An owner with a null name gives the short reason text.
        assertEquals(Lang.get("common.lock.reason.activity.backupJobRun"),
                LockUtils.getBlockingActivity(refused(ResourceConstants.TYPE.JOB, LockOwner.create((String) null), LOCK_REASON.BACKUP_JOB_RUN)));
        // With neither owner nor reason, the text is the not-available text.
        assertEquals(Lang.get("common.na"), LockUtils.getBlockingActivity(refused(ResourceConstants.TYPE.JOB, null, null)));

        // A granted lock and a null result both have no blocker and give not-available.
        assertEquals(Lang.get("common.na"), LockUtils.getBlockingActivity(granted()));
        assertEquals(Lang.get("common.na"), LockUtils.getBlockingActivity(null));
        // The short variant leaves the owner name out even when it is known.
        assertEquals(Lang.get("common.lock.reason.activity.backupJobRun"),
                LockUtils.getShortBlockingActivity(refused(ResourceConstants.TYPE.JOB, nightly, LOCK_REASON.BACKUP_JOB_RUN)));
    }

    @Test
    void aRefusedLockOfAKnownTypeNamesTheTypeAndActivityOtherwiseTheOwner() throws LockServiceException {
        LockOwner nightly = LockOwner.create("Nightly");

        // For a known type, the message names the type's display name and the short activity text,
        // not the owner.
        LockServiceException typed = assertThrows(LockServiceException.class,
                () -> LockUtils.assertLocked(refused(ResourceConstants.TYPE.JOB, nightly, LOCK_REASON.BACKUP_JOB_RUN)));
        assertEquals(Lang.get("common.lock.reason",
                        InventoryTypeService.getTypeInfoFromTypeName(ResourceConstants.TYPE.JOB.getTypeName()).getDisplayName(),
                        Lang.get("common.lock.reason.activity.backupJobRun")),
                typed.getMessage());

        LockServiceException named = assertThrows(LockServiceException.class,
                () -> LockUtils.assertLocked(refused(ResourceConstants.TYPE.UNKNOWN, nightly, LOCK_REASON.BACKUP_JOB_RUN)));
        // For type UNKNOWN, the message falls back to naming the owner.
        assertEquals(Lang.get("common.lock.not.granted2", "Nightly"), named.getMessage());

        // A null result counts as not granted and gets the plain message.
        LockServiceException missing = assertThrows(LockServiceException.class, () -> LockUtils.assertLocked((LockResult) null));
        assertEquals(Lang.get("common.lock.not.granted"), missing.getMessage());

        LockResult held = granted();
        // A granted result is returned as the same object, so the call can be chained.
        assertSame(held, LockUtils.assertLocked(held));
    }

    @Test
    void aContainerIsLockedOnlyWhenEveryLockIsGranted() throws LockServiceException {
        LockContainer all = new LockContainer(Arrays.asList(granted(), granted()));
        // A container passes, and is itself returned, only when all its results are granted.
        assertSame(all, LockUtils.assertLocked(all));

        // One refused entry is enough to fail. It has type JOB but no reason, and the message
        // still names only the owner, so the type-based message also needs a reason.
        LockContainer partly = new LockContainer(Arrays.asList(granted(),
                refused(ResourceConstants.TYPE.JOB, LockOwner.create("Nightly"), null)));
        LockServiceException e = assertThrows(LockServiceException.class, () -> LockUtils.assertLocked(partly));
        assertEquals(Lang.get("common.lock.not.granted2", "Nightly"), e.getMessage());
    }

    @Test
    void onlyJobRunReasonsCountAsLockedByAJobRun() {
        // Any job-run reason in the list counts, here a replica failover job run next to EDIT.
        assertTrue(LockUtils.isLockedByJobRun(new LockedStatus(true, false,
                Arrays.asList(LOCK_REASON.EDIT, LOCK_REASON.REPLICA_FAILOVER_JOB_RUN))));
        // EDIT and a repository deletion are not job runs.
        assertFalse(LockUtils.isLockedByJobRun(new LockedStatus(true, false,
                Arrays.asList(LOCK_REASON.EDIT, LOCK_REASON.DELETE_BACKUP_REPOSITORY))));
        // isLocked is false for null and true for a granted result.
        assertFalse(LockUtils.isLocked(null));
        assertTrue(LockUtils.isLocked(granted()));
    }
}
