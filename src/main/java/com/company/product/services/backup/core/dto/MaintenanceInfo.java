/*
 * Lombok data class with chaining setters. Every boolean defaults to false and every schedule to
 * null.
 */
package com.company.product.services.backup.core.dto;

import com.company.product.services.util.schedule.model.Schedule;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The maintenance settings of a repository as a user saves them: self-healing, verification,
 * space reclaim (consolidation) and the detach/attach schedules. A schedule is used only when its
 * use flag is set.
 */
@Data
@Accessors(chain = true)
public class MaintenanceInfo {
    private boolean selfHeal;
    /**
     * Each use flag goes with the schedule that follows it, and each override flag with the same
     * action.
     */
    private boolean useSelfHealSchedule;
    private Schedule selfHealSchedule;
    private boolean selfHealOverrideJobs;
    private boolean useVerificationSchedule;
    private Schedule verificationSchedule;
    private boolean verificationOverrideJobs;
    private boolean useConsolidationSchedule;
    private Schedule consolidationSchedule;
    private boolean consolidationOverrideJobs;
    /**
     * Detach has a use flag but attach does not; attachSchedule has no flag of its own.
     */
    private boolean useDetachSchedule;
    private Schedule detachSchedule;
    private Schedule attachSchedule;
    private boolean deleteAndRecreateOnAttach;

    /**
     * The settings of a repository the product creates itself: no schedules, nothing overrides a
     * running job.
     */
    public static MaintenanceInfo createDefault() {
        // Returns a plain new instance, so every flag is false and every schedule null. Any later
        // field default automatically reaches this method too.
        return new MaintenanceInfo();
    }
}
