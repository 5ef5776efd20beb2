/*
 * Holds the outcome of a call as a failure flag, a reason text and optional session and request
 * UUIDs. Static factories build the common cases: success sets an empty reason, and failed takes
 * its reason from Utils.getDescription applied to a CommonException.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.utils.Utils;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Data
@Accessors(chain = true)
public class RecoveryResponse {
    /**
     * Starts false, so the public no-arg constructor yields a non-failed response whose reason is
     * null.
     */
    private boolean isFailed = false;
    private String reason;
    private String sessionUuid;
    private String requestUuid;

    public RecoveryResponse(boolean isFailed, String reason) {
        this.isFailed = isFailed;
        this.reason = reason;
    }

    public RecoveryResponse(boolean isFailed, String reason, String sessionUuid, String requestUuid) {
        this.isFailed = isFailed;
        this.reason = reason;
        this.sessionUuid = sessionUuid;
        this.requestUuid = requestUuid;
    }

    /**
     * Leaves reason null, unlike success(), which sets it to an empty string.
     */
    public RecoveryResponse(boolean isFailed) {
        this.isFailed = isFailed;
    }

    public static RecoveryResponse success(String sessionUuid, String requestUuid) {
        return new RecoveryResponse(false, "", sessionUuid, requestUuid);
    }

    public static RecoveryResponse success() {
        return new RecoveryResponse(false, "");
    }

    public static RecoveryResponse failed(CommonException ex) {
        return new RecoveryResponse(true, Utils.getDescription(ex));
    }

    /**
     * Same as failed(ex), but also keeps the session and request UUIDs.
     */
    public static RecoveryResponse failed(CommonException ex, String sessionUuid, String requestUuid) {
        return new RecoveryResponse(true, Utils.getDescription(ex), sessionUuid, requestUuid);
    }
}
