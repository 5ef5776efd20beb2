/*
 * Gives the product's version data and keeps the update state that the updater reports at start.
 * The version data is read once from a properties file on the class path and then cached for the
 * life of the class. getProductVersion loads it lazily under a lock. The update flags are plain
 * volatile fields written by setProductUpdated and read by anyone. The production and multitenant
 * checks pass through to the userdata settings.
 */
package com.company.product.services.util.version;

import com.company.product.services.core.annotations.N;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.model.ProductVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.joda.time.DateTime;

/**
 * The version of the product, read once from the class path resource
 * {@value #VERSION_RESOURCE} (the placeholder version when there is none), and whether this
 * start updated the product from an older version.
 */
public final class VersionService {

    public static final String VERSION_RESOURCE = "config/version.properties";

    /**
     * Null until the first getProductVersion call; it is volatile so that the double-checked lock
     * hands other threads a fully built object.
     */
    private static volatile ProductVersion productVersion;
    private static volatile boolean productUpdated;
    private static volatile String previousProductVersion;
    private static volatile DateTime productUpdatedDate;

    private VersionService() {
    }

    public static ProductVersion getProductVersion() {
        ProductVersion result = productVersion;
        if (result == null) {
            synchronized (VersionService.class) {
                // Checked again inside the lock because another thread may have loaded the version
                // while this one waited.
                if (productVersion == null) {
                    productVersion = load();
                }
                result = productVersion;
            }
        }
        return result;
    }

    private static ProductVersion load() {
        Properties p = new Properties();
        // The stream is closed by try-with-resources on every exit, including the early return
        // when the resource is absent.
        try (InputStream in = VersionService.class.getClassLoader().getResourceAsStream(VERSION_RESOURCE)) {
            if (in == null) {
                return new ProductVersion();
            }
            // Read as UTF-8 so that non-ASCII values survive; Properties.load on a bare
            // InputStream would read ISO-8859-1.
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A file that cannot be read gives the same default version as a missing one, so the
            // caller never sees the IOException.
            return new ProductVersion();
        }
        // Kept in a local because it is also the fallback for shortVersion. The chat, privacy,
        // pricing, support and knowledge base URLs default to null rather than to an empty string.
        String version = p.getProperty("version", "0");
        return new ProductVersion(
                p.getProperty("company", "unknown"),
                p.getProperty("companyFull", "unknown"),
                p.getProperty("productName", "unknown"),
                version,
                p.getProperty("shortVersion", version),
                p.getProperty("build", "0"),
                p.getProperty("copyright", ""),
                p.getProperty("websiteUrl", ""),
                p.getProperty("supportEmail", ""),
                p.getProperty("salesEmail", ""),
                p.getProperty("productUuid", ""),
                p.getProperty("updateCheckUrl", ""),
                p.getProperty("helpCenterUrl", ""),
                p.getProperty("supportChatUrl"),
                p.getProperty("privacyPolicyUrl"),
                p.getProperty("productPricingUrl"),
                p.getProperty("digitalSignatureCommonName", ""),
                p.getProperty("digitalSignatureOrganization", ""),
                toLong(p.getProperty("releaseDate")),
                toLong(p.getProperty("buildTimestamp")),
                p.getProperty("phone", ""),
                p.getProperty("supportUrl"),
                p.getProperty("knowledgeBaseUrl"),
                p.getProperty("productAcronymName", ""),
                p.getProperty("productSupportPackageUploadUrl", ""));
    }

    /**
     * Trims before parsing: " 42 " gives 42, while null, blank or "abc" give null instead of an
     * exception.
     */
    private static Long toLong(String value) {
        try {
            return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The "flag.production" setting of the userdata configuration.
     */
    public static boolean isProductionMode() {
        return UserdataSettingsServiceImpl.isProductionMode();
    }

    /**
     * The "system.mt" setting of the userdata configuration.
     */
    public static boolean isMultitenantMode() {
        return UserdataSettingsServiceImpl.isMultitenantMode();
    }

    /**
     * Told by the updater: whether the database was updated from an older version at this start.
     */
    public static void setProductUpdated(boolean updated, @N String previousVersion) {
        productUpdated = updated;
        previousProductVersion = previousVersion;
        // The date is taken from the clock only when updated is true, so a call reporting no
        // update also clears an earlier date.
        productUpdatedDate = updated ? DateTime.now() : null;
    }

    public static boolean isProductUpdated() {
        return productUpdated;
    }

    /**
     * The version the product was updated from, null when it was not updated.
     */
    public static String getPreviousProductVersion() {
        return previousProductVersion;
    }

    /**
     * When the product was updated at this start, null when it was not.
     */
    public static DateTime getProductUpdatedDate() {
        return productUpdatedDate;
    }

    /**
     * A configuration exported by a build can be imported by the same or a later build.
     */
    public static boolean canImportConfigurationFromVersion(@N Integer buildNumber) {
        // A null argument is refused, and a null current build accepts any build. With a current
        // build of 125, the builds 120 and 125 pass and 130 fails.
        Integer current = getProductVersion().getBuildNumber();
        return buildNumber != null && (current == null || buildNumber <= current);
    }
}
