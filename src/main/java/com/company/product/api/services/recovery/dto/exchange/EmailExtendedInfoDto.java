/*
 * Holds the details read for one mail: its name, attachments, body in the format given by type, a
 * cc string, and recipients with their kinds. The all-arguments constructor takes all seven in
 * declaration order.
 */
package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * The body, attachments and recipients of a mail.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class EmailExtendedInfoDto extends OlrExtendedInfoDto {

    /**
     * Format of the body.
     */
    public enum TYPE {
        PLAIN,
        RTF,
        HTML,
        OTHER
    }

    private String name;

    private EmailAttachmentDto[] attachments;

    private TYPE type;

    private String body;

    private String bodyAlternative;

    private String cc;

    private RecipientInfoDto[] recipients;
}
