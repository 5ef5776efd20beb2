package com.company.product.services.authentication.core.ldap;

import com.company.product.dto.ImmutablePair;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.util.logging.core.AlerterImpl;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LdapManagementServiceTest {

    @Test
    void aDomainLoginIsSplitIntoUserAndDomainInBothNotations() {
        assertTrue(LdapManagementService.isDomainAccount("CORP\\jdoe"));
        assertEquals(new ImmutablePair<>("jdoe", "CORP"), LdapManagementService.extractUsernameAndDomain("CORP\\jdoe"));

        assertTrue(LdapManagementService.isDomainAccount("jdoe@corp.local"));
        assertEquals(new ImmutablePair<>("jdoe", "corp.local"), LdapManagementService.extractUsernameAndDomain("jdoe@corp.local"));
    }

    @Test
    void aLocalOrAmbiguousLoginKeepsItsNameAndHasNoDomain() {
        assertFalse(LdapManagementService.isDomainAccount("admin"));
        assertEquals(new ImmutablePair<>("admin", null), LdapManagementService.extractUsernameAndDomain("admin"));

        assertFalse(LdapManagementService.isDomainAccount("CORP\\jdoe@corp.local"));
        assertEquals(new ImmutablePair<>("CORP\\jdoe@corp.local", null), LdapManagementService.extractUsernameAndDomain("CORP\\jdoe@corp.local"));
    }

    @Test
    void mappedGroupsAreComparedLowercasedAndTrimmedWithoutEmptyEntries() {
        assertEquals(List.of("backup admins", "domain users"), LdapManagementService.extractGroupsAsList(" Backup Admins, ,DOMAIN users ,"));
        assertTrue(LdapManagementService.extractGroupsAsList(null).isEmpty());
        assertTrue(LdapManagementService.extractGroupsAsList(" , ").isEmpty());
    }

    @Test
    void preferredGroupsThatCannotBeSearchedAreReportedAsNotFound() {
        LdapManagementService service = new LdapManagementService()
                .setAlerter(new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null));
        LdapContext failing = (LdapContext) Proxy.newProxyInstance(LdapContext.class.getClassLoader(), new Class[]{LdapContext.class},
                (proxy, method, args) -> {
                    throw new NamingException("the domain controller refused the search");
                });
        LdapConnection connection = new LdapConnection("corp.local", "jdoe", "ldap://localhost", failing);
        assertEquals(List.of("backup admins", "domain users"), service.getNonExistingGroups(connection, "Backup Admins,Domain Users"));
    }
}
