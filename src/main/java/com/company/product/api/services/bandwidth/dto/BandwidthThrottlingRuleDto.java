/*
 * Rule view with chained setters: a TYPE of PERJOB or GLOBAL, a limit given as a number plus a
 * unit, target vids, current activity and state, and an optional schedule.
 */
package com.company.product.api.services.bandwidth.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A bandwidth limit for all jobs or for the listed ones, always on or on a schedule.
 */
@Data
@Accessors(chain = true)
public class BandwidthThrottlingRuleDto {

    private Long id;
    private String name;
    private TYPE type;
    /**
     * Read together with limitUnit; MBITPS is the only unit the enum offers.
     */
    private Long limitNumber;
    private LIMIT_UNIT limitUnit;
    /**
     * A Set, so a vid given twice is kept once.
     */
    private Set<String> targetVids;
    private Boolean activeNow;
    private STATE state;
    private ScheduleDto schedule;

    public enum TYPE {
        PERJOB,
        GLOBAL
    }

    public enum LIMIT_UNIT {
        MBITPS
    }

    public enum STATE {
        ACTIVE,
        DISABLED,
        WAITING_ON_SCHEDULE,
        ACTIVE_ON_SCHEDULE
    }
}
