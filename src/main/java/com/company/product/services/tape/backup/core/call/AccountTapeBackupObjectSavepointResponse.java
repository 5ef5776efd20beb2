package com.company.product.services.tape.backup.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

/**
 * This class represents a response from accounting a tape backup savepoint
 */
public class AccountTapeBackupObjectSavepointResponse {
    /**
     * Stored savepoint
     */
    private Savepoint sp;

    /**
     * Getter for property 'sp'.
     *
     * @return Value for property 'sp'.
     */
    public Savepoint getSp() {
        return sp;
    }

    /**
     * Setter for property 'sp'.
     *
     * @param sp Value to set for property 'sp'.
     */
    public AccountTapeBackupObjectSavepointResponse setSp(Savepoint sp) {
        // Returns this so a caller can create the response and set the savepoint in one
        // expression.
        this.sp = sp;
        return this;
    }
}
