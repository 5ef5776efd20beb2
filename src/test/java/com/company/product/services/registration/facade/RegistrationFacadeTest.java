/*
 * Checks through RunningProgram.call how checkUserEmailNonPublic tells addresses at public mail
 * domains from other addresses. The local call helper fixes the facade name to
 * RegistrationManagement.
 */
package com.company.product.services.registration.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The RegistrationManagement jobs through the running program's router.
 */
class RegistrationFacadeTest {

    private static String call(String method, String data) throws Exception {
        return RunningProgram.call("RegistrationManagement", method, data);
    }

    @Test
    void anAddressOfAPublicMailDomainIsNotACompanyAddress() throws Exception {
        // An address at a public mail domain gets false even when written in mixed case, and an
        // address at any other domain gets true.
        String publicDomain = call("checkUserEmailNonPublic", "[\"Someone@GMail.com\"]");
        assertTrue(publicDomain.contains("\"result\":false"), publicDomain);
        String company = call("checkUserEmailNonPublic", "[\"someone@example.org\"]");
        assertTrue(company.contains("\"result\":true"), company);
    }
}
