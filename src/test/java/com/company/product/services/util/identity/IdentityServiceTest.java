/*
 * Calls proposeUserLogin twice through the running program and checks that the two proposals
 * differ.
 */
package com.company.product.services.util.identity;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The proposed user names through the running program.
 */
class IdentityServiceTest {

    @Test
    void eachProposedUserNameIsNew() throws Exception {
        String first = RunningProgram.call("AuthenticationManagement", "proposeUserLogin", "[]");
        // The result must pair an admin name and a guest name, each a fixed prefix followed by
        // digits.
        assertTrue(first.matches(".*\"result\":\\{\"admin\":\"admin\\d+\",\"guest\":\"guest\\d+\"}.*"), first);
        // A second call must give a different answer, so a proposal is never handed out twice in a
        // row.
        assertNotEquals(first, RunningProgram.call("AuthenticationManagement", "proposeUserLogin", "[]"));
    }
}
