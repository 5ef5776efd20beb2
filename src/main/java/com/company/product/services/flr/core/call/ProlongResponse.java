/*
 * An immutable result whose fields are set only by its constructors. The one-argument form reports
 * existence alone, with no state, no download and an empty map. isOk combines existence with the
 * ACTIVE state, so a session that exists in any other state is not ok.
 */
package com.company.product.services.flr.core.call;

import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractSessionContext;

import java.util.Collections;
import java.util.Map;

/**
 * Whether a recovery session still exists after its lifetime was prolonged, and its state: the
 * last download, whether a download, forward or recovery runs, and the application type of each
 * opened application database by path.
 */
public class ProlongResponse {

    private final boolean exists;
    private final AbstractSessionContext.RECOVERY_SESSION_STATE state;
    private final String lastDownloadOperationId;
    private final boolean activeDownloads;
    private final Map<String, FlrConstants.APP_TYPE> olrSessionInfo;

    /**
     * Example: new ProlongResponse(false) gives isExists and isOk both false, a null state and an
     * empty map.
     */
    public ProlongResponse(boolean exists) {
        this(exists, null, null, false, Collections.emptyMap());
    }

    public ProlongResponse(boolean exists, AbstractSessionContext.RECOVERY_SESSION_STATE state, String lastDownloadOperationId,
                           boolean activeDownloads, Map<String, FlrConstants.APP_TYPE> olrSessionInfo) {
        this.exists = exists;
        this.state = state;
        this.lastDownloadOperationId = lastDownloadOperationId;
        this.activeDownloads = activeDownloads;
        // A null map is replaced by an empty one, so getOlrSessionInfo never returns null.
        this.olrSessionInfo = olrSessionInfo == null ? Collections.emptyMap() : olrSessionInfo;
    }

    public boolean isExists() {
        return exists;
    }

    public boolean isOk() {
        // A session that exists but has a null state, as the one-argument constructor produces, is
        // still not ok.
        return exists && state == AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE;
    }

    public AbstractSessionContext.RECOVERY_SESSION_STATE getState() {
        return state;
    }

    public String getLastDownloadOperationId() {
        return lastDownloadOperationId;
    }

    public boolean isActiveDownloads() {
        return activeDownloads;
    }

    public Map<String, FlrConstants.APP_TYPE> getOlrSessionInfo() {
        return olrSessionInfo;
    }
}
