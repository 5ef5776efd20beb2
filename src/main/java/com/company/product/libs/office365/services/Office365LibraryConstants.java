package com.company.product.libs.office365.services;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The application permissions that the Microsoft 365 services need. The Microsoft Graph ones are
 * the role values found in the app-only access token; the last two belong to the Exchange Online
 * and the SharePoint Online applications.
 */
public final class Office365LibraryConstants {

    private Office365LibraryConstants() {
    }

    public static final List<String> USER_MAILBOX_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "User.Read.All", "Mail.ReadWrite", "Calendars.ReadWrite", "Contacts.ReadWrite"));

    public static final List<String> GROUP_MAILBOX_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "Group.ReadWrite.All", "User.Read.All"));

    public static final List<String> OPTIONAL_MAILBOX_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "MailboxSettings.Read"));

    public static final List<String> ONE_DRIVE_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "User.Read.All", "Files.ReadWrite.All"));

    public static final List<String> SHARE_POINT_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "Sites.FullControl.All", "Group.Read.All", "User.Read.All"));

    public static final List<String> TEAM_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "Group.ReadWrite.All", "Team.ReadBasic.All", "Channel.ReadBasic.All", "TeamMember.Read.All", "User.Read.All"));

    public static final List<String> OPTIONAL_EXCHANGE_ONLINE_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "full_access_as_app"));

    public static final List<String> OPTIONAL_SHAREPOINT_ONLINE_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "Sites.FullControl.All"));
}
