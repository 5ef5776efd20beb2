/*
 * Plugs the file-level session context and FLR session types into the generic search operation as
 * a Spring component, and builds the OLR session info it needs for a path from the context's
 * application type and session.
 */
package com.company.product.services.filelevel.core.operation.operation;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.SearchOperation;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;

import org.springframework.stereotype.Component;

/**
 * Operation for searching particular substring in the FLR folder tree.
 */
@Component
public class FileLevelSearchOperation extends SearchOperation<FileLevelSessionContext, FileLevelFlrSession> implements FileLevelSessionInfoHolder {

    @Override
    public OlrSessionInfo getOlrSessionInfo(FileLevelSessionContext sessionContext, String path) {
        // The path is stored exactly as passed in; no conversion happens here.
        return new OlrSessionInfo(sessionContext.getApplicationType(), path, sessionContext.getSession());
    }
}
