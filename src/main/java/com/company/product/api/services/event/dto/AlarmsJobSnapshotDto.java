/*
 * Snapshot of alarms with chained setters and two static factories. itemSnapshot fills the alarms
 * list and summarySnapshot fills the summary list; both set the same counters, start, total and
 * server time and leave the other list null, so which list is set tells the two kinds apart.
 */
package com.company.product.api.services.event.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Alarms and their counts: either a page of the alarms of one item, or a page of per-item
 * summaries. A snapshot of counts only has no list, a start of -1 and no server time.
 */
@Data
@Accessors(chain = true)
public class AlarmsJobSnapshotDto {

    private List<EventDto> alarms;
    private List<AlarmJobSummaryDto> summary;
    private int warnings;
    private int errors;
    private int start;
    private long total;
    private DateTime serverTime;
    private int dismissables;

    /**
     * Because the accessors chain, each setter returns this, so the whole object is built in one
     * expression; summary is never set here and stays null.
     */
    public static AlarmsJobSnapshotDto itemSnapshot(List<EventDto> alarms, int warnings, int errors, int start, long total,
                                                    DateTime serverTime, int dismissables) {
        return new AlarmsJobSnapshotDto().setAlarms(alarms).setWarnings(warnings).setErrors(errors).setStart(start)
                .setTotal(total).setServerTime(serverTime).setDismissables(dismissables);
    }

    /**
     * Mirror of itemSnapshot with the same argument order after the list; here alarms is never set
     * and stays null.
     */
    public static AlarmsJobSnapshotDto summarySnapshot(List<AlarmJobSummaryDto> summary, int warnings, int errors, int start,
                                                       long total, DateTime serverTime, int dismissables) {
        return new AlarmsJobSnapshotDto().setSummary(summary).setWarnings(warnings).setErrors(errors).setStart(start)
                .setTotal(total).setServerTime(serverTime).setDismissables(dismissables);
    }
}
