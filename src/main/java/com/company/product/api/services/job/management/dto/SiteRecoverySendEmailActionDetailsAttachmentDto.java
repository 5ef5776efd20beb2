/*
 * Names the stored attachment file and keeps its upload name separately.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A file attached to the email of a step: the name it is stored under and its original name.
 */
@Data
@Accessors(chain = true)
public class SiteRecoverySendEmailActionDetailsAttachmentDto {

    private String fileName;
    private String originalName;
}
