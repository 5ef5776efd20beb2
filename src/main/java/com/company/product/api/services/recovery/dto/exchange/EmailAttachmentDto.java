/*
 * Describes one attachment by id, name, size as a long and media type, with its raw bytes in
 * content. The all-arguments constructor takes all seven fields in declaration order.
 */
package com.company.product.api.services.recovery.dto.exchange;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An attachment of a mail, meeting or other item.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EmailAttachmentDto {

    private String uuid;

    private String name;

    private long size;

    private boolean inline;

    private String contentId;

    private String contentType;

    private byte[] content;
}
