/*
 * Result of one statistics collection: SUCCEED or FAILED, with a failure reason, a throwable and
 * the collected statistics. Lombok generates the accessors, and each setter returns this so calls
 * can be chained.
 */
package com.company.product.api.services.msptenantdata.tenantstatistic.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The statistics that a tenant collected for its MSP.
 */
@Data
@Accessors(chain = true)
public class CollectTenantStatisticsDataResponse {

    public enum RESULT {
        SUCCEED,
        FAILED
    }

    private RESULT result;

    private String failedReason;

    private Throwable throwable;

    private TenantStatisticsInfo tenantStatisticsInfo;
}
