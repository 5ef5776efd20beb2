package com.company.product.services.rts.office365.core.session;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.flr.core.session.CommonSessionCloseService;

import org.springframework.stereotype.Service;

/**
 * Binds the shared session closing to Microsoft 365 sessions.
 */
@Service
public class Office365SessionCloseService
        extends CommonSessionCloseService<Office365SessionContext, OlrSession>
        implements SessionCloseService<Office365SessionContext, OlrSession> {
}
