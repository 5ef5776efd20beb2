/*
 * Carries either a DatabaseInfo or an ERROR value, and the constructor used decides which field is
 * filled.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.services.rts.rts.core.model.DatabaseInfo;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DatabaseInfoResult {
    private DatabaseInfo databaseInfo;
    private ERROR error;
    private boolean failed;

    public DatabaseInfoResult(DatabaseInfo databaseInfo) {
        this.databaseInfo = databaseInfo;
    }

    /**
     * Of the two constructors, only this one sets failed to true, so callers can test failed
     * rather than checking error for null.
     */
    public DatabaseInfoResult(ERROR error) {
        this.error = error;
        this.failed = true;
    }

    public enum ERROR {
        PERMISSIONS,
        STOPPED_INSTANCE
    }
}
