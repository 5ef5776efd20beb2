/*
 * Pairs the attachments already stored for an email step with newly uploaded files. Each
 * FileUploadInfo holds an open stream and the client's file name. Both lists may be null.
 */
package com.company.product.api.services.job.management.dto;

import java.io.InputStream;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The attachments of a step that sends an email; files are the uploads that become attachments
 * when the job is saved.
 */
@Data
@Accessors(chain = true)
public class SiteRecoverySendEmailActionDetailsDto {

    private List<SiteRecoverySendEmailActionDetailsAttachmentDto> attachments;
    private List<FileUploadInfo> files;

    /**
     * A file uploaded for the step, under the name it had on the client.
     */
    @Data
    @Accessors(chain = true)
    public static class FileUploadInfo {

        /**
         * The open stream is held here; nothing in this class reads or closes it.
         */
        private InputStream stream;
        private String originalName;
    }
}
