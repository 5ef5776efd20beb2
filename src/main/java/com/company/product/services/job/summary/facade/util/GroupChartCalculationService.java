/*
 * Folds each job's daily observations into per-day chart points held in a CalculationContext that
 * the caller owns. The caller builds the context with two maps and the client's zone, calls
 * aggregate once per job of the group, and then reads the maps. A data point keeps running sums. A
 * speed point keeps a running mean weighted by sample count, so the order of the jobs changes the
 * result only through integer rounding. Event flags from all jobs are merged with bitwise OR.
 */
package com.company.product.services.job.summary.facade.util;

import com.company.product.api.services.job.summary.dto.ObservationDto;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Service;

/**
 * Builds the daily chart of a group of jobs from the daily observations of its jobs: per day (in
 * the client's time zone) the data of all jobs is summed and their speeds are averaged, weighted
 * by the number of runs behind each.
 */
@Service
public class GroupChartCalculationService {

    /**
     * The day points built so far, keyed by the start of the day in milliseconds: the data
     * (value: data read, compressedValue: data written) and the speed.
     */
    public static class CalculationContext {
        /**
         * The point for a day is created on first use and then updated in place. The caller's map
         * therefore holds the finished chart after the last aggregate call.
         */
        private final Map<Long, ObservationDto> processedData;
        private final Map<Long, ObservationDto> processSpeed;
        /**
         * Decides which calendar day an observation belongs to. Two contexts with different zones
         * can split the same observations into different days.
         */
        private final DateTimeZone clientZone;

        public CalculationContext(Map<Long, ObservationDto> processedData, Map<Long, ObservationDto> processSpeed, DateTimeZone clientZone) {
            this.processedData = processedData;
            this.processSpeed = processSpeed;
            this.clientZone = clientZone;
        }
    }

    /**
     * Adds one job's daily observations to the day points.
     */
    public void aggregate(CalculationContext context, List<JobSummaryObservation> observations) {
        for (JobSummaryObservation observation : observations) {
            // The timestamp is moved into the client zone before it is cut to midnight. An
            // observation at 23:30 UTC therefore lands on the next day for a zone ahead of UTC.
            // The key is the start of that local day in epoch milliseconds, so every job's
            // observation for the same local day meets at the same point.
            DateTime day = observation.getTarget().withZone(context.clientZone).withTimeAtStartOfDay();
            long key = day.getMillis();
            // A null sample count or event value counts as zero through the value overloads. The
            // same applies to the sizes and the speed below.
            int samples = value(observation.getSampleCount());
            int events = value(observation.getEvents());

            ObservationDto data = context.processedData.computeIfAbsent(key, k -> new ObservationDto(day, 0L, 0L));
            // Adds the uncompressed transfer to value and the transferred amount to
            // compressedValue, merges the event bits, and adds this observation's samples to the
            // day's total.
            data.setValue(data.getValue() + value(observation.getDataTransferredUncompressed()))
                .setCompressedValue(data.getCompressedValue() + value(observation.getDataTransferred()))
                .setEvents(data.getEvents() | events)
                .setSampleCount(data.getSampleCount() + samples);

            ObservationDto speed = context.processSpeed.computeIfAbsent(key, k -> new ObservationDto(day, 0L, 0, 0, null));
            int totalSamples = speed.getSampleCount() + samples;
            // The old mean is weighted by its samples and the new speed by its own. For example, a
            // mean of 100 over 2 samples plus a speed of 40 over 1 sample gives (200 + 40) / 3 =
            // 80. Division truncates, so 100 and 51 over one sample each give 75. An observation
            // with no samples leaves the mean unchanged, and with zero samples overall the speed
            // is set to 0 instead of dividing by zero.
            long averageSpeed = totalSamples == 0 ? 0
                : (speed.getValue() * speed.getSampleCount() + value(observation.getSpeed()) * samples) / totalSamples;
            speed.setValue(averageSpeed)
                .setEvents(speed.getEvents() | events)
                .setSampleCount(totalSamples);
        }
    }

    /**
     * Used for every counter read from an observation, so a null field counts as zero and never
     * throws on unboxing.
     */
    private static long value(Long value) {
        return value == null ? 0L : value;
    }

    private static int value(Integer value) {
        return value == null ? 0 : value;
    }
}
