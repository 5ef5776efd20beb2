/*
 * Pairs a statistic name with a count. An instance is built either empty and then filled through
 * the setters, or in one step through the two-argument constructor. There is no @Accessors here,
 * so the setters return void and cannot be chained.
 */
package com.company.product.api.plugin.plugins.office365.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A count of what a savepoint of a Microsoft 365 item holds, by statistic name.
 */
@Getter
@Setter
@ToString
public class Office365SavepointStatistic {

    /**
     * name is a plain String, so nothing here ties it to a StatisticKey constant;
     * StatisticKey.MAIL_MESSAGE_COUNT.name(), for example, gives "MAIL_MESSAGE_COUNT".
     */
    private String name;
    /**
     * A Long wrapper, so it is null after the no-arg constructor until set.
     */
    private Long value;

    public Office365SavepointStatistic() {
    }

    public Office365SavepointStatistic(String name, Long value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The names of the statistics.
     */
    public enum StatisticKey {
        MAIL_FOLDER_COUNT,
        MAIL_MESSAGE_COUNT,
        MAIL_MESSAGE_ATTACHMENT_COUNT,
        DRIVE_COUNT,
        DRIVE_FOLDER_COUNT,
        DRIVE_FILE_COUNT,
        LIST_COUNT,
        LIST_ITEM_COUNT,
        LIST_ITEM_ATTACHMENT_COUNT,
        TEAM_CHANNEL_COUNT,
        CHANNEL_TAB_COUNT,
        CHANNEL_MESSAGE_COUNT,
        ITEM_COUNT
    }
}
