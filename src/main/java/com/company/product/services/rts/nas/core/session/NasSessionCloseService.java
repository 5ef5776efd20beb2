package com.company.product.services.rts.nas.core.session;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.flr.core.session.CommonSessionCloseService;

import org.springframework.stereotype.Service;

/**
 * Binds the shared session closing to NAS sessions.
 */
@Service
public class NasSessionCloseService
        extends CommonSessionCloseService<NasSessionContext, NasFlrSession>
        implements SessionCloseService<NasSessionContext, NasFlrSession> {
}
