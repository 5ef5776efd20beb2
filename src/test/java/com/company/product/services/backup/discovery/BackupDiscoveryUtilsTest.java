/*
 * Feeds plugin RepositoryResponse objects to BackupDiscoveryUtils.handlePluginCallResult and
 * checks the RepositoryCallResponse it builds. Each plugin error becomes the result of the same
 * name, with the retry flag carried over. A successful response is OK whatever error it holds, and
 * an unsuccessful one without an error is OTHER.
 */
package com.company.product.services.backup.discovery;

import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackupDiscoveryUtilsTest {

    @Test
    void eachPluginErrorKeepsItsMeaningAndTheRetryFlag() throws Exception {
        // The loop compares names across every constant, so a REPOSITORY_CALL_ERROR added without
        // a same-named result makes this test fail.
        for (REPOSITORY_CALL_ERROR error : REPOSITORY_CALL_ERROR.values()) {
            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(new RepositoryResponse(error).setRetry(true));
            assertEquals(error.name(), response.getResult().name());
            assertTrue(response.isCanRetry());
        }
    }

    @Test
    void successWinsOverAnErrorAndAFailureWithoutErrorIsOther() throws Exception {
        // A response built without setSuccess is handled as successful here: the REPO_CORRUPTED
        // error it carries is ignored and retry stays false.
        RepositoryCallResponse success = BackupDiscoveryUtils.handlePluginCallResult(
                new RepositoryResponse().setError(REPOSITORY_CALL_ERROR.REPO_CORRUPTED));
        assertEquals(REPOSITORY_RESULT.OK, success.getResult());
        assertFalse(success.isCanRetry());

        assertEquals(REPOSITORY_RESULT.OTHER, BackupDiscoveryUtils.handlePluginCallResult(new RepositoryResponse().setSuccess(false)).getResult());
        assertThrows(BackupDiscoveryServiceException.class, () -> BackupDiscoveryUtils.handlePluginCallResult(null));
    }
}
