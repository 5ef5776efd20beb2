/*
 * Result of counting full savepoints as corrupted or healthy, together with the last savepoint
 * seen in each group. Only getters are generated, so all values stay fixed after construction.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Getter;

@Getter
public class CollectFullSavepointsCorruptionStateResponse {
    private int corrupted;
    private int healthy;
    /**
     * Either savepoint may be null when its group is empty; the constructor accepts null.
     */
    private final Savepoint lastCorruptedSp;
    private final Savepoint lastUncorruptedSp;

    public CollectFullSavepointsCorruptionStateResponse(int corrupted, int healthy, Savepoint lastCorruptedSp, Savepoint lastUncorruptedSp) {
        this.corrupted = corrupted;
        this.healthy = healthy;
        this.lastCorruptedSp = lastCorruptedSp;
        this.lastUncorruptedSp = lastUncorruptedSp;
    }

}
