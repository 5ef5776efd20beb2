/*
 * Lists a channel tab with its tab kind and address as strings. No constructor is declared, so it
 * is built empty and filled through chained setters.
 */
package com.company.product.api.services.recovery.dto.o365team;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A tab of a channel of Microsoft Teams.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ChannelTabDto extends RecoverableItemDto {

    private String tabType;

    private String url;
}
