/*
 * Carries one point of a job statistics series. Each constructor sets a different subset of
 * fields, and the fields left out stay 0 or null. Setters are chained, and the all-args
 * constructor sets every field in declaration order.
 */
package com.company.product.api.services.job.summary.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A point of a job's statistics: its time, the value (data or speed), the compressed data, and
 * the events and samples behind it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ObservationDto {

    private DateTime time;
    private long value;
    private long compressedValue;
    private int events;
    private int sampleCount;
    /**
     * Stays null unless the five-argument or all-args constructor, or the setter, gives it a
     * value.
     */
    private Long id;

    /**
     * Sets only the time and the value; compressedValue, events and sampleCount stay 0 and id
     * stays null.
     */
    public ObservationDto(DateTime time, long value) {
        this.time = time;
        this.value = value;
    }

    /**
     * Adds the compressed figure but leaves events, sampleCount and id unset.
     */
    public ObservationDto(DateTime time, long value, long compressedValue) {
        this.time = time;
        this.value = value;
        this.compressedValue = compressedValue;
    }

    public ObservationDto(DateTime time, long value, int events, int sampleCount, Long id) {
        this.time = time;
        this.value = value;
        this.events = events;
        this.sampleCount = sampleCount;
        this.id = id;
    }
}
