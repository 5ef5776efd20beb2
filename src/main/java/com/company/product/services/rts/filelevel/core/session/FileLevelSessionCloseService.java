/*
 * Binds the shared session-closing logic of CommonSessionCloseService to file-level contexts and
 * sessions, and registers it as a Spring bean under the SessionCloseService interface; it adds no
 * behaviour of its own.
 */
package com.company.product.services.rts.filelevel.core.session;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.flr.core.session.CommonSessionCloseService;

import org.springframework.stereotype.Service;

@Service
public class FileLevelSessionCloseService
        extends CommonSessionCloseService<FileLevelSessionContext, FileLevelFlrSession>
        implements SessionCloseService<FileLevelSessionContext, FileLevelFlrSession> {
}
