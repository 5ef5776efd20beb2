/*
 * Input to the save call. It carries a batch count, the collected data as an untyped Object, and
 * either a tenant id string or a collect info with a debug flag, depending on the constructor.
 */
package com.company.product.services.msptenantdata.core.integration.call;

import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;

public class TenantDataCollectedSaveRequest {

    private String tenantId;
    private TenantDataCollectInfo tenantDataCollectDto;
    private Object collectedData;
    private int count;
    private boolean isDebugMode;


    /**
     * Leaves tenantDataCollectDto null and isDebugMode false.
     */
    public TenantDataCollectedSaveRequest(int count, String tenantId, Object collectedData) {
        this.count = count;
        this.tenantId = tenantId;
        this.collectedData = collectedData;
    }

    /**
     * Leaves tenantId null, so getTenantId returns null for requests built this way.
     */
    public TenantDataCollectedSaveRequest(int count,
                                          TenantDataCollectInfo tenantDataCollectDto,
                                          Object collectedData,
                                          boolean isDebugMode) {
        this.count = count;
        this.tenantDataCollectDto = tenantDataCollectDto;
        this.collectedData = collectedData;
        this.isDebugMode = isDebugMode;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Object getCollectedData() {
        return collectedData;
    }

    public int getCount() {
        return count;
    }

    public TenantDataCollectInfo getTenantDataCollectDto() {
        return tenantDataCollectDto;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    @Override
    public String toString() {
        // Prints only count, tenantId and data, never the info or the debug flag.
        return "TenantDataCollectedSaveRequest{" +
            ", count=" + count + "tenantId='" + tenantId + '\'' +
            ", collectedData=" + collectedData +
            '}';
    }
}
