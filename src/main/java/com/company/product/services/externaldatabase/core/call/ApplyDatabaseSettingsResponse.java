/*
 * Result of applying database settings, built only through its two factories so isConnected and
 * reason always match: fail keeps the given reason, succeed uses an empty one.
 */
package com.company.product.services.externaldatabase.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
public class ApplyDatabaseSettingsResponse {

    /** database settings were applied successfully */
    private boolean isConnected;

    /** filled when something is wrong */
    private String reason;

    /**
     * Private, so callers must use fail or succeed.
     */
    private ApplyDatabaseSettingsResponse() {}

    public static ApplyDatabaseSettingsResponse fail(String reason) {
        return new ApplyDatabaseSettingsResponse().setConnected(false).setReason(reason);
    }

    public static ApplyDatabaseSettingsResponse succeed() {
        return new ApplyDatabaseSettingsResponse().setConnected(true).setReason("");
    }
}
