package com.company.product.services.authentication.core.ldap;

import com.company.product.dto.ImmutablePair;

import java.util.List;

import org.junit.jupiter.api.Test;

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

        // Mixing both separators makes the login ambiguous, so it is not a domain account and the
        // full text stays as the user name.
        assertFalse(LdapManagementService.isDomainAccount("CORP\\jdoe@corp.local"));
        assertEquals(new ImmutablePair<>("CORP\\jdoe@corp.local", null), LdapManagementService.extractUsernameAndDomain("CORP\\jdoe@corp.local"));
    }

    @Test
    void mappedGroupsAreComparedLowercasedAndTrimmedWithoutEmptyEntries() {
        // Each entry is trimmed and lowercased, and entries that are blank after trimming are
        // dropped, so " Backup Admins, ,DOMAIN users ," gives exactly two entries.
        assertEquals(List.of("backup admins", "domain users"), LdapManagementService.extractGroupsAsList(" Backup Admins, ,DOMAIN users ,"));
        // A null setting yields an empty list, not an exception.
        assertTrue(LdapManagementService.extractGroupsAsList(null).isEmpty());
        assertTrue(LdapManagementService.extractGroupsAsList(" , ").isEmpty());
    }
}
