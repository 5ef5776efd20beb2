/*
 * Built through the static factories. success fills both transporters, the load and the locks, and
 * marks the result FINISHED. fail leaves the transporters null and the collections empty, and
 * marks the result FAILED together with the canRetry flag. Callers check the result first and only
 * then read the transporters. UnlockTransportersRequest carries this response back so that its
 * locks and load can be released.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The transporters selected and locked for a job object: the source and the target transporter,
 * the load allocated on them and the locks held, which the caller releases later. A failed
 * response says whether selecting again may help.
 */
public class SelectAndLockTransportersResponse extends Response {

    private TransporterHost sourceTransporter;
    private TransporterHost targetTransporter;
    /**
     * Both collections start empty, so a failed response, which never sets them, still returns
     * non-null collections from its getters.
     */
    private Map<Long, LoadDetailsHolder> allocatedLoad = Collections.emptyMap();
    private List<LockContainer> lockContainers = Collections.emptyList();
    /**
     * Only fail sets this flag; a successful response keeps false.
     */
    private boolean canRetry;

    public static SelectAndLockTransportersResponse success(TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                                            Map<Long, LoadDetailsHolder> allocatedLoad, List<LockContainer> lockContainers) {
        SelectAndLockTransportersResponse response = new SelectAndLockTransportersResponse();
        response.sourceTransporter = sourceTransporter;
        response.targetTransporter = targetTransporter;
        // A null map or list from the caller is replaced by an empty one; the getters' promise of
        // non-null values rests on this.
        response.allocatedLoad = allocatedLoad == null ? Collections.emptyMap() : allocatedLoad;
        response.lockContainers = lockContainers == null ? Collections.emptyList() : lockContainers;
        response.setResult(RESULT.FINISHED);
        return response;
    }

    public static SelectAndLockTransportersResponse fail(boolean canRetry) {
        SelectAndLockTransportersResponse response = new SelectAndLockTransportersResponse();
        response.canRetry = canRetry;
        response.setResult(RESULT.FAILED);
        return response;
    }

    public static SelectAndLockTransportersResponse fail(boolean canRetry, String reason) {
        // Reuses the one-argument fail so that the result and canRetry are set the same way, then
        // adds the reason text.
        SelectAndLockTransportersResponse response = fail(canRetry);
        response.setReason(reason);
        return response;
    }

    public TransporterHost getSourceTransporter() {
        return sourceTransporter;
    }

    public TransporterHost getTargetTransporter() {
        return targetTransporter;
    }

    /**
     * The load allocated per transporter id; empty, never null.
     */
    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return allocatedLoad;
    }

    /**
     * The locks taken on the transporters; empty, never null.
     */
    public List<LockContainer> getLockContainers() {
        return lockContainers;
    }

    public boolean isCanRetry() {
        return canRetry;
    }
}
