/*
 * Serves charts, counts and summaries from stored monitoring points, and keeps the store in shape
 * by rolling finer points up into the next coarser data point type and deleting old or orphaned
 * points. Every public method runs in its own Spring transaction and uses the Hibernate session
 * bound to it through session(). The read methods are read-only and do not roll back on failure.
 * Report queries filter by source vids, data point type, counter type and an inclusive date range.
 * Methods that take a vid list return an empty, zero or null result without querying when the list
 * is empty. Points that deleteOlderThan removes before aggregate has run for their type never
 * reach the coarser type.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.dao;

import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.DATA_POINT_TYPE;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads, aggregates and prunes the collected monitoring data. Points of a data point type are
 * averaged over the sources asked for, per point in time.
 */
@Repository
public class MonitoringCollectedDataDao {

    /**
     * Only this constant is concatenated into the queries; every value is bound as a parameter.
     */
    private static final String ENTITY = MonitoringCollectedData.class.getSimpleName();

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The date of the latest point of the source and counter at or before the time, null when
     * there is none.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public DateTime getLastCollectedDate(@NN String vid, @NN DATA_POINT_TYPE dataPointType, @NN COUNTER_TYPE counterType,
                                         @NN DateTime before) {
        // Shares getLast with getLastCollectedData, so both see the same point: the newest one
        // whose collectedDate is at or before the bound, inclusive.
        MonitoringCollectedData last = getLast(vid, dataPointType, counterType, before);
        return last != null ? last.getCollectedDate() : null;
    }

    /**
     * The latest point of the source and counter at or before the time, null when there is none.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public MonitoringCollectedDataDto getLastCollectedData(@NN String vid, @NN DATA_POINT_TYPE dataPointType,
                                                           @NN COUNTER_TYPE counterType, @NN DateTime before) {
        MonitoringCollectedData last = getLast(vid, dataPointType, counterType, before);
        // Only source, types, value and date go into the DTO; value1, value2 and the aggregation
        // fields are dropped.
        return last == null ? null : new MonitoringCollectedDataDto(last.getSourceVid(), last.getDataPointType(),
                last.getCounterType(), last.getValue(), last.getCollectedDate());
    }

    /**
     * The date of the first point of the source and counter, of any data point type; null when
     * there is none.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public DateTime getFirstCollectedDate(@NN String vid, @NN COUNTER_TYPE counterType) {
        // There is no data point type filter, so the earliest point counts whether it is raw or
        // aggregated. Ascending order with setMaxResults(1) fetches only that row.
        List<MonitoringCollectedData> list = session()
                .createQuery("from " + ENTITY + " d where d.sourceVid = :vid and d.counterType = :ct order by d.collectedDate asc",
                        MonitoringCollectedData.class)
                .setParameter("vid", vid)
                .setParameter("ct", counterType)
                .setMaxResults(1)
                .list();
        return list.isEmpty() ? null : list.get(0).getCollectedDate();
    }

    /**
     * The points of the period, averaged over the sources per point in time, oldest first.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public MonitoringLineChartResponse getMonitoringReportCollectedDatas(@NN List<String> vids, @NN DateTime fromDate,
                                                                         @NN DateTime toDate, @NN DATA_POINT_TYPE dataPointType,
                                                                         @NN COUNTER_TYPE counterType) {
        // A group size of 1 keeps every timestamp as its own point.
        return getMonitoringReportCollectedDatas(vids, fromDate, toDate, dataPointType, counterType, 1);
    }

    /**
     * As the other form, with every aggregateNumber consecutive points averaged into one, dated
     * at the first of them.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public MonitoringLineChartResponse getMonitoringReportCollectedDatas(@NN List<String> vids, @NN DateTime fromDate,
                                                                         @NN DateTime toDate, @NN DATA_POINT_TYPE dataPointType,
                                                                         @NN COUNTER_TYPE counterType, int aggregateNumber) {
        MonitoringLineChartResponse response = new MonitoringLineChartResponse();
        // An empty vid list returns a response with no data instead of running the IN query.
        if (vids.isEmpty()) {
            response.setNotEnoughData(true);
            return response;
        }
        // Each row is [date, avg(value), avg(value1)] over the sources that have a point at that
        // exact instant. A source with no point at a date does not count toward that date's
        // average. avg yields null when all values at that date are null.
        @SuppressWarnings("unchecked")
        List<Object[]> rows = session()
                .createQuery("select d.collectedDate, avg(d.value), avg(d.value1) from " + ENTITY + " d "
                        + "where d.sourceVid in (:vids) and d.dataPointType = :dpt and d.counterType = :ct "
                        + "and d.collectedDate >= :fromDate and d.collectedDate <= :toDate "
                        + "group by d.collectedDate order by d.collectedDate asc")
                .setParameterList("vids", vids)
                .setParameter("dpt", dataPointType)
                .setParameter("ct", counterType)
                .setParameter("fromDate", fromDate)
                .setParameter("toDate", toDate)
                .list();

        // Values below 1 fall back to 1, so the loop always advances.
        int groupSize = Math.max(1, aggregateNumber);
        // With 7 rows and aggregateNumber 3, the groups are rows 0-2, 3-5 and 6. That gives three
        // points dated at rows 0, 3 and 6, and the last one averages a single row.
        for (int i = 0; i < rows.size(); i += groupSize) {
            int end = Math.min(rows.size(), i + groupSize);
            double valueSum = 0;
            int valueCount = 0;
            double value1Sum = 0;
            int value1Count = 0;
            // Averages the per-date averages, not the raw points, and skips null averages so they
            // do not pull the result toward zero; for example, 10, null and 20 give 15.
            for (int j = i; j < end; j++) {
                Object[] row = rows.get(j);
                if (row[1] != null) {
                    valueSum += ((Number) row[1]).doubleValue();
                    valueCount++;
                }
                if (row[2] != null) {
                    value1Sum += ((Number) row[2]).doubleValue();
                    value1Count++;
                }
            }
            // The three lists grow together, one entry per group, so the same index in each refers
            // to the same point.
            response.getDateTimes().add((DateTime) rows.get(i)[0]);
            // Null when every row in the group had a null average.
            response.getValues().add(valueCount > 0 ? valueSum / valueCount : null);
            response.getValue1s().add(value1Count > 0 ? value1Sum / value1Count : null);
        }
        // a line needs two points
        response.setNotEnoughData(response.getValues().size() < 2);
        return response;
    }

    /**
     * How many points the sources have in the period.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public int getMonitoringReportCollectedDataCount(@NN List<String> vids, @NN DateTime fromDate, @NN DateTime toDate,
                                                     @NN DATA_POINT_TYPE dataPointType, @NN COUNTER_TYPE counterType) {
        if (vids.isEmpty()) {
            return 0;
        }
        // Counts raw rows, not distinct dates: a date reported by three sources counts three
        // times, so this can exceed the number of chart points.
        Number count = (Number) session()
                .createQuery("select count(d.id) from " + ENTITY + " d "
                        + "where d.sourceVid in (:vids) and d.dataPointType = :dpt and d.counterType = :ct "
                        + "and d.collectedDate >= :fromDate and d.collectedDate <= :toDate")
                .setParameterList("vids", vids)
                .setParameter("dpt", dataPointType)
                .setParameter("ct", counterType)
                .setParameter("fromDate", fromDate)
                .setParameter("toDate", toDate)
                .uniqueResult();
        return count != null ? count.intValue() : 0;
    }

    /**
     * The average value of the sources' points in the period, null when there is none.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Double getMonitoringReportSummary(@NN List<String> vids, @NN DateTime fromDate, @NN DateTime toDate,
                                             @NN DATA_POINT_TYPE dataPointType, @NN COUNTER_TYPE counterType) {
        if (vids.isEmpty()) {
            return null;
        }
        // Averages all matching points directly, so a source with more points weighs more here
        // than in the chart, which averages per date first.
        Number avg = (Number) session()
                .createQuery("select avg(d.value) from " + ENTITY + " d "
                        + "where d.sourceVid in (:vids) and d.dataPointType = :dpt and d.counterType = :ct "
                        + "and d.collectedDate >= :fromDate and d.collectedDate <= :toDate")
                .setParameterList("vids", vids)
                .setParameter("dpt", dataPointType)
                .setParameter("ct", counterType)
                .setParameter("fromDate", fromDate)
                .setParameter("toDate", toDate)
                .uniqueResult();
        return avg != null ? avg.doubleValue() : null;
    }

    /**
     * The days of the period (at their start, in the default zone) on which the sources have data
     * of the counter, given by its ordinal; oldest first.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<DateTime> getValidDates(@NN List<String> vids, @NN DateTime fromDate, @NN DateTime toDate, int counterType) {
        List<DateTime> result = new ArrayList<>();
        if (vids.isEmpty()) {
            return result;
        }
        // counterType is an ordinal turned into the enum by index, so a value outside the enum's
        // range throws ArrayIndexOutOfBoundsException. Points of every data point type are
        // included.
        @SuppressWarnings("unchecked")
        List<DateTime> dates = session()
                .createQuery("select distinct d.collectedDate from " + ENTITY + " d "
                        + "where d.sourceVid in (:vids) and d.counterType = :ct "
                        + "and d.collectedDate >= :fromDate and d.collectedDate <= :toDate")
                .setParameterList("vids", vids)
                .setParameter("ct", COUNTER_TYPE.values()[counterType])
                .setParameter("fromDate", fromDate)
                .setParameter("toDate", toDate)
                .list();
        // The query has no order by. Collapsing each date to its start-of-day millis in a TreeSet
        // removes same-day duplicates and sorts the days ascending; for example, 09:15 and 17:40
        // on one day become a single entry at 00:00.
        TreeSet<Long> days = new TreeSet<>();
        for (DateTime date : dates) {
            days.add(date.withTimeAtStartOfDay().getMillis());
        }
        for (Long day : days) {
            result.add(new DateTime(day));
        }
        return result;
    }

    /**
     * Averages the points of the type that are not aggregated yet and whose interval of the next
     * coarser type has ended into one point of that type per source and counter, and marks them
     * aggregated. Returns how many points were written.
     */
    @Transactional(rollbackFor = Throwable.class)
    public int aggregate(@NN DATA_POINT_TYPE dataPointType, @NN DateTime now) {
        // The coarsest type has no next type, so there is nothing to roll up.
        DATA_POINT_TYPE next = dataPointType.next();
        if (next == null) {
            return 0;
        }
        // Width of the target bucket in milliseconds; for example, a next type of 60 minutes gives
        // 3600000.
        long bucketMillis = next.getIntervalMinutes() * 60000L;
        // Start of the bucket that contains now, aligned to multiples of the width counted from
        // the epoch, not from the local zone. For example, 10:37 with 60-minute buckets gives
        // 10:00, so only points before 10:00 are taken and the still-open hour is left for a later
        // run.
        DateTime openBucketStart = new DateTime(now.getMillis() - (now.getMillis() % bucketMillis));
        Session session = session();
        List<MonitoringCollectedData> points = session
                .createQuery("from " + ENTITY + " d where d.dataPointType = :dpt and d.aggregated = false "
                        + "and d.collectedDate < :before order by d.collectedDate asc", MonitoringCollectedData.class)
                .setParameter("dpt", dataPointType)
                .setParameter("before", openBucketStart)
                .list();

        // The key is source, counter ordinal and bucket start. LinkedHashMap keeps the query's
        // date order, so buckets are written oldest first.
        Map<String, List<MonitoringCollectedData>> buckets = new LinkedHashMap<>();
        for (MonitoringCollectedData point : points) {
            long bucketStart = point.getCollectedDate().getMillis() - (point.getCollectedDate().getMillis() % bucketMillis);
            String key = point.getSourceVid() + "|" + point.getCounterType().ordinal() + "|" + bucketStart;
            buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(point);
        }

        // Every point written in this run shares one creation time.
        DateTime created = new DateTime();
        for (List<MonitoringCollectedData> bucket : buckets.values()) {
            MonitoringCollectedData first = bucket.get(0);
            // Recomputed from the first point; every point in the bucket gives the same start,
            // because the start is part of the key.
            long bucketStart = first.getCollectedDate().getMillis() - (first.getCollectedDate().getMillis() % bucketMillis);
            // The new point starts unaggregated, so a later run can roll it into the type after
            // next, and aggregateCounter records how many points went in. value1 and value2 are
            // rounded to long. Each value is null when no point in the bucket had it.
            session.save(new MonitoringCollectedData()
                    .setSourceVid(first.getSourceVid())
                    .setCounterType(first.getCounterType())
                    .setDataPointType(next)
                    .setCollectedDate(new DateTime(bucketStart))
                    .setCreated(created)
                    .setAggregateCounter(bucket.size())
                    .setAggregated(false)
                    .setValue(averageOf(bucket, 0))
                    .setValue1(toLong(averageOf(bucket, 1)))
                    .setValue2(toLong(averageOf(bucket, 2))));
            // These are managed entities of this session, so Hibernate writes the flag at flush
            // without a save call. On failure the rollback undoes both the new points and the
            // flags, so no bucket is rolled up twice.
            for (MonitoringCollectedData point : bucket) {
                point.setAggregated(true);
            }
        }
        // Equals the number of coarser points saved, one per bucket.
        return buckets.size();
    }

    /**
     * Deletes the points of the type collected before the date. Returns how many were deleted.
     */
    @Transactional(rollbackFor = Throwable.class)
    public int deleteOlderThan(@NN DATA_POINT_TYPE dataPointType, @NN DateTime before) {
        // The bulk HQL delete bypasses the session cache and ignores the aggregated flag, so
        // points not yet rolled up are removed too.
        return session()
                .createQuery("delete from " + ENTITY + " d where d.dataPointType = :dpt and d.collectedDate < :before")
                .setParameter("dpt", dataPointType)
                .setParameter("before", before)
                .executeUpdate();
    }

    /**
     * Deletes every point of the sources.
     */
    @Transactional(rollbackFor = Throwable.class)
    public int deleteBySourceVids(@NN Collection<String> vids) {
        // An empty collection returns 0 without running the IN query.
        if (vids.isEmpty()) {
            return 0;
        }
        // Removes points of every data point type and counter of those sources.
        return session()
                .createQuery("delete from " + ENTITY + " d where d.sourceVid in (:vids)")
                .setParameterList("vids", vids)
                .executeUpdate();
    }

    private MonitoringCollectedData getLast(String vid, DATA_POINT_TYPE dataPointType, COUNTER_TYPE counterType, DateTime before) {
        // The bound is inclusive, and descending order with a maximum of one result fetches only
        // the newest matching row.
        Query<MonitoringCollectedData> query = session()
                .createQuery("from " + ENTITY + " d where d.sourceVid = :vid and d.dataPointType = :dpt "
                        + "and d.counterType = :ct and d.collectedDate <= :before order by d.collectedDate desc",
                        MonitoringCollectedData.class)
                .setParameter("vid", vid)
                .setParameter("dpt", dataPointType)
                .setParameter("ct", counterType)
                .setParameter("before", before)
                .setMaxResults(1);
        List<MonitoringCollectedData> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * valueIndex 0 or 1 reads value or value1, and any other index reads value2. Nulls are
     * skipped, so the average covers only points that have the value; for example, 4, null and 8
     * give 6.
     */
    private static Double averageOf(List<MonitoringCollectedData> points, int valueIndex) {
        double sum = 0;
        int count = 0;
        for (MonitoringCollectedData point : points) {
            Number value = valueIndex == 0 ? point.getValue() : valueIndex == 1 ? point.getValue1() : point.getValue2();
            if (Objects.nonNull(value)) {
                sum += value.doubleValue();
                count++;
            }
        }
        return count > 0 ? sum / count : null;
    }

    private static Long toLong(Double value) {
        // Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
        return value != null ? Math.round(value) : null;
    }

    private Session session() {
        // getCurrentSession returns the session bound to the running transaction, so this relies
        // on the @Transactional of the public methods that call it.
        return sessionFactory.getCurrentSession();
    }
}
