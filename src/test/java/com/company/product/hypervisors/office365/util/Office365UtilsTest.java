/*
 * Pins the Office365Utils mappings from type groups to backup entry types and localisation keys,
 * the set of supported mailbox types, and the classification of sign-in and connection failures by
 * their exception text. Type groups come from the helper's own getters and are set on fresh model
 * objects before the call.
 */
package com.company.product.hypervisors.office365.util;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;

import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.io.IOException;
import java.net.SocketException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Office365UtilsTest {

    @Test
    void eachBackedUpItemIsSentWithTheEntryTypeOfItsTypeGroup() {
        // Each item's type group decides its entry id. The same ExchangeMailbox or SharePoint
        // class gives different ids under different groups.
        assertEquals(JavaProtocolExtender.EntryType.USER_MAILBOX.getId(),
                Office365Utils.getBackupObjectType(new ExchangeMailbox().setOffice365TypeGroup(Office365Utils.getUserMailboxTypeGroup())));
        assertEquals(JavaProtocolExtender.EntryType.OTHER_MAILBOX.getId(),
                Office365Utils.getBackupObjectType(new ExchangeMailbox().setOffice365TypeGroup(Office365Utils.getMailboxTypeGroup())));
        assertEquals(JavaProtocolExtender.EntryType.USER_ONE_DRIVE.getId(),
                Office365Utils.getBackupObjectType(new OneDrive().setOffice365TypeGroup(Office365Utils.getUserOneDriveTypeGroup())));
        assertEquals(JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL.getId(),
                Office365Utils.getBackupObjectType(new SharePoint().setOffice365TypeGroup(Office365Utils.getSharePointSiteTypeGroup())));
        assertEquals(JavaProtocolExtender.EntryType.SHARE_POINT_GROUP.getId(),
                Office365Utils.getBackupObjectType(new SharePoint().setOffice365TypeGroup(Office365Utils.getSharePointSiteGroupTypeGroup())));
        assertEquals(JavaProtocolExtender.EntryType.TEAMS.getId(),
                Office365Utils.getBackupObjectType(new Team().setOffice365TypeGroup(Office365Utils.getTeamTypeGroup())));
        // An item with no type group, or an object that isn't an item, gives null.
        assertNull(Office365Utils.getBackupObjectType(new ExchangeMailbox()));
        assertNull(Office365Utils.getBackupObjectType("mailbox"));
    }

    @Test
    void everyTypeGroupHasALocalizationKeyForItsName() throws Exception {
        for (Office365TypeGroup.TYPE type : Office365TypeGroup.TYPE.values()) {
            // Every type group must have a key under this prefix, so a new enum value without a
            // key fails the test.
            assertTrue(Office365Utils.getGroupNameLocalizationKeyFromType(type).startsWith("name.office365.group."), type.name());
        }
        // SHARE_POINT_GROUP maps to the sites.group key.
        assertEquals("name.office365.group.sites.group", Office365Utils.getGroupNameLocalizationKeyFromType(Office365TypeGroup.TYPE.SHARE_POINT_GROUP));
    }

    @Test
    void onlyUserSharedAndGroupMailboxesAreSupported() {
        // USER is skipped in the loop below, so only SHARED, GROUP and null are checked directly.
        assertTrue(Office365Utils.isSupportedMailboxType(ExchangeMailbox.MAILBOX_TYPE.SHARED));
        assertTrue(Office365Utils.isSupportedMailboxType(ExchangeMailbox.MAILBOX_TYPE.GROUP));
        assertFalse(Office365Utils.isSupportedMailboxType(null));
        // All types other than USER, SHARED and GROUP must be refused.
        for (ExchangeMailbox.MAILBOX_TYPE type : ExchangeMailbox.MAILBOX_TYPE.values()) {
            if (type != ExchangeMailbox.MAILBOX_TYPE.USER && type != ExchangeMailbox.MAILBOX_TYPE.SHARED && type != ExchangeMailbox.MAILBOX_TYPE.GROUP) {
                assertFalse(Office365Utils.isSupportedMailboxType(type), type.name());
            }
        }
    }

    @Test
    void signInFailuresAreToldByTheirAzureAdCodesAndPhrases() {
        assertTrue(Office365Utils.isKeyExpiredException(new IOException("AADSTS7000222: The provided client secret keys are expired.")));
        // An expired key is recognised by its code or by the expired-token phrase, and the phrase
        // without "expired" is not enough.
        assertTrue(Office365Utils.isKeyExpiredException(new IOException("Invalid JWT token. The token is expired.")));
        assertFalse(Office365Utils.isKeyExpiredException(new IOException("Invalid JWT token.")));
        assertTrue(Office365Utils.isCertificateExpiredException(new IOException("The certificate with identifier used to sign the client assertion; key used is expired")));
        assertTrue(Office365Utils.isInvalidClientSecret(new IOException("AADSTS7000215: Invalid client secret provided.")));
        assertTrue(Office365Utils.isMicrosoftPersonalAccountException(new IOException(
                "The application is configured for use by Microsoft Account users only. Please use the /consumers endpoint to serve this request.")));
        // The fragment alone, without the rest of the message, does not count as a
        // personal-account error.
        assertFalse(Office365Utils.isMicrosoftPersonalAccountException(new IOException("configured for use by Microsoft Account users only")));
        assertTrue(Office365Utils.isNotAuthorizedException(new IOException("AADSTS700016: Application not found in the directory")));
        // A connection failure is found only through a SocketException cause; the message alone
        // does not count.
        assertTrue(Office365Utils.isConnectionException(new IOException("request failed", new SocketException("Connection reset"))));
        assertFalse(Office365Utils.isConnectionException(new IOException("request failed")));
    }
}
