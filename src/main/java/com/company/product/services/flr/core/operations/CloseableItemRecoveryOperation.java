package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

/**
 * An operation that may close its session, which it does through the close operation of the
 * session's kind.
 */
public interface CloseableItemRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    AbstractSessionCloseOperation<T, S> getSessionCloseOperation();
}
