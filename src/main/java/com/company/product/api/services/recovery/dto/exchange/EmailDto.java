/*
 * Lists a mail beside the base fields, with its read state, flags, importance, time, and sender
 * and recipients as single strings. Chained setters for these fields return EmailDto.
 */
package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A mail of Exchange; its name is the subject.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class EmailDto extends RecoverableItemDto {

    /**
     * Separate from the other IMPORTANCE enums in this package, so values convert by name only.
     */
    public enum IMPORTANCE {
        LOW,
        NORMAL,
        HIGH
    }

    private boolean read;

    private boolean attachments;

    private boolean outgoing;

    private IMPORTANCE importance;

    private DateTime timestamp;

    private String to;

    private String from;

    /**
     * Sets the seven mail fields only. Uuid and name, which holds the subject, stay unset until
     * the inherited setters are called.
     */
    public EmailDto(boolean read, boolean attachments, boolean outgoing, IMPORTANCE importance, DateTime timestamp,
                    String to, String from) {
        this.read = read;
        this.attachments = attachments;
        this.outgoing = outgoing;
        this.importance = importance;
        this.timestamp = timestamp;
        this.to = to;
        this.from = from;
    }
}
