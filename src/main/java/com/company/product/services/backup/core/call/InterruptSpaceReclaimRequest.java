/*
 * Plain data with two fields, a BackupRepository in br and a free-text reason, plus Lombok
 * accessors and chaining setters. It extends no request base class.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Stops a space reclaim that may be interrupted, so that the repository can serve a recovery or a
 * job. The reason names who asks, for the log.
 */
@Data
@Accessors(chain = true)
public class InterruptSpaceReclaimRequest {
    private BackupRepository br;
    private String reason;
}
