/*
 * Describes one attachment. The constructor sets only uuid, name and size; inline, contentId,
 * contentType and content are filled later by chained setters. toString leaves out content, so the
 * raw bytes are not printed.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An attachment of an item. An inline attachment is shown in the body, where it is referred to by
 * its content id; its content is given only for inline attachments.
 */
@Getter
@Setter
@ToString(exclude = {"content"})
@NoArgsConstructor
@Accessors(chain = true)
public class EmailAttachment {

    private String uuid;
    private String name;
    private long size;
    private boolean inline;
    private String contentId;
    private String contentType;
    private byte[] content;

    public EmailAttachment(String uuid, String name, long size) {
        this.uuid = uuid;
        this.name = name;
        this.size = size;
    }
}
