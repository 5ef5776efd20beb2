/*
 * Static checks on a Graph Site and on exception chains. Each error check walks the Throwable and
 * then each of its causes. It matches either an HTTP status or a fragment of the message, so an
 * error wrapped inside another exception is still recognised. Nothing is cached, and the class
 * cannot be instantiated.
 */
package com.company.product.libs.office365.services.graph.utils;

import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Site;

/**
 * Rules on SharePoint sites and on the errors of SharePoint requests.
 */
public final class SharePointUtils {

    private static final String PERSONAL_SITE_PATH = "/personal/";
    private static final String MY_SITE_HOST_SUFFIX = "-my.sharepoint.com";

    private SharePointUtils() {
    }

    /**
     * A personal site is a OneDrive site: it lives under /personal/ on the tenant's "-my" host.
     */
    public static boolean isPersonalSite(Site site) {
        String url = site == null ? null : site.webUrl;
        // Both fragments are matched anywhere in the lowercased URL, so a webUrl on a host ending
        // "-my.sharepoint.com" with "/personal/" in its path is personal; a null site or webUrl
        // gives false.
        return url != null && url.toLowerCase().contains(MY_SITE_HOST_SUFFIX) && url.toLowerCase().contains(PERSONAL_SITE_PATH);
    }

    /**
     * The request was refused for lack of (valid) credentials: HTTP 401.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return hasStatus(t, 401);
    }

    /**
     * The request was refused for lack of rights: HTTP 403, or an access denied error.
     */
    public static boolean isAccessDeniedException(Throwable t) {
        // A 403 found on any link of the chain is enough, as is either phrase in any message, with
        // case ignored.
        return hasStatus(t, 403) || messageContains(t, "accessDenied") || messageContains(t, "Access denied");
    }

    /**
     * The site collection is out of storage.
     */
    public static boolean isNoFreeSpaceException(Throwable t) {
        // Goes by message text alone, with no status check, so only these three phrases are
        // recognised.
        return messageContains(t, "quotaLimitReached") || messageContains(t, "insufficient space")
                || messageContains(t, "not enough free space");
    }

    private static boolean hasStatus(Throwable t, int status) {
        for (Throwable current = t; current != null; current = current.getCause()) {
            if (current instanceof GraphServiceException && ((GraphServiceException) current).getResponseCode() == status) {
                return true;
            }
            // SharePointOnlineService starts the message of an error response with "HTTP " and the
            // status, so this prefix test reads the status back from it.
            if (current instanceof SharePointOnlineServiceException && current.getMessage() != null
                    && current.getMessage().startsWith("HTTP " + status)) {
                return true;
            }
            // Stops the walk when a Throwable names itself as its cause.
            if (current.getCause() == current) {
                break;
            }
        }
        return false;
    }

    private static boolean messageContains(Throwable t, String text) {
        for (Throwable current = t; current != null; current = current.getCause()) {
            // Both sides are lowercased, so "accessDenied" also matches "AccessDenied" or
            // "ACCESSDENIED".
            if (current.getMessage() != null && current.getMessage().toLowerCase().contains(text.toLowerCase())) {
                return true;
            }
            if (current.getCause() == current) {
                break;
            }
        }
        return false;
    }
}
