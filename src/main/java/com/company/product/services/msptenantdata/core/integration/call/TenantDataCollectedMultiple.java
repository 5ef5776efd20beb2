package com.company.product.services.msptenantdata.core.integration.call;

public interface TenantDataCollectedMultiple extends TenantDataCollected {

    int getNewRecordSize();

    int getTotalLimitCollect();

    int getCurrentBatchLimit();

    /**
     * Never continues after the first collection. With limit 1000, batch 200, 200 new records and
     * 600 in total, it continues. With 150 new records it stops. A non-positive limit or batch
     * size stops it.
     */
    @Override
    default boolean isContinueCollect(int totalRecords, boolean isFirstCollect) {
        if (isFirstCollect) {
            return false;
        }

        int limit = getTotalLimitCollect();
        int currentBatchLimit = getCurrentBatchLimit();
        int newRecords = getNewRecordSize();

        if (limit <= 0 || currentBatchLimit <= 0) {
            return false;
        }

        // continue only while the last batch was full and the total limit is not reached
        return newRecords == currentBatchLimit && totalRecords < limit;
    }
}
