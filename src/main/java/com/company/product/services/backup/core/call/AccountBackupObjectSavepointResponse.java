/*
 * Result holder for one core Savepoint, null until setSp runs; setSp returns this for chaining.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

public class AccountBackupObjectSavepointResponse {


    private Savepoint sp;


    public Savepoint getSp() {
        return sp;
    }

    public AccountBackupObjectSavepointResponse setSp(Savepoint sp) {
        this.sp = sp;
        return this;
    }
}
