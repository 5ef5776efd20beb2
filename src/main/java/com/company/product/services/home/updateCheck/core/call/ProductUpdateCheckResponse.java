/*
 * Holds the values of a product update-check response: version and build numbers, link and server
 * URL strings, and maps from string keys to download link records. Lombok's @Data generates the
 * accessors, equals, hashCode and toString, and the nested classes add setters that can be
 * chained.
 */
package com.company.product.services.home.updateCheck.core.call;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
public class ProductUpdateCheckResponse {
    /**
     * Boxed, so it stays null when never set.
     */
    private Integer formatVersion;

    private String productVersion;

    private String productVersionShort;

    private Integer productBuild;

    private String downloadLink;

    private String releaseNotesLink;

    private String updateInstructionsLink;

    private String pqlDownloadLink;

    /**
     * A primitive that defaults to false when never set; Lombok names its getter
     * isRequireReadReleaseNotes.
     */
    private boolean requireReadReleaseNotes;

    private String updateServerUrl;

    private String crmServerUrl;

    private String eventServerUrl;

    private String ipLookupUrl;

    private String productUsageServerUrl;

    // @formatter:off
    private Map<String, DownloadLinkInfo> productVersionVmwareTransporterVaDownloadLinkMap;
    private Map<String, String> productTypeDownloadLinkMap;
    private Map<String, DownloadLinkInfo> productVersionNutanixTransporterDiskDownloadLinkMap;
    private Map<String, DownloadLinkInfoWrapper> productVersionAgentDownloadLinkMap; // <productVersion, <"windows" || "linux", downloadLink>>
    private Map<String, DownloadLinkInfo> productVersionWindowsJavaTransporterDownloadLinkMap;
    private Map<String, DownloadLinkInfo> productVersionLinuxJavaTransporterDownloadLinkMap;
    private Map<String, DownloadLinkInfo> productVersionWindowsTransporterDownloadLinkMap;
    private Map<String, DownloadLinkInfo> productVersionLinuxTransporterDownloadLinkMap;
    private Map<String, BmrDownloadLinkInfo> bmrIsoMap;
    private Map<String, String> vcRedistDownloadLinkMap;
    // @formatter:on

    private Map<String, DownloadLinkInfoWrapper> productVersionActiveTransporterDownloadLinkMap; // <productVersion, <"windows" || "linux", downloadLink>>

    @Data
    @Accessors(chain = true)
    public static class BmrDownloadLinkInfo {
        private String checksum;
        private String link;
    }

    /**
     * With FieldDefaults the unmarked fields become private, and chained setters return this, so
     * new DownloadLinkInfo().setLink(a).setHash(b) builds one in a single expression.
     */
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @Data
    @Accessors(chain = true)
    public static class DownloadLinkInfo {
        String link;
        String hash;
    }

    @FieldDefaults(level = AccessLevel.PRIVATE)
    @Data
    @Accessors(chain = true)
    public static class DownloadLinkInfoWrapper {
        /**
         * Nothing here requires both platform entries, so either may be null.
         */
        DownloadLinkInfo windows;
        DownloadLinkInfo linux;
    }
}
