/*
 * Declares the event and alarm queries that services call. There are paged lookups that take a
 * start offset and a count and return a ListResult or an AlarmsJobSnapshotDto, aggregate counts
 * returned as untyped Object[] rows, Event lists for a job, a tape cartridge or a related object,
 * and a bulk dismiss driven by a Filter. No state is shared and no call order is required, so each
 * method stands alone.
 */
package com.company.product.services.event.mining.integration;

import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface EventDataMiningIntegration {
    /**
     * The two user-id lists travel alongside the Filter's own criteria, and the H2 override
     * forwards both to every criterion it turns into a WHERE clause.
     */
    ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds);

    /**
     * The tenant ids are varargs, so callers may pass none, one or an array.
     */
    AlarmsJobSnapshotDto getAlarmSnapshot(Long orgId, int start, int count, Long... tenantIds);

    AlarmsJobSnapshotDto getJobAlarmSnapshot(Collection<? extends Identifiable> jobs, @N String dateField, int start, int count);

    AlarmsJobSnapshotDto getCountJobAlarmSnapshot(Collection<? extends Identifiable> jobs);

    List<Object[]> getCountByType();

    List<Object[]> getCountBySource();

    /**
     * The layout of each Object[] row is fixed by the implementing query rather than by this
     * signature, so callers index the columns by agreement with it.
     */
    List<Object[]> getCountBySource(List<Integer> sources);

    List<Object[]> getCountAlarmSeverityBySource(List<Integer> sources);

    List<Object[]> getCountAlarmSeverityByAllSource();

    List<Object[]> getCountBySource(int dateType);

    List<Object[]> getCountByAlarmSeverity();

    List<Object[]> getCountByAlarmSeverity(Long jobId);

    List<Event> getJobAlarms(Job job, DateTime from, DateTime to, boolean includeDismissed);

    List<Event> getTapeAlarms(TapeCartridge tapeCartridge, boolean includeDismissed);

    List<Event> getJobErrorAlarms(Job job, DateTime from, DateTime to);

    Event getLatestAlarmForRelated(@N Long relatedId, String relatedType);

    AlarmsJobSnapshotDto getMonitoringAlarms(String monitor, @N String field, int start, int count);

    List<Long> getAlarmLParamsByRParam(ResourceConstants.TYPE resourceType);

    /**
     * This is the only method here that declares the checked SQLException, so callers must catch
     * or propagate it.
     */
    GetDigestEmailInfoResponse getDigestEmailInfo(GetDigestEmailInfoRequest sqlRequest) throws SQLException;

    List<Object[]> getDistinctEventNames(@N Integer eventType, boolean dismissed);

    void dismissEventsWithCriteria(Filter filter);

    List<TenantEventDto> getTenantEventsByCriteria(DateTime startDate, DateTime endDate, Integer severity);

    Map<Long, Boolean> getEventIdToDismissedMap();

    List<Object[]> getCountAlarmBySource();
}
