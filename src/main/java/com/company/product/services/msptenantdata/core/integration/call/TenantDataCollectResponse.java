/*
 * Result of one collection call, built only by static factories. finish wraps data as SUCCEED, and
 * failed and failedWithException record a reason or exception. notImplementedYet marks FAILED with
 * no reason, data or exception.
 */
package com.company.product.services.msptenantdata.core.integration.call;

import com.company.product.services.i18n.Lang;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.Objects;

public class TenantDataCollectResponse {

    public enum RESULT {
        SUCCEED,
        FAILED
    }

    private RESULT result;
    private TenantDataCollected collectedData;
    private String failedReason;
    private Throwable throwable;

    private TenantDataCollectResponse() {
    }

    public RESULT getResult() {
        return result;
    }

    public TenantDataCollected getCollectedData() {
        return collectedData;
    }

    public String getFailedReason() {
        // Returns the stored reason if it is non-empty, otherwise the throwable's message,
        // otherwise an empty string. A notImplementedYet response therefore yields an empty
        // string.
        if (!StringUtils.isEmpty(failedReason)) {
            return failedReason;
        }

        return !Objects.isNull(throwable) ? Utils.getMessage(throwable) : "";
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public static TenantDataCollectResponse finish(TenantDataCollected collectedData) {
        // A null payload becomes FAILED with the localized no-response reason. Because of this,
        // every SUCCEED response built here carries data.
        if (collectedData == null) {
            return failed(Lang.get("services.mt.tenant.data.collect.type.noresponse"));
        }

        TenantDataCollectResponse response = new TenantDataCollectResponse();
        response.result = RESULT.SUCCEED;
        response.collectedData = collectedData;
        return response;
    }

    public static TenantDataCollectResponse failed(String failedReason) {
        TenantDataCollectResponse response = new TenantDataCollectResponse();
        response.result = RESULT.FAILED;
        response.failedReason = failedReason;
        return response;
    }

    /**
     * Stores the throwable and also its message as the reason, so getFailedReason only falls back
     * to the throwable when that message is empty.
     */
    public static TenantDataCollectResponse failedWithException(Throwable throwable) {
        TenantDataCollectResponse response = new TenantDataCollectResponse();
        response.result = RESULT.FAILED;
        response.throwable = throwable;
        response.failedReason = Utils.getMessage(throwable);
        return response;
    }

    public static TenantDataCollectResponse notImplementedYet() {
        TenantDataCollectResponse response = new TenantDataCollectResponse();
        response.result = RESULT.FAILED;
        return response;
    }

    public boolean isFailed() {
        // True for every FAILED result, and also for any response with no collected data.
        return this.result == RESULT.FAILED || collectedData == null;
    }

    @Override
    public String toString() {
        // The reason is appended only for FAILED results.
        return "{" + "result=" + result +
                ", collectedData=" + collectedData +
                ((result == RESULT.FAILED) ? ", failedReason='" + getFailedReason() + '\'' : "") +
                '}';
    }
}
