/*
 * Holds what the generation step receives: the bundle to fill, an optional attachment and its
 * name, a date range with timezone, and the UI flag. SupportService.generateAndSend builds it from
 * a CreateSupportBundleRequest and passes it to the generation operation. It extends
 * AbstractRequest rather than AsyncSupportedRequest, so it has no async mode of its own.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import java.io.File;

import org.joda.time.DateTime;

public class GenerateSupportBundleRequest extends AbstractRequest {

    /**
     * The same bundle object that generateAndSend later checks for a send target once generation
     * has run.
     */
    private SupportBundle supportBundle;
    private File attachment;

    private String attachmentName;

    private DateTime startDate;
    private DateTime endDate;
    private String timezoneId;

    /**
     * Boxed as in CreateSupportBundleRequest. generateAndSend overwrites this FALSE default with
     * whatever the create request holds, null included.
     */
    private Boolean fromUI = Boolean.FALSE;

    public String getAttachmentName() {
        return attachmentName;
    }

    public GenerateSupportBundleRequest setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
        return this;
    }

    public File getAttachment() {
        return attachment;
    }

    public GenerateSupportBundleRequest setAttachment(File attachment) {
        this.attachment = attachment;
        return this;
    }

    /**
     * Returns this request so the chain built in generateAndSend can continue with the remaining
     * setters.
     */
    public GenerateSupportBundleRequest setSupportBundle(SupportBundle supportBundle) {
        this.supportBundle = supportBundle;
        return this;
    }

    public SupportBundle getSupportBundle() {
        return supportBundle;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public GenerateSupportBundleRequest setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public GenerateSupportBundleRequest setEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public GenerateSupportBundleRequest setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
        return this;
    }

    public Boolean isFromUI() {
        return fromUI;
    }

    public GenerateSupportBundleRequest setFromUI(Boolean fromUI) {
        this.fromUI = fromUI;
        return this;
    }
}
