/*
 * Request for one collection pass. Outside this class, an instance can be obtained only through
 * create, and no field has a setter.
 */
package com.company.product.services.msptenantdata.core.integration.call;

import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;

public class TenantDataCollectRequest {

    private String tenantId;
    private int collectCount;
    private TenantDataCollectInfo tenantDataCollectInfo;

    private TenantDataCollectRequest() {
    }

    /**
     * dataCollectInfo must be non-null, since its uuid is read at once. collectCount is stored as
     * given, without range checks.
     */
    public static TenantDataCollectRequest create(
            TenantDataCollectInfo dataCollectInfo,
            int collectCount) {
        return new TenantDataCollectRequest(dataCollectInfo, collectCount);
    }

    private TenantDataCollectRequest(TenantDataCollectInfo dataCollectInfo, int collectCount) {
        this.tenantDataCollectInfo = dataCollectInfo;
        // tenantId holds the info's uuid string, not its numeric id.
        this.tenantId = dataCollectInfo.getUuid();
        this.collectCount = collectCount;
    }

    public String getTenantId() {
        return tenantId;
    }

    public int getCollectCount() {
        return collectCount;
    }

    public TenantDataCollectInfo getTenantDataCollectInfo() {
        return tenantDataCollectInfo;
    }

    @Override
    public String toString() {
        // The first-collect flag prints as an empty string only when no info is held.
        return "TenantDataCollectRequest{" +
            ", tenantId='" + tenantId + '\'' +
            ", isFistCollect='" + (tenantDataCollectInfo != null ? tenantDataCollectInfo.isFirstCollect() : "") + '\'' +
            ", collectCount='" + collectCount + '\'' +
            '}';
    }
}
