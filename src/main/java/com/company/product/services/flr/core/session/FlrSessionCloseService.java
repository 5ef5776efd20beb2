package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.flr.core.model.FlrSessionContext;

import org.springframework.stereotype.Service;

/**
 * Binds the common close to file-level recovery sessions on machine backups.
 */
@Service
public class FlrSessionCloseService extends CommonSessionCloseService<FlrSessionContext, FlrSession>
        implements SessionCloseService<FlrSessionContext, FlrSession> {
}
