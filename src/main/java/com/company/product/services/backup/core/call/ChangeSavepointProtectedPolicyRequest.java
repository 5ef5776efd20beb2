/*
 * Request naming a list of savepoints by vidList, the protected policy to apply, and a Joda expiry
 * time, filled in by chained setters that each return this.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import org.joda.time.DateTime;

public class ChangeSavepointProtectedPolicyRequest {

    /**
     * The caller's list reference is kept, not copied, so later changes to it show through
     * getVidList.
     */
    private List<String> vidList;

    private Savepoint.PROTECTED_POLICY protectedPolicy;

    /**
     * Null until set; nothing here checks it against the chosen policy.
     */
    private DateTime expired;


    public List<String> getVidList() {
        return vidList;
    }

    public ChangeSavepointProtectedPolicyRequest setVidList(List<String> vidList) {
        this.vidList = vidList;
        return this;
    }

    public Savepoint.PROTECTED_POLICY getProtectedPolicy() {
        return protectedPolicy;
    }

    public ChangeSavepointProtectedPolicyRequest setProtectedPolicy(Savepoint.PROTECTED_POLICY protectedPolicy) {
        this.protectedPolicy = protectedPolicy;
        return this;
    }

    public DateTime getExpired() {
        return expired;
    }

    public ChangeSavepointProtectedPolicyRequest setExpired(DateTime expired) {
        this.expired = expired;
        return this;
    }
}
