/*
 * Immutable value whose three fields are all set by the Lombok all-arguments constructor; toString
 * prints all of them.
 */
package com.company.product.services.notification.message.email.dto;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A file to attach to an e-mail, the name it is shown under, and whether it is deleted once sent.
 */
@Getter
@ToString
@AllArgsConstructor
public class MessageAttachmentInfo {

    private final File file;
    private final String displayName;
    private final boolean deleteWhenDone;
}
