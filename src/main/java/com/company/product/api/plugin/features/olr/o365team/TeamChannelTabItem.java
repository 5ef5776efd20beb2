/*
 * Channel tab model with chained setters. tabType and url are free text, so nothing here checks
 * the kind or the address format.
 */
package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A tab of a team channel: its kind and the address it shows.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class TeamChannelTabItem implements ApplicationItem {

    private String identifier;
    private String name;
    private String tabType;
    private String url;
}
