/*
 * Result of a save call, built only by static factories: SUCCEED, optionally with a total record
 * count, or FAILED with a reason, an exception or nothing. The reason lookup matches the collect
 * response: stored text first, then the throwable's message, then an empty string.
 */
package com.company.product.services.msptenantdata.core.integration.call;

import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.Objects;

public class TenantDataCollectedSaveResponse {

    public enum RESULT {
        SUCCEED,
        FAILED
    }

    private RESULT result;
    private String failedReason;
    private Throwable throwable;
    private int totalRecords;

    private TenantDataCollectedSaveResponse() {
    }

    /**
     * totalRecords stays at its default of 0.
     */
    public static TenantDataCollectedSaveResponse succeed() {
        TenantDataCollectedSaveResponse response = new TenantDataCollectedSaveResponse();
        response.result = RESULT.SUCCEED;
        return response;
    }

    public static TenantDataCollectedSaveResponse succeed(int totalRecords) {
        TenantDataCollectedSaveResponse response = new TenantDataCollectedSaveResponse();
        response.result = RESULT.SUCCEED;
        response.totalRecords = totalRecords;
        return response;
    }

    public static TenantDataCollectedSaveResponse failed(String failedReason) {
        TenantDataCollectedSaveResponse response = new TenantDataCollectedSaveResponse();
        response.result = RESULT.FAILED;
        response.failedReason = failedReason;
        return response;
    }

    /**
     * Stores both the throwable and its message as the reason.
     */
    public static TenantDataCollectedSaveResponse failed(Throwable t) {
        TenantDataCollectedSaveResponse response = new TenantDataCollectedSaveResponse();
        response.result = RESULT.FAILED;
        response.failedReason = Utils.getMessage(t);
        response.throwable = t;
        return response;
    }


    /**
     * FAILED with no reason, so getFailedReason returns an empty string.
     */
    public static TenantDataCollectedSaveResponse notImplementedYet() {
        TenantDataCollectedSaveResponse response = new TenantDataCollectedSaveResponse();
        response.result = RESULT.FAILED;
        return response;
    }

    public RESULT getResult() {
        return result;
    }

    public String getFailedReason() {
        if (!StringUtils.isEmpty(failedReason)) {
            return failedReason;
        }
        return !Objects.isNull(throwable) ? Utils.getMessage(throwable) : "";
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean isFailed() {
        // Unlike the collect response, this depends only on the result, because a save response
        // carries no payload.
        return this.result == RESULT.FAILED;
    }

    /**
     * Non-zero only when built with succeed(int).
     */
    public int getTotalRecords() {
        return totalRecords;
    }

    @Override
    public String toString() {
        // The reason is appended only for FAILED results.
        return "{" + "result=" + result +
            ((result == RESULT.FAILED) ? ", failedReason='" + getFailedReason() + '\'' : "") +
            '}';
    }
}
