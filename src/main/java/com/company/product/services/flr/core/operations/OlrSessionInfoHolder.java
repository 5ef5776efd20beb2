/*
 * Answers, for a path of a recovery session, which opened application session it lies in; a null
 * answer means the path belongs to the file systems.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

/**
 * Tells which application session (and its root path) a path of a recovery session belongs to.
 */
public interface OlrSessionInfoHolder<T extends AbstractSessionContext<T, S>, S extends Session> {

    OlrSessionInfo getOlrSessionInfo(T sessionContext, String path);
}
