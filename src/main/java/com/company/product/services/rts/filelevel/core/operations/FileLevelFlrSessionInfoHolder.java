/*
 * Fixes the type parameters of OlrSessionInfoHolder to the file-level session context and session
 * types, and adds no members of its own.
 */
package com.company.product.services.rts.filelevel.core.operations;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.flr.core.operations.OlrSessionInfoHolder;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;

public interface FileLevelFlrSessionInfoHolder extends OlrSessionInfoHolder<FileLevelSessionContext, FileLevelFlrSession> {
}
