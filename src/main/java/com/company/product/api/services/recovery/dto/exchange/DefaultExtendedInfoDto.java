/*
 * Holds the body, attachments and notes for such an item. The all-arguments constructor takes
 * attachments, type, body, bodyAlternative and notes in that order, and equality ignores the
 * superclass, which has no fields.
 */
package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * The body, attachments and notes of an Exchange item that is neither a mail, a meeting nor a
 * contact.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class DefaultExtendedInfoDto extends OlrExtendedInfoDto {

    /**
     * Format of the body.
     */
    public enum TYPE {
        PLAIN,
        RTF,
        HTML,
        OTHER
    }

    private EmailAttachmentDto[] attachments;

    /**
     * Tells how body is formatted, using this class's own TYPE enum.
     */
    private TYPE type;

    private String body;

    private String bodyAlternative;

    private String notes;
}
