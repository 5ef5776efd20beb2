/*
 * Holds product identity and vendor contact details on top of the base version fields handed to
 * the parent. The no-argument constructor fills them with fixed values, while the full constructor
 * stores each argument as given. Fields are exposed only through getters. toString renders both
 * timestamps as readable dates.
 */
package com.company.product.services.util.version.model;

import com.company.product.services.settings.version.BaseProductVersion;

import java.util.Date;

import lombok.Getter;

import org.joda.time.DateTime;

public class ProductVersion extends BaseProductVersion {
    @Getter private String websiteUrl;
    @Getter private String supportEmail;
    @Getter private String salesEmail;
    @Getter private String productUuid;
    @Getter private String updateCheckUrl;
    @Getter private String helpCenterUrl;
    @Getter private String supportChatUrl;
    @Getter private String privacyPolicyUrl;
    @Getter private String productPricingUrl;
    @Getter private String digitalSignatureCommonName;
    @Getter private String digitalSignatureOrganization;
    /**
     * Milliseconds since the epoch, since toString passes the value to a Joda DateTime; null means
     * no release date.
     */
    @Getter private Long releaseDate;
    @Getter private String phone;
    @Getter private String supportUrl;
    @Getter private String knowledgeBaseUrl;
    @Getter private String productAcronymName;
    @Getter private String productSupportPackageUploadUrl;

    public ProductVersion() {
        super("unknown", "unknown", "unknown", "0", "0", "0", 0L, "unknown");
        websiteUrl = "unknown";
        supportEmail = "support@vendor.example";
        salesEmail = "sales@vendor.example";
        productUuid = "unknown";
        updateCheckUrl = "";
        helpCenterUrl = "";
        digitalSignatureCommonName = "unknown";
        digitalSignatureOrganization = "unknown";
        releaseDate = null;
        phone = "+1 555 010 0000";
        supportUrl = null;
        productAcronymName = "unknown";
        productSupportPackageUploadUrl = "";
    }

    /**
     * Values are stored as given with no null checks, so any field may be null and its getter
     * returns it unchanged.
     */
    public ProductVersion(
            String company,
            String companyFull,
            String productName,
            String version,
            String shortVersion,
            String build,
            String copyright,
            String websiteUrl,
            String supportEmail,
            String salesEmail,
            String productUuid,
            String updateCheckUrl,
            String helpCenterUrl,
            String supportChatUrl,
            String privacyPolicyUrl,
            String productPricingUrl,
            String digitalSignatureCommonName,
            String digitalSignatureOrganization,
            Long releaseDate,
            Long buildTimestamp,
            String phone,
            String supportUrl,
            String knowledgeBaseUrl,
            String productAcronymName,
            String productSupportPackageUploadUrl) {
        super(company, companyFull, productName, version, shortVersion, build, buildTimestamp, copyright);
        this.websiteUrl = websiteUrl;
        this.supportEmail = supportEmail;
        this.salesEmail = salesEmail;
        this.productUuid = productUuid;
        this.updateCheckUrl = updateCheckUrl;
        this.helpCenterUrl = helpCenterUrl;
        this.supportChatUrl = supportChatUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.productPricingUrl = productPricingUrl;
        this.digitalSignatureCommonName = digitalSignatureCommonName;
        this.digitalSignatureOrganization = digitalSignatureOrganization;
        this.releaseDate = releaseDate;
        this.phone = phone;
        this.supportUrl = supportUrl;
        this.knowledgeBaseUrl = knowledgeBaseUrl;
        this.productAcronymName = productAcronymName;
        this.productSupportPackageUploadUrl = productSupportPackageUploadUrl;
    }

    @Override
    public String toString() {
        // buildTimestamp is printed with Date.toString in the JVM default zone, or as an empty
        // string when null. releaseDate is printed as yyyy/MM/dd in Joda's default zone, or as the
        // word null when missing; for example, a releaseDate of 0 prints 1970/01/01 in UTC.
        // productPricingUrl, productAcronymName and the upload URL are not included.
        return "ProductVersion{" +
                "company='" + getCompany() + '\'' +
                ", companyFull='" + getCompanyFull() + '\'' +
                ", productName='" + getProductName() + '\'' +
                ", version='" + getVersion() + '\'' +
                ", shortVersion='" + getShortVersion() + '\'' +
                ", build='" + getBuild() + '\'' +
                ", buildTimestamp='" + (getBuildTimestamp() == null? "" : new Date(getBuildTimestamp()).toString()) + '\'' +
                ", copyright='" + getCopyright() + '\'' +
                ", websiteUrl='" + websiteUrl + '\'' +
                ", supportEmail='" + supportEmail + '\'' +
                ", salesEmail='" + salesEmail + '\'' +
                ", updateCheckUrl='" + updateCheckUrl + '\'' +
                ", helpCenterUrl='" + helpCenterUrl + '\'' +
                ", supportChatUrl='" + supportChatUrl + '\'' +
                ", privacyPolicyUrl='" + privacyPolicyUrl + '\'' +
                ", digitalSignatureCommonName='" + digitalSignatureCommonName + '\'' +
                ", digitalSignatureOrganization='" + digitalSignatureOrganization + '\'' +
                ", releaseDate='" + (releaseDate != null? new DateTime(releaseDate).toString("yyyy/MM/dd") : "null") + '\'' +
                ", productUuid='" + productUuid + '\'' +
                ", phone='" + phone + '\'' +
                ", supportUrl='" + supportUrl + '\'' +
                ", knowledgeBaseUrl='" + knowledgeBaseUrl + '\'' +
                '}';
    }
}
