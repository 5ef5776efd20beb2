/*
 * Input for saving a rule that reuses the enums of BandwidthThrottlingRuleDto. Its id is boxed and
 * may be null, and it has no activeNow field, so that value appears only in
 * BandwidthThrottlingRuleDto.
 */
package com.company.product.api.services.bandwidth.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A bandwidth limit to create or change; a schedule goes with the waiting-on-schedule state.
 */
@Data
@Accessors(chain = true)
public class SaveBandwidthThrottlingRuleRequestDto {

    private Long id;
    private String name;
    private BandwidthThrottlingRuleDto.TYPE type;
    private Long limitNumber;
    private BandwidthThrottlingRuleDto.LIMIT_UNIT limitUnit;
    private BandwidthThrottlingRuleDto.STATE state;
    private Set<String> targetVids;
    private ScheduleDto schedule;
}
