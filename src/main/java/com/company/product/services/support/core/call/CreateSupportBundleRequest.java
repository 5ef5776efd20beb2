/*
 * Carries the caller's choices for a new support bundle: what to collect and from which tenants, a
 * date range and timezone, an optional attachment, contact and destination details, and whether
 * the call came from the UI. Every setter returns this object typed as CreateSupportBundleRequest,
 * so calls can be chained. The async mode checked by SupportService.create comes from
 * AsyncSupportedRequest. Unless set, every collection target is NONE, the collect option is ALL
 * and fromUI is FALSE, while all other fields start null.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import java.io.File;

import org.joda.time.DateTime;

public class CreateSupportBundleRequest extends AsyncSupportedRequest {

    /**
     * Database, log, subsystem and repository metadata each offer the same three choices: nothing,
     * the current tenant only, or every tenant.
     */
    public enum DATABASE_COLLECTION_TARGET {
        NONE, // do not collect database metadata
        CURRENT_TENANT, // collect database metadata from current tenant
        ALL_TENANTS // collect database metadata from all tenants
    }

    public enum LOG_COLLECTION_TARGET {
        NONE, // do not collect logs
        CURRENT_TENANT, // collect logs from current tenant
        ALL_TENANTS // collect logs from all tenants
    }

    public enum SUBSYSTEM_COLLECTION_TARGET {
        NONE, // do not collect subsystem metadata
        CURRENT_TENANT, // collect subsystem metadata from current tenant
        ALL_TENANTS // collect subsystem metadata from all tenants
    }

    public enum REPOSITORY_METADATA_COLLECTION_TARGET {
        NONE, // do not collect repository metadata
        CURRENT_TENANT, // collect repository metadata from current tenant
        ALL_TENANTS // collect repository metadata from all tenants
    }

    /**
     * System info has no per-tenant choice, only off or on.
     */
    public enum SYSTEM_INFO_COLLECTION_TARGET {
        NONE, // do not collect system info
        ALL // collect system info
    }

    private String description;

    private String backEmail;

    /**
     * SupportService decides whether to send after generation from the created bundle's target,
     * not by reading this field directly.
     */
    private SupportBundle.TARGET target;

    private String targetEmail;

    private String apiClientInfo;

    /**
     * Optional extra file. SupportService.generateAndSend copies it, together with attachmentName,
     * unchanged into the generation request.
     */
    private File attachment;

    private String attachmentName;

    private DATABASE_COLLECTION_TARGET databaseCollectionTarget = DATABASE_COLLECTION_TARGET.NONE;
    private LOG_COLLECTION_TARGET logCollectionTarget = LOG_COLLECTION_TARGET.NONE;
    private SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget = SUBSYSTEM_COLLECTION_TARGET.NONE;
    private REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget = REPOSITORY_METADATA_COLLECTION_TARGET.NONE;
    private SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget = SYSTEM_INFO_COLLECTION_TARGET.NONE;
    /**
     * The only option here whose default is not NONE, so a request that sets nothing still carries
     * ALL for it.
     */
    private SupportBundle.COLLECT_SUPPORT_OPTION collectSupportOption = SupportBundle.COLLECT_SUPPORT_OPTION.ALL;

    /**
     * Date range and timezone are passed as they are into GenerateSupportBundleRequest by
     * generateAndSend.
     */
    private DateTime startDate;
    private DateTime endDate;
    private String timezoneId;

    /**
     * A boxed Boolean, so calling setFromUI(null) replaces the FALSE default and isFromUI then
     * returns null.
     */
    private Boolean fromUI = Boolean.FALSE;

    public Boolean isFromUI() {
        return fromUI;
    }

    /**
     * Returns this request so setters chain. Because the return type is this class, its own
     * setters stay available after each call.
     */
    public CreateSupportBundleRequest setFromUI(Boolean fromUI) {
        this.fromUI = fromUI;
        return this;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public CreateSupportBundleRequest setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
        return this;
    }

    public File getAttachment() {
        return attachment;
    }

    public CreateSupportBundleRequest setAttachment(File attachment) {
        this.attachment = attachment;
        return this;
    }

    public String getTargetEmail() {
        return targetEmail;
    }

    /**
     * Kept apart from backEmail; generateAndSend copies neither field into the generation request.
     */
    public CreateSupportBundleRequest setTargetEmail(String targetEmail) {
        this.targetEmail = targetEmail;
        return this;
    }

    public DATABASE_COLLECTION_TARGET getDatabaseCollectionTarget() {
        return databaseCollectionTarget;
    }

    public CreateSupportBundleRequest setDatabaseCollectionTarget(DATABASE_COLLECTION_TARGET databaseCollectionTarget) {
        this.databaseCollectionTarget = databaseCollectionTarget;
        return this;
    }

    public LOG_COLLECTION_TARGET getLogCollectionTarget() {
        return logCollectionTarget;
    }

    public CreateSupportBundleRequest setLogCollectionTarget(LOG_COLLECTION_TARGET logCollectionTarget) {
        this.logCollectionTarget = logCollectionTarget;
        return this;
    }

    public SUBSYSTEM_COLLECTION_TARGET getSubsystemCollectionTarget() {
        return subsystemCollectionTarget;
    }

    public CreateSupportBundleRequest setSubsystemCollectionTarget(SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget) {
        this.subsystemCollectionTarget = subsystemCollectionTarget;
        return this;
    }

    public REPOSITORY_METADATA_COLLECTION_TARGET getRepositoryMetadataCollectionTarget() {
        return repositoryMetadataCollectionTarget;
    }

    /**
     * Like the other collection setters, this accepts null and overwrites the NONE default with
     * it.
     */
    public CreateSupportBundleRequest setRepositoryMetadataCollectionTarget(REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget) {
        this.repositoryMetadataCollectionTarget = repositoryMetadataCollectionTarget;
        return this;
    }

    public SYSTEM_INFO_COLLECTION_TARGET getSystemInfoCollectionTarget() {
        return systemInfoCollectionTarget;
    }

    public CreateSupportBundleRequest setSystemInfoCollectionTarget(SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget) {
        this.systemInfoCollectionTarget = systemInfoCollectionTarget;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateSupportBundleRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getBackEmail() {
        return backEmail;
    }

    public CreateSupportBundleRequest setBackEmail(String backEmail) {
        this.backEmail = backEmail;
        return this;
    }

    public SupportBundle.TARGET getTarget() {
        return target;
    }

    public CreateSupportBundleRequest setTarget(SupportBundle.TARGET target) {
        this.target = target;
        return this;
    }

    public String getApiClientInfo() {
        return apiClientInfo;
    }

    public CreateSupportBundleRequest setApiClientInfo(String apiClientInfo) {
        this.apiClientInfo = apiClientInfo;
        return this;
    }

    public SupportBundle.COLLECT_SUPPORT_OPTION getCollectSupportOption() {
        return collectSupportOption;
    }

    /**
     * Overwrites the ALL default; a null argument is stored as given.
     */
    public CreateSupportBundleRequest setCollectSupportOption(SupportBundle.COLLECT_SUPPORT_OPTION collectSupportOption) {
        this.collectSupportOption = collectSupportOption;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public CreateSupportBundleRequest setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public CreateSupportBundleRequest setEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public CreateSupportBundleRequest setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
        return this;
    }
}
