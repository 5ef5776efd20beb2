/*
 * Lists an Exchange item that is neither mail, meeting nor contact. It keeps its own subject field
 * apart from the inherited name, so each must be set on its own.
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
 * An Exchange item that is neither a mail, a meeting nor a contact (a task, note, post).
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DefaultDto extends RecoverableItemDto {

    /**
     * Distinct from the IMPORTANCE enums of EmailDto and CalendarDto, so values convert by name
     * only.
     */
    public enum IMPORTANCE {
        LOW,
        NORMAL,
        HIGH
    }

    private String subject;

    private boolean attachments;

    private boolean outgoing;

    private IMPORTANCE importance;

    private DateTime timestamp;

    /**
     * Sets the five own fields only; inherited fields such as uuid and name stay unset.
     */
    public DefaultDto(String subject, boolean attachments, boolean outgoing, IMPORTANCE importance, DateTime timestamp) {
        this.subject = subject;
        this.attachments = attachments;
        this.outgoing = outgoing;
        this.importance = importance;
        this.timestamp = timestamp;
    }
}
