/*
 * Immutable result of an encryption-state check: whether the target is encrypted, an encryption
 * state paired with a password state, and whether a password can be supplied. The no-argument
 * constructor builds the unencrypted case, and the other constructor takes all three values.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;

import lombok.Getter;

@Getter
public class CheckEncryptionStateResponse {
    private final boolean isEncrypted;
    private final Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState;
    private final boolean canProvidePassword;

    /**
     * Default answer: not encrypted, password state not applicable, and no password can be
     * provided.
     */
    public CheckEncryptionStateResponse() {
        isEncrypted = false;
        encryptionState = new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.NOT_ENCRYPTED,
                RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_APPLICABLE);
        canProvidePassword = false;
    }

    public CheckEncryptionStateResponse(boolean isEncrypted, Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState, boolean canProvidePassword) {
        this.isEncrypted = isEncrypted;
        this.encryptionState = encryptionState;
        this.canProvidePassword = canProvidePassword;
    }

    /**
     * Returns the same flag as the Lombok getter, under a shorter name.
     */
    public boolean canProvidePassword() {
        return canProvidePassword;
    }
}
