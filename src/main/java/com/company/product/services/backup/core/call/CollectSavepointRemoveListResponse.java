/*
 * Result that maps each backup object to a list of savepoints and carries a separate count of
 * uncorrupted savepoints, both fixed in the constructor with only getters exposed.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Map;

public class CollectSavepointRemoveListResponse {


    private Map<BackupObject, List<Savepoint>> savepoints;

    /**
     * Passed in by the caller rather than computed from the map's lists.
     */
    private int uncorruptedSavepointCount;


    public CollectSavepointRemoveListResponse(Map<BackupObject, List<Savepoint>> savepoints, int uncorruptedSavepointCount) {
        this.savepoints = savepoints;
        this.uncorruptedSavepointCount = uncorruptedSavepointCount;
    }

    public Map<BackupObject, List<Savepoint>> getSavepoints() {
        return savepoints;
    }

    public int getUncorruptedSavepointCount() {
        return uncorruptedSavepointCount;
    }
}
