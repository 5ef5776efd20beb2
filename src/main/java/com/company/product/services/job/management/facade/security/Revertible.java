/*
 * One lambda per editor step, applied by JobRevertibleClosure only when the user lacks edit
 * permission.
 */
package com.company.product.services.job.management.facade.security;

/**
 * Restores the fields of one job editor step from the stored job (source) onto the edited one
 * (target), and returns the target.
 */
@FunctionalInterface
public interface Revertible<S, T> {

    T revert(S source, T target);
}
