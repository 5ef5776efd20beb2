/*
 * Abstract base of FileLevelRecoveryRequest and NasRecoveryRequest, holding the session, the
 * recovery type and the export location.
 */
package com.company.product.api.services.recovery.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A recovery of items of a session: to their original place, to a custom one, or exported.
 */
@Data
@Accessors(chain = true)
public abstract class CommonRecoveryRequest {

    public enum RecoveryType {
        ORIGINAL,
        CUSTOM,
        EXPORT
    }

    public enum ExportLocation {
        CIFS,
        NFS,
        LOCAL
    }

    public enum OverwriteBehaviour {
        OVERWRITE,
        SKIP,
        RENAME
    }

    /**
     * Lombok's chained setters here return CommonRecoveryRequest, so in a subclass chain, call the
     * subclass's own setters before these.
     */
    private String sessionUuid;

    private RecoveryType recoveryType;

    private ExportLocation location;
}
