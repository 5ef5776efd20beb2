/*
 * Result of a transporter selection, built only through static factories. A success fills source,
 * target, allocated load, load request id and lock container and marks the response FINISHED. A
 * failure marks it FAILED and records whether the caller may retry, with an optional reason. On a
 * failed response the other fields stay null, apart from the empty load map.
 */
package com.company.product.hypervisors.physical.bmr.core.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.Collections;
import java.util.Map;

/**
 * The transporters of a bare metal recovery: the source transporter of the backup repository, the
 * target transporter on the booted machine, the load assigned to them (released through the load
 * request id) and the locks held on the recovery point.
 */
public class SelectAndLockTransportersResponse extends Response {

    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    /**
     * Starts as the shared immutable empty map, so a failed response also yields an empty map
     * rather than null.
     */
    private Map<Long, LoadDetailsHolder> allocatedLoad = Collections.emptyMap();
    private Long loadRequestId;
    private LockContainer lockContainer;
    /**
     * Only the fail factories set this flag; a success leaves it false.
     */
    private boolean canRetry;

    public static SelectAndLockTransportersResponse success(TransporterHostInfo sourceTransporter, TransporterHostInfo targetTransporter,
                                                            Map<Long, LoadDetailsHolder> allocatedLoad, Long loadRequestId,
                                                            LockContainer lockContainer) {
        SelectAndLockTransportersResponse response = new SelectAndLockTransportersResponse();
        response.sourceTransporter = sourceTransporter;
        response.targetTransporter = targetTransporter;
        // A null load map is replaced by the empty map, which keeps the never-null promise of
        // getAllocatedLoad.
        response.allocatedLoad = allocatedLoad == null ? Collections.emptyMap() : allocatedLoad;
        response.loadRequestId = loadRequestId;
        response.lockContainer = lockContainer;
        response.setResult(RESULT.FINISHED);
        return response;
    }

    /**
     * Only the result and the retry flag are set, so the transporter, lock and load request
     * getters return null on this response.
     */
    public static SelectAndLockTransportersResponse fail(boolean canRetry) {
        SelectAndLockTransportersResponse response = new SelectAndLockTransportersResponse();
        response.canRetry = canRetry;
        response.setResult(RESULT.FAILED);
        return response;
    }

    /**
     * Builds on fail(canRetry), then adds the reason through the parent's setReason.
     */
    public static SelectAndLockTransportersResponse fail(boolean canRetry, String reason) {
        SelectAndLockTransportersResponse response = fail(canRetry);
        response.setReason(reason);
        return response;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public TransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    /**
     * The load allocated per transporter id; empty, never null.
     */
    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return allocatedLoad;
    }

    public Long getLoadRequestId() {
        return loadRequestId;
    }

    public LockContainer getLockContainer() {
        return lockContainer;
    }
}
