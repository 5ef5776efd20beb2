/*
 * Per-object state for a federated backup copy. It adds to the base state the two federated flags
 * set by the initial action, plus the space required, the source savepoint, transporter-change
 * flags and a first-detect flag. Lombok strips the "is" prefix from the boolean fields, so the
 * setter for isSourceFederatedRepository is setSourceFederatedRepository. The chained setters
 * return this, which allows the builder-style chain in FederatedBackupCopyInitial.
 */
package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FederatedBackupCopyState extends FederatedBackupState {

    private boolean isSourceFederatedRepository;
    private boolean isTargetFederatedRepository;

    private long spaceRequired;
    private Savepoint sourceSavepoint;
    private boolean changeSourceTransporter;
    private boolean changeTargetTransporter;

    private boolean firstDetectMemberRun;

    @Override
    public String toString() {
        // The parent's fields are appended after this class's fields, through super.toString().
        return "FederatedBackupCopyState {" +
                ", spaceRequired=" + spaceRequired +
                ", sourceSavepoint=" + sourceSavepoint.toString() +
                ", changeSourceTransporter=" + changeSourceTransporter +
                ", changeTargetTransporter=" + changeTargetTransporter +
                ", firstDetectMemberRun=" + firstDetectMemberRun +
                ", isSourceFederatedRepository=" + isSourceFederatedRepository +
                ", isTargetFederatedRepository=" + isTargetFederatedRepository +
                super.toString() +
                '}';
    }
}
