/*
 * Checks the derived figures of LicensingState: time left until expiry, the grace period,
 * maintenance, limited mode, property checks and unit limits. Each state is built from a
 * time-worked value in milliseconds and a property map. Limits given in days count down against
 * the time worked, and limits given as a date count from the current clock.
 */
package com.company.product.services.licensing.core.model;

import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.MAINTENANCE_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicensingStateTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    /**
     * Arguments alternate key and value, so an odd-length list throws
     * ArrayIndexOutOfBoundsException and a non-PROPERTY key throws ClassCastException.
     */
    private static LicensingState state(Long timeWorkedMillis, Object... keysAndValues) {
        Map<PROPERTY, Object> properties = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((PROPERTY) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new LicensingState(null, null, timeWorkedMillis, properties);
    }

    @Test
    void theEarlierOfTheDayAndDateLimitsEndsTheLicenseAndTheTenantsOwnLimitWins() {
        // 30 days allowed minus 10 worked leaves 20.
        assertEquals(20 * DAY, state(10 * DAY, PROPERTY.EXPIRATION_DAYS, 30).getExpiresIn());
        long byDate = state(10 * DAY, PROPERTY.EXPIRATION_DAYS, 30,
                PROPERTY.EXPIRATION_DATE, System.currentTimeMillis() + 5 * DAY).getExpiresIn();
        // The date is 5 days off and earlier than the 20 left, so it wins, and a range is checked
        // because the clock moves between setup and read.
        assertTrue(byDate <= 5 * DAY && byDate > 4 * DAY);
        // With EXPIRATION_DAYS present, the child tenant's 11 is ignored, but alone it gives 11 -
        // 10 = 1 day.
        assertEquals(20 * DAY, state(10 * DAY, PROPERTY.EXPIRATION_DAYS, 30,
                PROPERTY.CHILD_TENANT_EXPIRATION_DAYS, 11).getExpiresIn());
        assertEquals(1 * DAY, state(10 * DAY, PROPERTY.CHILD_TENANT_EXPIRATION_DAYS, 11).getExpiresIn());
        // No limit at all gives 0, and so does a null time worked.
        assertEquals(0, state(10 * DAY).getExpiresIn());
        assertEquals(0, state(null, PROPERTY.EXPIRATION_DAYS, 30).getExpiresIn());
    }

    @Test
    void theGracePeriodRunsOnFromTheExpiry() {
        LicensingState expired = state(12 * DAY, PROPERTY.EXPIRATION_DAYS, 10, PROPERTY.GRACE_PERIOD_DAYS, 7);
        // 10 allowed minus 12 worked gives -2 days, and a 7-day grace leaves 7 - 2 = 5.
        assertEquals(-2 * DAY, expired.getExpiresIn());
        assertEquals(5 * DAY, expired.getGracePeriodEndsIn());
        assertTrue(expired.hasRelativeExpiration());
        // Without EXPIRATION_DAYS there is no relative expiration.
        assertFalse(state(0L).hasRelativeExpiration());
    }

    @Test
    void withoutAnInstalledLicenseTheProductIsInLimitedModeAndNeverInGrace() {
        // Built with expiry and grace settings, yet still reported as limited and not in grace.
        LicensingState unlicensed = state(0L, PROPERTY.EXPIRATION_DAYS, 30, PROPERTY.GRACE_PERIOD_DAYS, 7);
        assertTrue(unlicensed.isLimitedMode());
        assertFalse(unlicensed.isGracePeriodMode());
        assertFalse(unlicensed.isMaintenanceHasEnded());
        assertFalse(unlicensed.isPerpetualWithSubscription());
    }

    @Test
    void maintenanceEndsAtTheEarlierLimitOnlyWhenBothAreSetAndTheModeIsNotNone() {
        LicensingState perVersion = state(3 * DAY, PROPERTY.MAINTENANCE_MODE, MAINTENANCE_MODE.PER_VERSION,
                PROPERTY.MAINTENANCE_DAYS, 6, PROPERTY.MAINTENANCE_END_DATE, System.currentTimeMillis() + 30 * DAY);
        // 6 maintenance days minus 3 worked gives 3, which is earlier than the end date 30 days
        // away.
        assertEquals(3 * DAY, perVersion.getMaintenanceEndsIn());
        // Without a mode and an end date, the days alone give 0.
        assertEquals(0, state(3 * DAY, PROPERTY.MAINTENANCE_DAYS, 6).getMaintenanceEndsIn());

        LicensingState none = state(3 * DAY, PROPERTY.MAINTENANCE_MODE, MAINTENANCE_MODE.NONE,
                PROPERTY.MAINTENANCE_DAYS, 6, PROPERTY.MAINTENANCE_END_DATE, 1L);
        // Mode NONE gives 0 and hides the end date, even though one is set.
        assertEquals(0, none.getMaintenanceEndsIn());
        assertNull(none.getMaintenanceEndDate());
        // Without a mode, the stored end date is returned as it is.
        assertEquals(Long.valueOf(1L), state(0L, PROPERTY.MAINTENANCE_END_DATE, 1L).getMaintenanceEndDate());
    }

    @Test
    void propertiesAreCheckedAgainstExpectedValuesWithTheDefaultStandingInForAbsentOnes() {
        LicensingState state = state(0L, PROPERTY.JOB_CAN_CREATE_BACKUP, true, PROPERTY.JOB_CAN_MERGE, false);
        PROPERTY[] both = {PROPERTY.JOB_CAN_CREATE_BACKUP, PROPERTY.JOB_CAN_MERGE};
        // Each property is compared with the boolean at the same index, and every one must match.
        assertTrue(state.ensurePropertyValues(both, new boolean[]{true, false}, null));
        assertFalse(state.ensurePropertyValues(both, new boolean[]{true, true}, null));

        PROPERTY[] absent = {PROPERTY.JOB_USE_PRIORITY};
        // With a null default, an absent property passes, a false default fails it, and a true
        // default passes.
        assertTrue(state.ensurePropertyValues(absent, new boolean[]{true}, null));
        assertFalse(state.ensurePropertyValues(absent, new boolean[]{true}, false));
        assertTrue(state.ensurePropertyValues(absent, new boolean[]{true}, true));
    }

    @Test
    void limitedModeWithdrawsCreationRightsAndACopyKeepsItsOwnProperties() {
        LicensingState state = state(0L, PROPERTY.JOB_CAN_CREATE_BACKUP, true);
        LicensingState copy = LicensingState.copyOf(state);

        // false leaves the properties as they were.
        state.updateLimitedModeProps(false);
        assertTrue(state.getProperty(PROPERTY.JOB_CAN_CREATE_BACKUP, false));

        state.updateLimitedModeProps(true);
        // The defaults of true are overridden, so the flags are stored as false rather than
        // removed, and the copy made earlier is not changed.
        assertFalse(state.getProperty(PROPERTY.JOB_CAN_CREATE_BACKUP, true));
        assertFalse(state.getProperty(PROPERTY.TENANT_CAN_CREATE, true));
        assertTrue(copy.getProperty(PROPERTY.JOB_CAN_CREATE_BACKUP, false));
    }

    @Test
    void thePerpetualSubscriptionLimitIsReportedOnlyOnItsFirstActivation() {
        LicensingState state = state(0L);
        // Returns true only when the limit switches from off to on: repeated true gives false,
        // false gives false, and true again gives true.
        assertTrue(state.updatePerpetualWithSubscriptionLimitedModeProps(true));
        assertFalse(state.getProperty(PROPERTY.JOB_CAN_CREATE_OFFICE365, true));
        assertFalse(state.updatePerpetualWithSubscriptionLimitedModeProps(true));
        assertFalse(state.updatePerpetualWithSubscriptionLimitedModeProps(false));
        assertTrue(state.updatePerpetualWithSubscriptionLimitedModeProps(true));
    }

    @Test
    void theUnitLimitFollowsTheLimitMode() {
        LicensingState byVm = state(0L, PROPERTY.VM_COUNT, 50, PROPERTY.SOCKET_COUNT, 4, PROPERTY.PROTECTED_VM_COUNT, 20);
        // Without TARGET_LIMIT_MODE the mode is VM, the limit is VM_COUNT 50 and the protected-VM
        // limit is null.
        assertEquals(LIMIT_MODE.VM, byVm.getLicenseUnitLimitType());
        assertEquals(Integer.valueOf(50), byVm.getLicenseUnitLimitValue());
        assertNull(byVm.getProtectedVmsLimitValue());

        LicensingState bySocket = state(0L, PROPERTY.TARGET_LIMIT_MODE, LIMIT_MODE.SOCKET,
                PROPERTY.VM_COUNT, 50, PROPERTY.SOCKET_COUNT, 4, PROPERTY.PROTECTED_VM_COUNT, 20);
        // In SOCKET mode the limit is SOCKET_COUNT 4, and PROTECTED_VM_COUNT 20 is reported.
        assertEquals(Integer.valueOf(4), bySocket.getLicenseUnitLimitValue());
        assertEquals(Integer.valueOf(20), bySocket.getProtectedVmsLimitValue());
        // With no counts set, the limit is null.
        assertNull(state(0L).getLicenseUnitLimitValue());
    }
}
