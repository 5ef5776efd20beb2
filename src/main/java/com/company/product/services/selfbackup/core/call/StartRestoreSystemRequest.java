/*
 * Requests a system restore from a savepoint, choosing whether custom state is reset and carrying
 * an optional protection password. All three values are fixed at construction and can only be read
 * afterwards.
 */
package com.company.product.services.selfbackup.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

public class StartRestoreSystemRequest extends AsyncSupportedRequest {

    private Savepoint savepoint;

    private boolean resetCustomState;

    private String protectionPassword;

    public StartRestoreSystemRequest(Savepoint savepoint, boolean resetCustomState, @N String protectionPassword) {
        this.savepoint = savepoint;
        this.resetCustomState = resetCustomState;
        this.protectionPassword = protectionPassword;
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }

    public boolean isResetCustomState() {
        return resetCustomState;
    }

    public String getProtectionPassword() {
        return protectionPassword;
    }

    @Override
    public String toString() {
        // The protection password appears only as an encrypted flag, true when it is non-null. The
        // fields are joined with empty separators, so they run together in the output.
        return
                "StartRestoreSystemRequest{" + "\n" +
                        "savepoint=" + savepoint + "" +
                        "resetCustomState=" + resetCustomState + "" +
                        "encrypted=" + (protectionPassword != null) + "}"
                + " " + super.toString();
    }
}
