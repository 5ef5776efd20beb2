/*
 * Reports the outcome of one tenant data collection as succeeded, stopped or failed, built only
 * through the static factories. A failure may carry a throwable, a reason text or both, and
 * callers test the outcome with isSucceed and isFailed.
 */
package com.company.product.services.msptenantdata.core.operation.call;

import com.company.product.utils.Utils;

import lombok.Getter;

public class TenantDataCollectOperationResponse {

    @Getter
    private RESULT result;
    @Getter
    private String failedReason;
    @Getter
    private Throwable throwable;

    private TenantDataCollectOperationResponse() {
    }

    public static TenantDataCollectOperationResponse succeed() {
        TenantDataCollectOperationResponse response = new TenantDataCollectOperationResponse();
        response.result = RESULT.SUCCEED;
        return response;
    }

    public static TenantDataCollectOperationResponse stopped() {
        TenantDataCollectOperationResponse response = new TenantDataCollectOperationResponse();
        response.result = RESULT.STOPPED;
        return response;
    }

    /**
     * Keeps the throwable and also derives a reason text from it through Utils.getMessage, so
     * failedReason is filled for both failure factories.
     */
    public static TenantDataCollectOperationResponse failed(Throwable throwable) {
        TenantDataCollectOperationResponse response = new TenantDataCollectOperationResponse();
        response.result = RESULT.FAILED;
        response.throwable = throwable;
        response.failedReason = Utils.getMessage(throwable);
        return response;
    }

    /**
     * Sets only the reason text, so getThrowable returns null for failures built this way.
     */
    public static TenantDataCollectOperationResponse failed(String failedReason) {
        TenantDataCollectOperationResponse response = new TenantDataCollectOperationResponse();
        response.result = RESULT.FAILED;
        response.failedReason = failedReason;
        return response;
    }

    public boolean isSucceed() {
        return RESULT.SUCCEED == result;
    }

    public boolean isFailed() {
        return RESULT.FAILED == result;
    }

    /**
     * The reason is printed only for failures, so a success prints as {result=SUCCEED} and a
     * failure as {result=FAILED, failedReason='...'}.
     */
    @Override
    public String toString() {
        return "{" +
                "result=" + result +
                (result == RESULT.FAILED ? ", failedReason='" + getFailedReason() + '\'' : "") +
                '}';
    }

    /**
     * Private, so outside code tells outcomes apart through isSucceed and isFailed; a stopped
     * response returns false from both.
     */
    private enum RESULT {
        SUCCEED, FAILED, STOPPED
    }
}
