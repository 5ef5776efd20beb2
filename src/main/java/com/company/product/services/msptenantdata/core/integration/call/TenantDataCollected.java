/*
 * Collected payload contract whose defaults never ask for another batch and dump an empty string.
 */
package com.company.product.services.msptenantdata.core.integration.call;

public interface TenantDataCollected {

    default boolean isContinueCollect(int totalRecords, boolean isFirstCollect) {
        return false;
    }

    default String dumpData() {
        return "";
    }
}
