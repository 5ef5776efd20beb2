/*
 * Chosen by steps such as AbstractSiteRecoveryCleanup, where JOB_OBJECT falls back to the action
 * object when no job object is present.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

/**
 * The object a site recovery step works on: the job object of the replication job the item comes
 * from, or the action object itself.
 */
public enum OBJECT_TYPE {
    JOB_OBJECT,
    ACTION_OBJECT
}
