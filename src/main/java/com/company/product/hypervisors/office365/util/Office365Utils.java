/*
 * Static helpers for the Office 365 hypervisor code: they classify exceptions from Graph,
 * SharePoint Online and OAuth2 calls by exception type, error code or message text, and map a root
 * cause to a Hierarchical condition. They also build ExchangeGraphService instances from a
 * discovery item's tenant, client and credential settings. The entity overloads of
 * createExchangeService reattach a mailbox, drive, site or team inside a GenericResolver read and
 * delegate to the discovery-item overload, which loads certificate data through getCertificateInfo
 * when certificate auth is chosen. The remaining methods build Office365TypeGroup values, label
 * Graph model objects for display, and map type groups to JavaProtocolExtender entry type ids. All
 * fields are static final constants, so no state is shared between calls.
 */
package com.company.product.hypervisors.office365.util;

import com.company.product.hypervisors.office365.discovery.core.exception.InsufficientPermissionsException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.libs.office365.services.graph.exception.NotConsentedClientIdException;
import com.company.product.libs.office365.services.graph.exception.OAuth2ClientCredentialInvalidException;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.Utils;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.User;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.lang.reflect.Field;
import java.net.SocketException;
import java.util.Objects;

import javax.net.ssl.SSLException;

import org.springframework.util.CollectionUtils;

public class Office365Utils {

    /**
     * Compared with GraphServiceException.getResponseCode in resolveCondition to tell a missing
     * object apart from other failures.
     */
    private static final int HTTP404 = 404;
    /**
     * Singular labels returned by getClassName; the plural set further down is returned by
     * getPluralClassName for the same types.
     */
    private final static String EXCHANGE_MAILBOX = "Exchange mailbox";
    private final static String ONE_DRIVE = "OneDrive";
    private final static String TEAM = "Team";

    private final static String GROUP = "Group";

    private final static String EXCHANGE_MAILBOXES = "Exchange mailboxes";
    private final static String ONE_DRIVES = "OneDrives";
    private final static String TEAMS = "Teams";
    private final static String SHARE_POINT = "SharePoint site";
    private final static String SHARE_POINTS = "SharePoint sites";
    private final static String GROUPS = "Groups";

    /**
     * Each *_LK field must keep the name <TYPE>_GROUP_NAME_LK for an Office365TypeGroup.TYPE
     * constant, because getGroupNameLocalizationKeyFromType finds it by reflection; renaming one
     * breaks that lookup.
     */
    private static final String MAILBOX_GROUP_NAME = "Mailboxes";
    private static final String MAILBOX_GROUP_NAME_LK = "name.office365.group.mailboxes";
    private static final String USER_MAILBOX_GROUP_NAME = "User Mailboxes";
    private static final String USER_MAILBOX_GROUP_NAME_LK = "name.office365.group.mailboxes.user";
    private static final String GROUP_MAILBOX_GROUP_NAME = "Group Mailboxes";
    private static final String GROUP_MAILBOX_GROUP_NAME_LK = "name.office365.group.mailboxes.group";
    private static final String OTHER_MAILBOX_GROUP_NAME = "Other Mailboxes";
    private static final String OTHER_MAILBOX_GROUP_NAME_LK = "name.office365.group.mailboxes.other";

    private static final String ONE_DRIVE_GROUP_NAME = "OneDrives";
    private static final String ONE_DRIVE_GROUP_NAME_LK = "name.office365.group.onedrives";
    private static final String USER_DRIVE_GROUP_NAME = "User OneDrives";
    private static final String USER_DRIVE_GROUP_NAME_LK = "name.office365.group.onedrives.user";
    private static final String GROUP_DRIVE_GROUP_NAME = "Group OneDrives";
    private static final String GROUP_DRIVE_GROUP_NAME_LK = "name.office365.group.onedrives.group";

    private static final String SHARE_POINT_SITE_GROUP_NAME = "Sites";
    private static final String SHARE_POINT_SITE_GROUP_NAME_LK = "name.office365.group.sites";
    private static final String SHARE_POINT_PERSONAL_GROUP_NAME = "Personal Sites";
    private static final String SHARE_POINT_PERSONAL_GROUP_NAME_LK = "name.office365.group.sites.personal";
    private static final String SHARE_POINT_NON_PERSONAL_GROUP_NAME = "Non-Personal Sites";
    private static final String SHARE_POINT_NON_PERSONAL_GROUP_NAME_LK = "name.office365.group.sites.non-personal";
    private static final String TEAM_GROUP_NAME = "Teams";
    private static final String TEAM_GROUP_NAME_LK = "name.office365.group.team";
    private static final String SHARE_POINT_GROUP_GROUP_NAME = "Group Sites";
    private static final String SHARE_POINT_GROUP_GROUP_NAME_LK = "name.office365.group.sites.group";


    /**
     * True for a Graph error whose service error code contains InvalidAuthenticationToken, for
     * OAuth2ClientCredentialInvalidException, or for any throwable whose message contains either
     * AADSTS code; since && binds tighter than ||, each null check guards only its own contains
     * test.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return (t instanceof GraphServiceException
        && ((GraphServiceException) t).getServiceError().code.contains("InvalidAuthenticationToken"))
                || t instanceof OAuth2ClientCredentialInvalidException
                || Objects.nonNull(t.getMessage()) && t.getMessage().contains("AADSTS90002")
                || Objects.nonNull(t.getMessage()) && t.getMessage().contains("AADSTS700016");
    }

    /**
     * Only two exact type-and-text pairs match: a SharePoint Online error naming EnabledMfaError,
     * or an OAuth2 credential error carrying AADSTS50076; the same text on any other exception
     * type gives false.
     */
    public static boolean isEnabledMfaException(Throwable t) {
        return (t instanceof SharePointOnlineServiceException
                && t.getMessage().contains("EnabledMfaError"))
                || (t instanceof OAuth2ClientCredentialInvalidException
                && t.getMessage().contains("AADSTS50076"));
    }

    /**
     * Denial is recognised from a Graph service error code containing Authorization_RequestDenied
     * or from InsufficientPermissionsException; unlike isNotAuthorizedException, no message text
     * is inspected.
     */
    public static boolean isAccessDeniedException(Throwable t) {
        return (t instanceof GraphServiceException
                && ((GraphServiceException) t).getServiceError().code.contains("Authorization_RequestDenied"))
                || (t instanceof InsufficientPermissionsException);
    }

    /**
     * The result is whatever SharePointUtils decides for SharePoint-specific authorization
     * failures; no extra checks are added here.
     */
    public static boolean isNotAuthorizedSharePointException(Throwable t) {
        return SharePointUtils.isNotAuthorizedException(t);
    }

    public static boolean isAccessDeniedSharePointException(Throwable t) {
        return SharePointUtils.isAccessDeniedException(t);
    }

    /**
     * Inspects the service error message, not its code, for the text SPO license; other exception
     * types are never treated as licensing failures.
     */
    public static boolean isNotLicensedException(Throwable t) {
        return t instanceof GraphServiceException
                && ((GraphServiceException) t).getServiceError().message.contains("SPO license");
    }

    /**
     * A null throwable or message gives false; otherwise an expired key is recognised either by
     * both JWT phrases in one message or by AADSTS7000222 alone.
     */
    public static boolean isKeyExpiredException(Throwable t) {
        return t != null && t.getMessage() != null &&
                (t.getMessage().contains("Invalid JWT token") && t.getMessage().contains("The token is expired")
                        || t.getMessage().contains("AADSTS7000222"));
    }

    /**
     * Both phrases must appear in the same message; a message mentioning only certificate, or only
     * key used is expired, returns false.
     */
    public static boolean isCertificateExpiredException(Throwable t) {
        return t != null && t.getMessage() != null &&
                (t.getMessage().contains("certificate") &&
                        t.getMessage().contains("key used is expired"));
    }

    /**
     * Same null handling and two-phrase rule as isCertificateExpiredException, but the second
     * phrase reports a client assertion not registered on the application.
     */
    public static boolean isCertificateInvalidException(Throwable t) {
        return t != null && t.getMessage() != null &&
                (t.getMessage().contains("certificate") &&
                        t.getMessage().contains("client assertion is not registered on application"));
    }

    /**
     * A rejected client secret is recognised only by AADSTS7000215 in the message; a null
     * throwable or message gives false.
     */
    public static boolean isInvalidClientSecret(Throwable t) {
        return t != null && t.getMessage() != null &&
                t.getMessage().contains("AADSTS7000215");
    }

    /**
     * A plain type test on the given throwable; causes are not examined, so this exception wrapped
     * inside another one is not detected.
     */
    public static boolean isNotConsentedClienIdException(Throwable t) {
        return t instanceof NotConsentedClientIdException;
    }

    /**
     * Only the root cause from Utils.getRootCause is tested, so a SocketException or SSLException,
     * or a subclass of either, wrapped several levels deep still counts as a connection failure.
     */
    public static boolean isConnectionException(Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        return rootCause instanceof SocketException || rootCause instanceof SSLException;
    }

    /**
     * Starts from INACCESSIBLE and switches to NOT_FOUND only when the root cause is a
     * GraphServiceException with response code 404; for example, a wrapped Graph 403 or a
     * non-Graph root cause stays INACCESSIBLE.
     */
    public static Hierarchical.CONDITION resolveCondition(Throwable throwable) {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;
        Throwable cause = Utils.getRootCause(throwable);
        if (cause instanceof GraphServiceException) {
            int errCode = ((GraphServiceException) cause).getResponseCode();
            if (errCode == HTTP404) {
                condition = Hierarchical.CONDITION.NOT_FOUND;
            }
        }
        return condition;
    }

    /**
     * Passes the tenant id, the client id and exactly one credential: with certificate auth the
     * secret slot is null and certificate data is loaded through gr; otherwise the secret is
     * passed and the certificate slot is null.
     */
    public static ExchangeGraphService createExchangeService(GenericResolver gr, Office365DiscoveryItem di, LoggerInfo loggerInfo) {
        boolean isUseCertificate = di.getAuthType().isCertificate();
        ExchangeGraphHostInfo exchangeGraphHostInfo = new ExchangeGraphHostInfo(
                di.getTenantId(),
                di.getClientId(),
                isUseCertificate ? null : di.getClientSecret(),
                isUseCertificate ? getCertificateInfo(gr, di.getClientCertificateVid()) : null
        );
        return new ExchangeGraphService(exchangeGraphHostInfo, loggerInfo);
    }

    /**
     * Resolves the Certificate entity by the id taken from the vid and copies its name,
     * certificate body and password into a CertificateInfo; a null resolver or a null or empty vid
     * is rejected before any lookup.
     */
    public static CertificateInfo getCertificateInfo(GenericResolver gr, String certificateVid) {
        try {
            if (gr == null || certificateVid == null || certificateVid.isEmpty()) {
                throw new RuntimeException("Cannot get certificate info for the Cert VID:" + certificateVid);
            }
            Certificate certificate = gr.get(Certificate.class, InventoryTypeService.getIdFromVid(certificateVid));
            return new CertificateInfo(
                    certificate.getName(),
                    certificate.getCertificate(),
                    certificate.getPassword()
            );
        } catch (Throwable t) {
            // The precondition RuntimeException and any lookup failure, including a
            // NullPointerException from a null Certificate, are rethrown wrapped in a new
            // RuntimeException, so callers find the original as its cause.
            throw new RuntimeException(t);
        }
    }

    /**
     * Reattaches the mailbox through gr inside gr.readAndReturn and reads the discovery item from
     * the reattached copy, so entity access and the certificate lookup in the delegated overload
     * run within that one read call.
     */
    public static ExchangeGraphService createExchangeService(final GenericResolver gr,
                                                             final ExchangeMailbox mb,
                                                             final LoggerInfo loggerInfo) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ExchangeMailbox localMb = gr.reattach(mb);
                // The unchecked cast to T lets the generic closure hand back the service; the
                // value from readAndReturn is then returned as ExchangeGraphService by inference.
                return (T) createExchangeService(gr, localMb.getDiscoveryItem(), loggerInfo);
            }
        });
    }

    /**
     * Same reattach-and-delegate pattern for a OneDrive; this execute declares no checked
     * exception, yet the method still propagates any exception thrown by readAndReturn.
     */
    public static ExchangeGraphService createExchangeService(final GenericResolver gr,
                                                             final OneDrive od,
                                                             final LoggerInfo loggerInfo) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                OneDrive localOd = gr.reattach(od);
                return (T) createExchangeService(gr, localOd.getDiscoveryItem(), loggerInfo);
            }
        });
    }

    /**
     * SharePoint counterpart of the reattach-and-delegate overloads above.
     */
    public static ExchangeGraphService createExchangeService(final GenericResolver gr,
                                                             final SharePoint sharePoint,
                                                             final LoggerInfo loggerInfo) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                SharePoint localSharePoint = gr.reattach(sharePoint);
                return (T) createExchangeService(gr, localSharePoint.getDiscoveryItem(), loggerInfo);
            }
        });
    }

    /**
     * Team here is the discovery model type, not the Graph Team checked in getClassName.
     */
    public static ExchangeGraphService createExchangeService(final GenericResolver gr,
                                                             final Team team,
                                                             final LoggerInfo loggerInfo) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Team localTeam = gr.reattach(team);
                return (T) createExchangeService(gr, localTeam.getDiscoveryItem(), loggerInfo);
            }
        });
    }

    /**
     * Each type group factory returns a new Office365TypeGroup holding its type, default display
     * name and localization key, so callers may change the result without affecting other callers.
     */
    public static Office365TypeGroup getMailboxTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.MAILBOX)
                .setName(Office365Utils.MAILBOX_GROUP_NAME)
                .setLocalizationKey(Office365Utils.MAILBOX_GROUP_NAME_LK);
    }

    public static Office365TypeGroup getUserMailboxTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.USER_MAILBOX)
                .setName(Office365Utils.USER_MAILBOX_GROUP_NAME)
                .setLocalizationKey(Office365Utils.USER_MAILBOX_GROUP_NAME_LK);
    }

    public static Office365TypeGroup getGroupMailboxTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.GROUP_MAILBOX)
                .setName(Office365Utils.GROUP_MAILBOX_GROUP_NAME)
                .setLocalizationKey(Office365Utils.GROUP_MAILBOX_GROUP_NAME_LK);
    }

    public static Office365TypeGroup getOtherMailboxTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.OTHER_MAILBOX)
                .setName(Office365Utils.OTHER_MAILBOX_GROUP_NAME)
                .setLocalizationKey(Office365Utils.OTHER_MAILBOX_GROUP_NAME_LK);
    }

    public static Office365TypeGroup getOneDriveTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.ONE_DRIVE)
                .setName(Office365Utils.ONE_DRIVE_GROUP_NAME)
                .setLocalizationKey(Office365Utils.ONE_DRIVE_GROUP_NAME_LK);
    }

    public static Office365TypeGroup getUserOneDriveTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.USER_DRIVE)
                .setName(Office365Utils.USER_DRIVE_GROUP_NAME)
                .setLocalizationKey(Office365Utils.USER_DRIVE_GROUP_NAME_LK);
    }

    public static Office365TypeGroup getGroupOneDriveTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.GROUP_DRIVE)
                .setName(Office365Utils.GROUP_DRIVE_GROUP_NAME)
                .setLocalizationKey(Office365Utils.GROUP_DRIVE_GROUP_NAME_LK);
    }

    public static Office365TypeGroup getSharePointSiteTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.SHARE_POINT_SITE)
                .setName(Office365Utils.SHARE_POINT_SITE_GROUP_NAME)
                .setLocalizationKey(Office365Utils.SHARE_POINT_SITE_GROUP_NAME_LK);
    }

    public static Office365TypeGroup getSharePointPersonalTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.SHARE_POINT_PERSONAL)
                .setName(Office365Utils.SHARE_POINT_PERSONAL_GROUP_NAME)
                .setLocalizationKey(Office365Utils.SHARE_POINT_PERSONAL_GROUP_NAME_LK);
    }

    public static Office365TypeGroup getSharePointNonPersonalTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.SHARE_POINT_NON_PERSONAL)
                .setName(Office365Utils.SHARE_POINT_NON_PERSONAL_GROUP_NAME)
                .setLocalizationKey(Office365Utils.SHARE_POINT_NON_PERSONAL_GROUP_NAME_LK);
    }

    public static Office365TypeGroup getTeamTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.TEAM)
                .setName(Office365Utils.TEAM_GROUP_NAME)
                .setLocalizationKey(Office365Utils.TEAM_GROUP_NAME_LK);
    }

    public static Office365TypeGroup getSharePointSiteGroupTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.SHARE_POINT_GROUP)
                .setName(Office365Utils.SHARE_POINT_GROUP_GROUP_NAME)
                .setLocalizationKey(Office365Utils.SHARE_POINT_GROUP_GROUP_NAME_LK);
    }

    /**
     * Checks the Graph model types in a fixed order and returns the singular label of the first
     * match; null or any other type gives an empty string, while a Site, for example, gives
     * SharePoint site.
     */
    public static String getClassName(final Object object) {
        if (object instanceof User) {
            return EXCHANGE_MAILBOX;
        }
        else if (object instanceof Drive) {
            return ONE_DRIVE;
        }
        else if (object instanceof com.microsoft.graph.models.Team) {
            return TEAM;
        }
        else if (object instanceof Site) {
            return SHARE_POINT;
        }
        else if (object instanceof Group) {
            return GROUP;
        }
        else return "";
    }

    /**
     * Plural counterpart of getClassName with the same order of checks; a Drive gives OneDrives,
     * and null or an unmatched object gives an empty string.
     */
    public static String getPluralClassName(final Object object) {
        if (object instanceof User) {
            return EXCHANGE_MAILBOXES;
        }
        else if (object instanceof Drive) {
            return ONE_DRIVES;
        }
        else if (object instanceof com.microsoft.graph.models.Team) {
            return TEAMS;
        }
        else if (object instanceof Site) {
            return SHARE_POINTS;
        }
        else if (object instanceof Group) {
            return GROUPS;
        }
        else return "";
    }

    /**
     * Reads the type group from a SharePoint, ExchangeMailbox, OneDrive or discovery Team and maps
     * it to a backup entry type id; any other object, a null type group, or a type without a case
     * returns null.
     */
    public static Integer getBackupObjectType(final Object object) {
        Office365TypeGroup typeGroup = null;

        if (object instanceof SharePoint) {
            typeGroup = ((SharePoint) object).getOffice365TypeGroup();
        } else if (object instanceof ExchangeMailbox) {
            typeGroup = ((ExchangeMailbox) object).getOffice365TypeGroup();
        } else if (object instanceof OneDrive) {
            typeGroup = ((OneDrive) object).getOffice365TypeGroup();
        } else if (object instanceof Team) {
            typeGroup = ((Team) object).getOffice365TypeGroup();
        }
        if (Objects.nonNull(typeGroup)) {
            // Several groups share one id: SHARE_POINT_SITE maps like non-personal, MAILBOX like
            // other mailbox, ONE_DRIVE like user drive; GROUP_DRIVE has no case and reaches the
            // final null.
            switch (typeGroup.getType()) {
                case SHARE_POINT_SITE:
                case SHARE_POINT_NON_PERSONAL:
                    return JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL.getId();
                case SHARE_POINT_PERSONAL:
                    return JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL.getId();
                case SHARE_POINT_GROUP:
                    return JavaProtocolExtender.EntryType.SHARE_POINT_GROUP.getId();
                case MAILBOX:
                case OTHER_MAILBOX:
                    return JavaProtocolExtender.EntryType.OTHER_MAILBOX.getId();
                case USER_MAILBOX:
                    return JavaProtocolExtender.EntryType.USER_MAILBOX.getId();
                case GROUP_MAILBOX:
                    return JavaProtocolExtender.EntryType.GROUP_MAILBOX.getId();
                case ONE_DRIVE:
                case USER_DRIVE:
                    return JavaProtocolExtender.EntryType.USER_ONE_DRIVE.getId();
                case TEAM:
                    return JavaProtocolExtender.EntryType.TEAMS.getId();
            }
        }
        return null;
    }

    /**
     * Only user, shared and group mailboxes pass; every other MAILBOX_TYPE and null give false,
     * because equals is called on the constants rather than on the argument.
     */
    public static boolean isSupportedMailboxType(ExchangeMailbox.MAILBOX_TYPE mailboxType) {
        return ExchangeMailbox.MAILBOX_TYPE.USER.equals(mailboxType) ||
                ExchangeMailbox.MAILBOX_TYPE.SHARED.equals(mailboxType) ||
                ExchangeMailbox.MAILBOX_TYPE.GROUP.equals(mailboxType);
    }

    /**
     * A user counts as licensed only when assignedLicenses is non-empty; CollectionUtils.isEmpty
     * treats a null list and an empty one alike.
     */
    public static boolean hasLicense(User user) {
        return !CollectionUtils.isEmpty(user.assignedLicenses);
    }

    /**
     * Builds the field name from the enum constant plus _GROUP_NAME_LK; for example, USER_DRIVE
     * reads USER_DRIVE_GROUP_NAME_LK and gives name.office365.group.onedrives.user, while a type
     * without such a field throws NoSuchFieldException.
     */
    public static String getGroupNameLocalizationKeyFromType(Office365TypeGroup.TYPE type) throws Exception {
        Field field = Office365Utils.class.getDeclaredField(type.name() + "_GROUP_NAME_LK");
        // The field is static, so get takes null as the instance, and the private field is
        // readable because the caller is the declaring class.
        return String.class.cast(field.get(null));
    }

    /**
     * Uses the same null handling as the other message checks, then matches AADSTS9002346 alone or
     * both phrases about Microsoft Account users and the /consumers endpoint together.
     */
    public static boolean isMicrosoftPersonalAccountException(Throwable t) {
        if (t == null) {
            return false;
        }
        String message = t.getMessage();
        if (message == null) {
            return false;
        }
        return message.contains("AADSTS9002346")
                || (message.contains("configured for use by Microsoft Account users only")
                && message.contains("Please use the /consumers endpoint"));
    }
}
