package com.company.product.services.core.session;

/**
 * Closes the recovery sessions of one kind: T is their context, S the session.
 */
public interface SessionCloseService<T, S> {
}
