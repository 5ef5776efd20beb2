/*
 * Resolves a session id to its VirtualMountSessionContext, which is kept in EphemeralDataService
 * under the item recovery service key. When no such session is stored, it fails with a localized
 * CommonException instead.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.util.ephemeral.EphemeralDataService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * What the Exchange services share: finding the virtual mount session of a recovery.
 */
public abstract class AbstractExchangeService {

    @Autowired
    protected EphemeralDataService ephemeralDataService;

    /**
     * The virtual mount session the Exchange databases are browsed in.
     */
    protected VirtualMountSessionContext getSessionContext(String sid) {
        // The key is fixed, so the session must have been stored under "ITEM_RECOVERY_SERVICE"
        // with the same sid. The stored value is assigned as a VirtualMountSessionContext.
        VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sid);
        if (context == null) {
            // A missing session fails here, so callers never receive null.
            throw new CommonException(ExceptionCode.DEFAULT, Lang.get("services.rts.error.no.session.state", sid));
        }
        return context;
    }
}
