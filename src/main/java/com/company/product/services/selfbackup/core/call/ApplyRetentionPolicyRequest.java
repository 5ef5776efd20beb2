/*
 * Holds the optional list of repositories for a retention run. The request does no work itself and
 * only returns the list it was built with.
 */
package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

/**
 * Removes the self-backup savepoints beyond the retention on the given repositories; null means
 * every self-backup target.
 */
public class ApplyRetentionPolicyRequest extends AsyncSupportedRequest {

    /**
     * Kept as passed, without a copy. A null stays null and is not turned into an empty list.
     */
    private final List<BackupRepository> targets;

    public ApplyRetentionPolicyRequest(@N List<BackupRepository> targets) {
        this.targets = targets;
    }

    public List<BackupRepository> getTargets() {
        return targets;
    }
}
