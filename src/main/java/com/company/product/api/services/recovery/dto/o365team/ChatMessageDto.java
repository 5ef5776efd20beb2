/*
 * Lists a chat message with its author and creation time. Subclass setters return ChatMessageDto
 * while inherited ones return the base type, so call setAuthor and setCreated first in a chain.
 */
package com.company.product.api.services.recovery.dto.o365team;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A chat message of Microsoft Teams.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ChatMessageDto extends RecoverableItemDto {

    private String author;

    private DateTime created;
}
