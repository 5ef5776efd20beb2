/*
 * Binds the generic OLR session-info holder contract to the file-level session context and FLR
 * session types for file-level operations.
 */
package com.company.product.services.filelevel.core.operation.operation;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.flr.core.operations.OlrSessionInfoHolder;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;

public interface FileLevelSessionInfoHolder extends OlrSessionInfoHolder<FileLevelSessionContext, FileLevelFlrSession> {
}
