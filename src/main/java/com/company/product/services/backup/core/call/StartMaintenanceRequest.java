/*
 * Mutable request to start maintenance on a backup repository with a deadline. Its switches cover
 * self-healing, space reclamation, backup verification and interrupting space reclamation, and all
 * of them default to false. Its setters chain.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Setter
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class StartMaintenanceRequest extends AsyncSupportedRequest {
    private BackupRepository br;
    private DateTime deadline;
    protected boolean selfHealing;
    protected boolean spaceReclaim;
    protected boolean verifyBackups;
    protected boolean interruptSpaceReclaim;
}
