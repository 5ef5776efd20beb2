/*
 * Checks StateInfo rules on plain objects: when a space reclaim may be interrupted and how a
 * missing detach reason is read. It also covers which statuses resume after a restart, what the
 * change statuses report, and what cloneInstance copies.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.backup.repository.model.StateInfo.CHANGE_STATUS;
import com.company.product.services.backup.repository.model.StateInfo.DETACH_REASON;
import com.company.product.services.backup.repository.model.StateInfo.STATUS;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StateInfoTest {

    @Test
    void aSpaceReclaimGivesWayToOtherWorkOnlyWhenItWasStartedInterruptible() {
        // Interruption needs both the interrupt flag and a space-reclaim status, running or
        // stopping, and the flag alone is not enough during self-healing.
        assertTrue(new StateInfo().setInterruptSpaceReclaim(true).setStatus(STATUS.SPACE_RECLAIM).canBeInterrupted());
        assertTrue(new StateInfo().setInterruptSpaceReclaim(true).setStatus(STATUS.STOPPING_SPACE_RECLAIM).canBeInterrupted());
        assertFalse(new StateInfo().setInterruptSpaceReclaim(false).setStatus(STATUS.SPACE_RECLAIM).canBeInterrupted());
        assertFalse(new StateInfo().setInterruptSpaceReclaim(true).setStatus(STATUS.SELF_HEALING).canBeInterrupted());
    }

    @Test
    void aRepositoryDetachedWithoutAReasonCountsAsDetachedByTheUser() {
        // A fresh StateInfo has no detach reason yet counts as detached by the user, while an
        // explicit other reason such as a transporter power-off makes it false.
        assertTrue(new StateInfo().isDetachedByUser());
        assertTrue(new StateInfo().setDetachReason(DETACH_REASON.USER).isDetachedByUser());
        assertFalse(new StateInfo().setDetachReason(DETACH_REASON.POWER_OFF_TRANSPORTER).isDetachedByUser());

        // Verification is one of the maintenance detach reasons, while a scheduled detach is not.
        assertTrue(DETACH_REASON.getMaintenanceReasons().contains(DETACH_REASON.VERIFICATION));
        assertFalse(DETACH_REASON.getMaintenanceReasons().contains(DETACH_REASON.SCHEDULED));
    }

    @Test
    void onlyUpdatesAndSpaceReclaimsResumeAfterARestartAndARecreateIsAPendingCreate() {
        assertTrue(STATUS.shouldBeContinuedAfterRestart(STATUS.UPDATING));
        assertTrue(STATUS.shouldBeContinuedAfterRestart(STATUS.SPACE_RECLAIM));
        assertFalse(STATUS.shouldBeContinuedAfterRestart(STATUS.VERIFY_BACKUPS));
        // A null status is answered with false instead of failing.
        assertFalse(STATUS.shouldBeContinuedAfterRestart(null));
        assertFalse(STATUS.getIntermediateStates().contains(STATUS.NONE));

        // A recreate counts as a pending create, an import does not, and NONE reports no changes.
        assertTrue(CHANGE_STATUS.RECREATE_PENDING.createIsPending());
        assertFalse(CHANGE_STATUS.IMPORT_PENDING.createIsPending());
        assertFalse(CHANGE_STATUS.NONE.hasChanges());
    }

    @Test
    void aClonedStateIsANewRowWithTheSameStateButWithoutTheAlertOrTenant() {
        StateInfo state = new StateInfo().setState(Stateful.STATE.WARNING).setStatus(STATUS.REPAIRING)
                .setChangeStatus(CHANGE_STATUS.CHANGE_PENDING).setAttached(false).setDetachReason(DETACH_REASON.SELF_HEAL)
                .setProgress(40).setConsistent(true).setLicensed(true).setInterruptSpaceReclaim(false)
                .setSpaceReclaimInterrupted(true).setMaintenanceInterrupted(false).setAttachRetryCount(3)
                .setFederatedRepositoryState(StateInfo.FEDERATED_REPOSITORY_STATE.LOCKED)
                .setAlert(new Alert(101L, "Repository warning", "Low space")).setMasterTenantVid("tenant-1");
        state.setId(9L);

        // The clone is a new row, so its id, alert and master tenant vid are null. State, status,
        // detach reason, progress, retry count, interruption flag and federated state carry over.
        StateInfo copy = state.cloneInstance();

        assertNull(copy.getId());
        assertNull(copy.getAlert());
        assertNull(copy.getMasterTenantVid());
        assertEquals(Stateful.STATE.WARNING, copy.getState());
        assertEquals(STATUS.REPAIRING, copy.getStatus());
        assertEquals(DETACH_REASON.SELF_HEAL, copy.getDetachReason());
        assertEquals(40, copy.getProgress());
        assertEquals(3, copy.getAttachRetryCount());
        assertTrue(copy.getSpaceReclaimInterrupted());
        assertEquals(StateInfo.FEDERATED_REPOSITORY_STATE.LOCKED, copy.getFederatedRepositoryState());
    }
}
