/*
 * One model serves all three levels of the team tree, and only the TYPE field tells them apart. It
 * has no parent link or path field.
 */
package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A team, a channel of a team, or a folder of a channel.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class TeamItem implements ApplicationItem {

    private String identifier;
    private String name;
    private TYPE type;

    public enum TYPE {TEAM, CHANNEL, FOLDER}
}
