package com.company.product.services.job.management.facade.security;

import com.company.product.api.constants.ApiConstants;

import org.springframework.stereotype.Component;

/**
 * Keeps a user from changing the parts of a job that the user's role may not edit: for a step
 * of the job editor that the current user has no edit permission for, the step's fields are
 * restored from the stored job.
 */
@Component
public class JobRevertibleClosure {

    /**
     * Returns the target, with the step's fields restored when the user may not edit the step.
     * The reverter is raw because the source is handed in as an Object.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T runAs(ApiConstants.JOB_TYPE jobType, ApiConstants.JOB_EDITOR_STEPS step, Object source, T target, Revertible revertible) {
        if (revertible == null || JobSecurityCheckService.canEdit(jobType, step)) {
            return target;
        }
        return (T) revertible.revert(source, target);
    }
}
