/*
 * Reads and updates event rows through the current Hibernate session. It serves grouped counts for
 * dashboards, paged alarm snapshots per job, per item and per monitored entity, digest-email
 * batches, tenant event exports, and a filtered event listing with a matching bulk dismiss. Native
 * queries compare stored ordinals and epoch-millisecond columns, while HQL and Criteria queries
 * work on the mapped Event entity with enum values. The listing and the dismiss share one clause
 * builder: extractRequest and extractSingleRequest append WHERE fragments to a list and their
 * named values to a map, which are then joined with AND and bound to each query. Paged snapshot
 * methods first run a total count, then fetch a page, then fill per-row counters from a further
 * aggregate query.
 */
package com.company.product.services.event.mining.integration;

import com.company.product.PlatformConstants;
import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.dto.AlarmJobSummaryDto;
import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.event.mining.dto.DigestEmailInfo;
import com.company.product.services.event.mining.dto.DigestEmailNotificationGroup;
import com.company.product.services.event.mining.dto.DigestEmailNotificationItem;
import com.company.product.services.event.mining.dto.DigestEvent;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.TransformDataUtils;

import java.math.BigInteger;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every query runs on sessionFactory.getCurrentSession(), so callers need a Hibernate session
 * bound to the current context. Only four methods declare their own transaction: the listing, the
 * tenant export, the dismissed map and the dismiss. Native queries address the Events table, HQL
 * queries the mapped Event entity, and native rows are read by column position.
 */
public abstract class DefaultEventDataMiningDao implements EventDataMiningIntegration {

	/** dependencies */
	@Autowired
	protected SessionFactory sessionFactory;
	/**
	 * Resolver passed to InventoryUtils.get when the digest builder looks up an item or job to
	 * name its notification group.
	 */
	@Autowired
	private GenericResolver gr;

	/**
	 * Column order here is fixed: convertResultToTenantEventDto reads id at index 0 through rParam
	 * at index 13, so a column added or moved here must be mirrored there.
	 */
	private static final String SELECT_EVENT_STATEMENT = "SELECT id, name, type, severity, source, dismissible, added, updated, triggeredByUserId, " +
			"title, description, dismissed, lParam, rParam " +
			"FROM Events ";

	// HQL event query
	protected static final String HQL_QUERY_TEMPLATE = "SELECT e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, " +
			"e.progress as progress, e.updated as updated, e.title as title, e.description as description, e.triggeredByUserId as triggeredByUserId, " +
			"e.dismissed as dismissed, e.dismissible as dismissible, e.jobId as jobId, e.jobExecutionId as jobExecutionId, e.lParam as lParam, " +
			"e.rParam as rParam, e.jobScheduleName as jobScheduleName " +
			"FROM Event as e";
	// HQL event query joined with users, used when sorting by initiator
	protected static final String HQL_QUERY_TEMPLATE_WITH_USER = "SELECT e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, " +
			"e.progress as progress, e.updated as updated, e.title as title, e.description as description, e.triggeredByUserId as triggeredByUserId, " +
			"e.dismissed as dismissed, e.dismissible as dismissible, e.jobId as jobId, e.jobExecutionId as jobExecutionId, e.lParam as lParam, " +
			"e.rParam as rParam, e.jobScheduleName as jobScheduleName " +
			"FROM Event as e left join User u on e.triggeredByUserId = u.id";
	// HQL count events query
	protected static final String HQL_QUERY_COUNT_TEMPLATE = "SELECT count(e.id) FROM Event as e ";
	// HQL update events dismissed field
	protected static final String HQL_QUERY_UPDATE_TEMPLATE = "UPDATE Event e SET e.dismissed = 'true'";
	// native sql update events dismissed field
	protected static final String SQL_QUERY_UPDATE_TEMPLATE = "UPDATE Events e SET e.dismissed = 'true'";

	/**
	 * Parameter names that runQuery and getTotalCount bind with setParameterList. addUserFilter
	 * puts includeUserIds under ids and excludeUserIds under idStateDels; every other parameter,
	 * collections included, is bound through setParameter.
	 */
	protected static final String LIST_USER_ID_EXP_DEL = "ids";
	protected static final String LIST_USER_ID_DEL = "idStateDels";


	/**
	 * Counts undismissed events of every type, one [type, count] row per type that has at least
	 * one such event.
	 */
	@Override
	public List<Object[]> getCountByType() {
		return this.sessionFactory.getCurrentSession()
				.createQuery("SELECT type, count(*) FROM Event WHERE dismissed = 'false' GROUP BY type")
				.list();
	}



	/**
	 * One [source, count] row per source over undismissed events of every type; a source with no
	 * such event has no row, so callers must read a missing source as zero.
	 */
	@Override
	public List<Object[]> getCountBySource() {
		return this.sessionFactory.getCurrentSession()
				.createQuery("SELECT source, count(*) FROM Event WHERE dismissed = 'false' GROUP BY source")
				.list();
	}

	/**
	 * Each row is [source, severity, count]; unlike the alarm-only variants below, no type
	 * restriction is applied, so every undismissed event is counted.
	 */
	@Override
	public List<Object[]> getCountAlarmBySource() {
		return this.sessionFactory.getCurrentSession()
				.createQuery("SELECT source, severity, count(*) FROM Event WHERE dismissed = false GROUP BY source, severity")
				.list();
	}



	/**
	 * Restricts the per-source count to the listed sources, expanded into the IN clause; sources
	 * without undismissed events produce no row.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> getCountBySource(List<Integer> sources) {
		return this.sessionFactory.getCurrentSession()
				.createQuery("SELECT source, count(*) FROM Event WHERE dismissed = 'false' AND source in (:sources) GROUP BY source")
				.setParameterList("sources", sources)
				.list();
	}

	/**
	 * Single-source form; returns at most one [source, count] row, or an empty list when the
	 * source has no undismissed events.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> getCountBySource(int source) {
		return this.sessionFactory.getCurrentSession()
				.createQuery("SELECT source, count(*) FROM Event WHERE dismissed = 'false' AND source = :source GROUP BY source")
				.setParameter("source", source)
				.list();
	}



	/**
	 * Counts undismissed alarms whose rParam equals the argument, grouped by lParam and severity,
	 * giving rows [lParam, severity, count]; getTapeAlarms and the digest code treat rParam as an
	 * inventory type uuid and lParam as the item id.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> getCountByAlarmSeverity(Long rParam) {
		return this.sessionFactory.getCurrentSession()
				.createQuery("SELECT lParam, severity, count(*) FROM Event WHERE dismissed = 'false' AND type = :type " +
						"AND rParam = :rParam GROUP BY lParam, severity")
				.setParameter("type", PlatformEventConstants.TYPE.ALARM)
				.setParameter("rParam", rParam)
				.list();
	}

	/**
	 * Alarm-only count across all sources, one [severity, count] row per severity present.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> getCountByAlarmSeverity() {
		return this.sessionFactory.getCurrentSession()
				.createQuery("SELECT severity, count(*) FROM Event WHERE dismissed = 'false' AND type = :type " +
						"GROUP BY severity")
				.setParameter("type", PlatformEventConstants.TYPE.ALARM)
				.list();
	}

	/**
	 * Alarm counts limited to the given sources, one [source, severity, count] row per combination
	 * present.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> getCountAlarmSeverityBySource(List<Integer> sources) {
		return this.sessionFactory.getCurrentSession()
				.createQuery("SELECT source, severity, count(*) FROM Event WHERE dismissed = 'false' AND type = :type " +
						"AND source in (:sources) GROUP BY source, severity")
				.setParameter("type", PlatformEventConstants.TYPE.ALARM)
				.setParameterList("sources", sources)
				.list();
	}

	/**
	 * Same as the source-limited variant, without any source restriction.
	 */
	@Override
	public List<Object[]> getCountAlarmSeverityByAllSource() {
		return this.sessionFactory.getCurrentSession()
				.createQuery("SELECT source, severity, count(*) FROM Event WHERE dismissed = 'false' AND type = :type " +
						"GROUP BY source, severity")
				.setParameter("type", PlatformEventConstants.TYPE.ALARM)
				.list();
	}

	/**
	 * Returns [name, count] rows ordered by name. A null dayCount counts all events; otherwise
	 * only events added in the last dayCount days up to now are counted. For example, dayCount 7
	 * at noon covers noon seven days earlier to noon today, both ends inclusive.
	 */
	@Override
	public List<Object[]> getDistinctEventNames(@SuppressWarnings("ParameterNameDiffersFromOverriddenParameter") @N Integer dayCount, boolean undismissedOnly) {
		Session session = this.sessionFactory.getCurrentSession();

		Query query;
		if (dayCount == null) {
			// The dismissed condition is spliced in only when undismissedOnly is set, so otherwise
			// this query has no WHERE clause at all.
			query = session.createQuery("select distinct(e.name), count(e.name) from Event e " + (undismissedOnly ? "where dismissed='false'" : "") + " group by e.name order by e.name");
		} else {
			DateTime now = DatetimeUtils.getCurrentDatetime();
			query = session.createQuery("select distinct(e.name), count(e.name) from Event e where " + (undismissedOnly ? "dismissed='false' AND " : "") + "e.added >= :start AND e.added <= :finish group by e.name order by e.name");
			// Both bounds use the custom datetime type from PlatformConstants so the DateTime
			// values are converted the way the mapped added property expects.
			query.setParameter("start", now.minusDays(dayCount), this.sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
			query.setParameter("finish", now, this.sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
		}

		@SuppressWarnings("unchecked") List<Object[]> list = query.list();
		return list;
	}

	/**
	 * Builds a totals-only snapshot: no per-job list, start -1 and no timestamp, only job counts
	 * across the given jobs.
	 */
	@Override
	public AlarmsJobSnapshotDto getCountJobAlarmSnapshot(Collection<? extends Identifiable> jobs) {
		// A null or empty collection leaves jobIds null, which drops the jobid IN restriction from
		// both queries and counts over every job.
		if (jobs == null) {
			jobs = Collections.emptyList();
		}

		Long[] jobIds = null;
		if (jobs.size() > 0) {
			jobIds = new Long[jobs.size()];
			int c = 0;
			for (Identifiable j : jobs){
				jobIds[c++] = j.getId();
			}
		}

		int totalWarnings = 0;
		int totalErrors = 0;
		int totalDismissibles = 0;
		// Counts distinct jobs that have at least one visible, undismissed alarm.
		String sql = "select count(distinct jobid) from events e right join jobs j on j.id = jobid " +
				"where jobid is not null AND e.hidden = 'false' AND e.dismissed = 'false' AND e.type = :type ";

		if(jobIds != null) {
			sql += "AND jobid in (:list) ";
		}

		Query query = this.sessionFactory
				.getCurrentSession()
				.createSQLQuery(sql);
		// Native SQL compares against the stored ordinal, so the type is bound as ALARM.ordinal()
		// rather than as the enum.
		query.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());

		if(jobIds != null) {
			query.setParameterList("list", jobIds);
		}

		// count(distinct) comes back from this native query as a BigInteger; a null result is
		// treated as zero jobs.
		BigInteger totalCount = (BigInteger) query.uniqueResult();
		int totalJobs = totalCount != null ? new Integer(totalCount.toString()) : 0;

		// get warnings errors dismissibles counts
		sql = "select count(distinct jobid), severity, dismissible from events e " +
				"where jobid is not null AND e.hidden = FALSE AND e.dismissed = FALSE AND e.type = :type ";
		if(jobIds != null) {
			sql += "AND jobid in (:list) ";
		}
		// Grouping by dismissible and severity yields one row per combination, each counting
		// distinct jobs. A job with both warnings and errors, or with dismissible and
		// non-dismissible alarms, is therefore counted in every group it falls into.
		sql += "group by e.dismissible, e.severity";

		query = this.sessionFactory
				.getCurrentSession()
				.createSQLQuery(sql);
		query.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());

		if(jobIds != null) {
			query.setParameterList("list", jobIds);
		}

		@SuppressWarnings("unchecked") List<Object[]> list = query.list();

		// Each row is [jobCount, severity, dismissible]. Dismissible rows add to the dismissible
		// total whatever their severity; severity 2 adds to warnings and 3 to errors. For example,
		// rows (4, 2, true) and (1, 3, false) give 4 warnings, 1 error and 4 dismissibles.
		for (Object[] row : list) {
			int jobCount  = Integer.valueOf(row[0].toString());
			int severity = Integer.valueOf(row[1].toString());
			boolean dismissable = Boolean.valueOf(row[2].toString());

			if (dismissable) {
				totalDismissibles += jobCount;
			}

			switch (severity) {
				case 2:
					totalWarnings += jobCount;
					break;
				case 3:
					totalErrors += jobCount;
					break;
				default:
					break;
			}
		}

		return AlarmsJobSnapshotDto.summarySnapshot(null, totalWarnings, totalErrors, -1, totalJobs, null, totalDismissibles);
	}

	/**
	 * Pages jobs by their most recent visible, undismissed alarm and attaches per-job warning,
	 * error and dismissible counts. A non-null searchPhrase narrows both the count and the page to
	 * jobs whose lowercased name contains it.
	 */
	@Override
	public AlarmsJobSnapshotDto getJobAlarmSnapshot(Collection<? extends Identifiable> jobs, @N String searchPhrase, int start, int pageSize) {
		if (jobs == null) {
			jobs = Collections.emptyList();
		}

		Long[] jobIds = null;
		if (jobs.size() > 0) {
			jobIds = new Long[jobs.size()];
			int c = 0;
			for (Identifiable j : jobs){
				jobIds[c++] = j.getId();
			}
		}

		String sql = "select count(distinct jobid) from events e right join jobs j on j.id = jobid " +
				"where jobid is not null AND e.dismissed = 'false' AND e.type = :type AND e.hidden = 'false' ";

		if(jobIds != null) {
			sql += "AND jobid in (:list) ";
		}

		if (searchPhrase != null) {
			sql += "AND lower(j.name) like :name ";
		}

		Query query = this.sessionFactory
				.getCurrentSession()
				.createSQLQuery(sql)
				.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());

		if (jobIds != null) {
			query.setParameterList("list", jobIds);
		}

		if (searchPhrase != null) {
			query.setParameter("name", "%" + searchPhrase.toLowerCase() + "%");
		}

		BigInteger totalCount = (BigInteger) query.uniqueResult();
		int totalJobs = totalCount != null ? new Integer(totalCount.toString()) : 0;
		// start is clamped to the total. For example, start 50 with 30 matching jobs becomes 30,
		// the page comes back empty, and the snapshot reports start 30.
		if(start > totalJobs) {
			start = totalJobs;
		}
		// Each row is [jobid, latest added millis, job name, job type ordinal], newest alarm
		// first, with one row per job from the GROUP BY.
		sql = "select distinct(e.jobid), max(e.added), j.name, j.type " +
				"from jobs j " +
				"left join events e on e.jobId = j.id " +
				"where e.dismissed = 'false' AND e.type = :type AND e.hidden = 'false' ";
		if (jobIds != null) {
			sql += " AND e.jobid in (:list)";
		}
		if (searchPhrase != null) {
			sql += "AND lower(j.name) like :name ";
		}
		sql += "group by j.id, e.jobid order by max(e.added) desc " +
				"limit :limit offset :offset";
		query = this.sessionFactory
				.getCurrentSession()
				.createSQLQuery(sql)
				.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
				.setParameter("limit", pageSize)
				.setParameter("offset", start);

		if (jobIds != null) {
			query.setParameterList("list", jobIds);
		}

		if (searchPhrase != null) {
			query.setParameter("name", "%" + searchPhrase.toLowerCase() + "%");
		}

		@SuppressWarnings("unchecked") List<Object[]> alarmSummaryList = query.list();
		// get jobIds
		jobIds  = new Long[alarmSummaryList.size()];
		// jobIds is reused to hold only this page's ids, and the LinkedHashMap keeps the page's
		// newest-first order when its values become the result list.
		Map<Long, AlarmJobSummaryDto> alarmSummary = new LinkedHashMap<>(alarmSummaryList.size());
		int i = 0;

		for (Object o : alarmSummaryList) {
			Object[] chunk = (Object[])o;
			jobIds[i] = Long.valueOf(chunk[0].toString());
			DateTime date = new DateTime(((BigInteger)chunk[1]).longValue());
			// The job type is the ApiConstants.JOB_TYPE constant at index chunk[3], so stored job
			// type ordinals must stay aligned with that enum's order. Counters start at zero and
			// are filled in below.
			alarmSummary.put(jobIds[i], new AlarmJobSummaryDto(date, ApiConstants.JOB_TYPE.values()[Integer.valueOf(chunk[3].toString())], chunk[2].toString(), jobIds[i], 0, 0, 0));
			i++;
		}

		// get warnings errors dismissibles counters
		List<Object[]> alarmCounterList;
		// An empty page drops the IN clause and counts over every job, but no row then matches a
		// summary in the map, so all totals stay zero.
		if(jobIds.length == 0) {
			alarmCounterList = this.sessionFactory
					.getCurrentSession()
					.createSQLQuery("select jobid, " +
							"sum(case severity when :sev1 then 1 else 0 end) as warning, " +
							"sum(case severity when :sev2 then 1 else 0 end) as error, " +
							"sum(case dismissible when :dismissible then 1 else 0 end) as dismissible " +
							"from events " +
							"where dismissed = 'false' AND type = :type AND hidden = 'false' " +
							"group by jobid")
					.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
					.setParameter("sev1", PlatformEventConstants.SEVERITY.WARNING.ordinal())
					.setParameter("sev2", PlatformEventConstants.SEVERITY.ERROR.ordinal())
					.setParameter("dismissible", true)
					.list();
		} else {
			// Counters are per job and count alarms, not jobs. For example, a job with three
			// warning alarms, one of them dismissible, yields [jobid, 3, 0, 1].
			alarmCounterList = this.sessionFactory
					.getCurrentSession()
					.createSQLQuery("select jobid, " +
							"sum(case severity when :sev1 then 1 else 0 end) as warning, " +
							"sum(case severity when :sev2 then 1 else 0 end) as error, " +
							"sum(case dismissible when :dismissible then 1 else 0 end) as dismissible " +
							"from events " +
							"where jobid in (:list) AND dismissed = 'false' AND type = :type AND hidden = 'false' " +
							"group by jobid")
					.setParameterList("list", jobIds)
					.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
					.setParameter("sev1", PlatformEventConstants.SEVERITY.WARNING.ordinal())
					.setParameter("sev2", PlatformEventConstants.SEVERITY.ERROR.ordinal())
					.setParameter("dismissible", true)
					.list();
		}

		int totalErrors = 0;
		int totalWarnings = 0;
		int totalDismissables = 0;

		// Only jobs on the current page receive counters, so the warning, error and dismissible
		// totals describe this page, while totalJobs covers every matching job.
		for (Object o: alarmCounterList) {
			Object[] counters = (Object[]) o;
			AlarmJobSummaryDto dto = alarmSummary.get(Long.valueOf(counters[0].toString()));

			if (dto != null) {
				dto.setWarnings(Integer.parseInt(counters[1].toString()));
				dto.setErrors(Integer.parseInt(counters[2].toString()));
				dto.setDismissables(Integer.parseInt(counters[3].toString()));

				totalWarnings += dto.getWarnings();
				totalErrors += dto.getErrors();
				totalDismissables += dto.getDismissables();
			}
		}

		return AlarmsJobSnapshotDto.summarySnapshot(new ArrayList<>(alarmSummary.values()), totalWarnings, totalErrors, start, totalJobs, DatetimeUtils.getCurrentDatetime(), totalDismissables);
	}

	/**
	 * Uses the same paging scheme as getJobAlarmSnapshot over alarms whose rParam equals the
	 * argument, keyed by lParam instead of job id. Optional lParam values narrow it to those
	 * items. No dismissible counts are gathered, so the snapshot reports zero for them.
	 */
	@Override
	public AlarmsJobSnapshotDto getAlarmSnapshot(Long rParam, int start, int pageSize, Long... lParam) {
		// Null and empty varargs behave alike: no lParam list, only the condition that lParam is
		// not null.
		boolean emptyList = (lParam == null || lParam.length == 0);
		BigInteger totalCount;
		if (emptyList) {
			totalCount= (BigInteger) this.sessionFactory
					.getCurrentSession()
					.createSQLQuery("select count(distinct lParam) from events e " +
							"where e.dismissed = 'false' AND e.type = :type AND e.rParam = :rParam AND e.lParam is not null ")
					.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
					.setParameter("rParam", rParam)
					.uniqueResult();
		} else {
			totalCount = (BigInteger) this.sessionFactory
					.getCurrentSession()
					.createSQLQuery("select count(distinct lParam) from events e " +
							"where e.dismissed = 'false' AND e.type = :type AND e.rParam = :rParam AND e.lParam in (:list)")
					.setParameterList("list", lParam)
					.setParameter("rParam", rParam)
					.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
					.uniqueResult();
		}

		// Same clamp as for jobs: start never exceeds the number of distinct lParams counted.
		int count = totalCount != null ? new Integer(totalCount.toString()) : 0;
		if(start > count) {
			start = count;
		}

		List<Object[]> alarmSummaryList;
		if(emptyList) {
			alarmSummaryList = this.sessionFactory
					.getCurrentSession()
					.createSQLQuery("select distinct(e.lParam), max(e.added) from events e " +
							"where e.dismissed = 'false' AND e.type = :type AND e.rParam = :rParam AND e.lParam is not null " +
							"group by e.lParam order by max(e.added) desc " +
							"limit :limit offset :offset")
					.setParameter("rParam", rParam)
					.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
					.setParameter("limit", pageSize)
					.setParameter("offset", start)
					.list();
		} else {
			alarmSummaryList = this.sessionFactory
					.getCurrentSession()
					.createSQLQuery("select distinct(e.lParam), max(e.added) from events e " +
							"where e.dismissed = 'false' AND e.type = :type AND e.rParam = :rParam AND e.lParam in (:lParam) " +
							"group by e.lParam order by max(e.added) desc " +
							"limit :limit offset :offset")
					.setParameterList("lParam", lParam)
					.setParameter("rParam", rParam)
					.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
					.setParameter("limit", pageSize)
					.setParameter("offset", start)
					.list();
		}

		// get lParams
		Long[] itemIds  = new Long[alarmSummaryList.size()];
		// Entries keep newest-first page order; this constructor takes only the latest alarm time
		// and the lParam, with no job type or name.
		Map<Long, AlarmJobSummaryDto> alarmSummary = new LinkedHashMap<>(alarmSummaryList.size());
		int i = 0;
		for (Object o : alarmSummaryList) {
			Object[] chunk = (Object[])o;
			itemIds[i] = Long.valueOf(chunk[0].toString());
			DateTime date = new DateTime(((BigInteger)chunk[1]).longValue());
			alarmSummary.put(itemIds[i], new AlarmJobSummaryDto(date, itemIds[i], 0, 0, 0));
			i++;
		}

		// get warnings errors counters
		List<Object[]> alarmCounterList;
		if(itemIds.length == 0) {
			alarmCounterList = this.sessionFactory
					.getCurrentSession()
					.createSQLQuery("select lParam, " +
							"sum(case severity when :sev1 then 1 else 0 end) as sum1, " +
							"sum(case severity when :sev2 then 1 else 0 end) as sum2 " +
							"from events " +
							"where dismissed = 'false' AND type = :type AND rParam = :rParam " +
							"group by lParam")
					.setParameter("rParam", rParam)
					.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
					.setParameter("sev1", PlatformEventConstants.SEVERITY.WARNING.ordinal())
					.setParameter("sev2", PlatformEventConstants.SEVERITY.ERROR.ordinal())
					.list();
		} else {
			alarmCounterList = this.sessionFactory
					.getCurrentSession()
					.createSQLQuery("select lParam, " +
							"sum(case severity when :sev1 then 1 else 0 end) as sum1, " +
							"sum(case severity when :sev2 then 1 else 0 end) as sum2 " +
							"from events " +
							"where dismissed = 'false' AND type = :type AND rParam = :rParam AND lParam in (:list) " +
							"group by lParam")
					.setParameterList("list", itemIds)
					.setParameter("rParam", rParam)
					.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
					.setParameter("sev1", PlatformEventConstants.SEVERITY.WARNING.ordinal())
					.setParameter("sev2", PlatformEventConstants.SEVERITY.ERROR.ordinal())
					.list();
		}

		int totalErrors = 0;
		int totalWarnings = 0;

		// Counters are applied only to lParams on this page; rows for any other lParam find no
		// summary in the map and are ignored.
		for (Object o: alarmCounterList) {
			Object[] counters = (Object[]) o;
			AlarmJobSummaryDto dto = alarmSummary.get(Long.valueOf(counters[0].toString()));

			if (dto != null) {
				dto.setWarnings(Integer.parseInt(counters[1].toString()));
				dto.setErrors(Integer.parseInt(counters[2].toString()));

				totalWarnings += dto.getWarnings();
				totalErrors += dto.getErrors();
			}
		}

		return AlarmsJobSnapshotDto.summarySnapshot(new ArrayList<>(alarmSummary.values()), totalWarnings, totalErrors, start, count, DatetimeUtils.getCurrentDatetime(), 0);
	}


	/**
	 * Collects the newest visible, undismissed alarms with an id above
	 * request.getLastMaxEventId(), at most 10000, and groups them into digest notification groups.
	 * The response's maxEventId is the largest id kept, so passing it back as lastMaxEventId
	 * limits the next call to newer ids.
	 */
	@Override
	@SuppressWarnings("unchecked,rawtypes")
	public GetDigestEmailInfoResponse getDigestEmailInfo(GetDigestEmailInfoRequest request) throws SQLException {
		final int MAXIMUM_EVENTS_TO_GET = 10000;

		// With neither errors nor warnings requested, the list stays empty and the query carries
		// no severity restriction at all, rather than matching nothing.
		List<Integer> severities = new ArrayList<>();
		if (request.getIsSendErrors()) {
			severities.add(PlatformEventConstants.SEVERITY.ERROR.ordinal());
		}
		if (request.getIsSendWarnings()) {
			severities.add(PlatformEventConstants.SEVERITY.WARNING.ordinal());
		}

		Session session = this.sessionFactory.getCurrentSession();

		List<Object[]> eventResults;
		String criticalWhere = "";
		// The critical flag chooses between isCritical = :isCritical and isCritical !=
		// :isCritical. The parameter is bound to true in both branches, so non-critical mode
		// selects rows whose flag is not true.
		if (request.getCritical()) {
			criticalWhere = " and e.isCritical = :isCritical ";
		} else {
			criticalWhere = " and e.isCritical != :isCritical ";
		}
		// Both branches order by added descending and stop at MAXIMUM_EVENTS_TO_GET, so when more
		// alarms qualify the oldest are left out. Each row is [id, added, title, description,
		// jobId, lParam, rParam, severity, name, customInfo].
		if (severities.isEmpty()) {
			eventResults = session.createSQLQuery(
							"select e.id, e.added, e.title, e.description, e.jobId, e.lParam, e.rParam, e.severity, e.name, e.customInfo " +
									"from Events e " +
									"where dismissed = 'false' and type = :type and e.id > :lastMaxEventId and  e.hidden = 'false' " + criticalWhere + " order by added desc limit :limit"
					)
					.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
					.setParameter("lastMaxEventId", request.getLastMaxEventId())
					.setParameter("limit", MAXIMUM_EVENTS_TO_GET)
					.setParameter("isCritical", true)
					.list();
		} else {
			eventResults = session.createSQLQuery(
							"select e.id, e.added, e.title, e.description, e.jobId, e.lParam, e.rParam, e.severity, e.name, e.customInfo " +
									"from Events e " +
									"where dismissed = 'false' and type = :type and severity in (:severities) and e.id > :lastMaxEventId and  e.hidden = 'false' "
									+ criticalWhere + " order by added desc limit :limit"
					)
					.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
					.setParameterList("severities", severities)
					.setParameter("lastMaxEventId", request.getLastMaxEventId())
					.setParameter("limit", MAXIMUM_EVENTS_TO_GET)
					.setParameter("isCritical", true)
					.list();
		}

		// No new alarms: the response carries neither digest info nor a max id.
		if (eventResults.isEmpty()) {
			return new GetDigestEmailInfoResponse();
		}

		long maxEventId = 0;

		List<DigestEvent> eventsToCreateDigestEmails = new ArrayList<>();
		// The skip list is copied into a HashSet for lookups. An event whose name is in it is
		// dropped before conversion and does not raise maxEventId.
		boolean hasSkipFilter = request.getSkipEventNames() != null && (!request.getSkipEventNames().isEmpty());
		Set<String> skipEventNames = hasSkipFilter ? new HashSet<>(request.getSkipEventNames()) : null;

		for (Object[] eventObj : eventResults) {

			// apply skip list, if given
			String eventName = eventObj[8] == null ? null : String.valueOf(eventObj[8]);
			if (hasSkipFilter && eventName != null && skipEventNames.contains(eventName)) {
				continue;
			}

			DigestEvent event = new DigestEvent();

			long id = Long.parseLong(eventObj[0].toString());
			event.setId(id);
			event.setAdded(new DateTime(((BigInteger) eventObj[1]).longValue()));
			event.setTitle(eventObj[2].toString());
			event.setDescription(eventObj[3].toString());
			event.setJobId(eventObj[4] == null ? null : Long.valueOf(eventObj[4].toString()));
			event.setlParam(eventObj[5] == null ? null : Long.valueOf(eventObj[5].toString()));
			event.setrParam(eventObj[6] == null ? null : Long.valueOf(eventObj[6].toString()));
			// Any stored severity other than ERROR's ordinal becomes WARNING, including rows
			// fetched when no severity filter was applied.
			PlatformEventConstants.SEVERITY severity = (Integer.parseInt(eventObj[7].toString()) == PlatformEventConstants.SEVERITY.ERROR.ordinal()) ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.WARNING;
			event.setSeverity(severity);
			event.setName(eventName);

			// customInfo is accepted either as a JDBC Blob, copied out whole, or as a byte array;
			// any other type raises FeatureNotSupportedException and aborts the whole call.
			if (null != eventObj[9]) {
				byte[] bytes;
				if (eventObj[9] instanceof Blob) {
					Blob blob = (Blob) eventObj[9];
					// Blob positions are 1-based
					bytes = blob.getBytes(1, (int) blob.length());
				} else if (eventObj[9] instanceof byte[]) {
					bytes = (byte[]) eventObj[9];
				} else {
					throw new FeatureNotSupportedException("unsupported blob type: " + eventObj[9].getClass().getName());
				}

				event.setCustomInfo(bytes);
			}

			eventsToCreateDigestEmails.add(event);

			// The maximum is taken across all kept rows because they are ordered by added, not by
			// id, so the first row need not hold the largest id.
			if (id > maxEventId) {
				maxEventId = id;
			}
		}



		// When every fetched row was skipped, no digest is built and the response carries
		// maxEventId as accumulated from kept events, which is 0 here.
		if (eventsToCreateDigestEmails.isEmpty()) {
			return new GetDigestEmailInfoResponse().setMaxEventId(maxEventId);
		}

		int olderMessagesOmitted = 0;
		// Only a full batch can hide older alarms. When exactly 10000 were kept, a count over the
		// id range (lastMaxEventId, maxEventId] with the same filters tells how many qualified;
		// for example, 12500 gives olderMessagesOmitted 2500. A batch shortened by the skip list
		// never reaches this check.
		if (eventsToCreateDigestEmails.size() == MAXIMUM_EVENTS_TO_GET) {
			// too many events
			int count;
			if (severities.isEmpty()) {
				count = ((Number) session.createSQLQuery(
								"select count(*) from Events e where id <= :maxEventId and id > :lastMaxEventId and dismissed = 'false' and type = :type and hidden = 'false' "
										+ criticalWhere
						)
						.setParameter("maxEventId", maxEventId)
						.setParameter("lastMaxEventId", request.getLastMaxEventId())
						.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
						.setParameter("isCritical", true)
						.uniqueResult()).intValue();
			} else {
				count = ((Number) session.createSQLQuery(
								"select count(*) from Events e where id <= :maxEventId and id > :lastMaxEventId and dismissed = 'false' and type = :type and hidden = 'false' and severity in (:severities) "
										+ criticalWhere
						)
						.setParameter("maxEventId", maxEventId)
						.setParameter("lastMaxEventId", request.getLastMaxEventId())
						.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
						.setParameterList("severities", severities)
						.setParameter("isCritical", true)
						.uniqueResult()).intValue();
			}
			if (count > MAXIMUM_EVENTS_TO_GET) {
				olderMessagesOmitted = count - MAXIMUM_EVENTS_TO_GET;
			}
		}

		// Grouping and text rendering happen in createDigestEmailInfo; the omitted count is
		// attached to its result afterwards.
		DigestEmailInfo digestEmailInfo = createDigestEmailInfo(eventsToCreateDigestEmails).setOlderMessagesOmitted(olderMessagesOmitted);

		GetDigestEmailInfoResponse response = new GetDigestEmailInfoResponse()
				.setDigestEmailInfo(digestEmailInfo)
				.setMaxEventId(maxEventId);

		return response;
	}

	/**
	 * Sorts each event into one of three group kinds, checked in order: item groups keyed by the
	 * vid built from rParam and lParam, job groups keyed by job id, and a single system group. An
	 * event with both item params and a job id lands in its item group. Each group's name is
	 * looked up once, when the group is created, and a null lookup gives the localized
	 * deleted-item or deleted-job label.
	 */
	private DigestEmailInfo createDigestEmailInfo(List<DigestEvent> eventsToCreateDigestEmails) {
		// Localized labels are resolved once per call rather than once per event.
		final String DELETED_ITEM = Lang.get("services.event.digest.emails.group.deleted.item");
		final String DELETED_JOB = Lang.get("services.event.digest.emails.group.deleted.job");
		final String SYSTEM = Lang.get("services.event.digest.emails.group.system");

		Map<String, DigestEmailNotificationGroup> itemGroups = new HashMap<>();
		Map<Long, DigestEmailNotificationGroup> jobGroups = new HashMap<>();
		DigestEmailNotificationGroup systemGroup = null;

		Integer numberOfAlarms = 0;
		Integer numberOfNotifications = 0;

		// collect and group notifications
		for (DigestEvent event : eventsToCreateDigestEmails) {

			List<DigestEmailNotificationItem> digestEmailNotificationItems;

			if (isItemEvent(event)) {
				Long lParam = event.getlParam();
				Long rParam = event.getrParam();

				TypeInfo typeInfo = InventoryTypeService.getTypeInfo(rParam);
				if (typeInfo == null) {
					// skip events whose rParam holds an unknown type uuid
					continue;
				}

				// toVid(rParam, lParam) is the group key, so every event for the same item shares
				// one group and a single name lookup.
				String key = InventoryTypeService.toVid(rParam, lParam);

				if (!itemGroups.containsKey(key)) {
					Identifiable item = (Identifiable) InventoryUtils.get(this.gr, rParam, lParam);
					String itemName = DELETED_ITEM;
					if (item != null) {
						itemName = item.getName();
					}

					digestEmailNotificationItems = new ArrayList<>();
					DigestEmailNotificationGroup group = new DigestEmailNotificationGroup()
							.setNotificationGroupName(itemName)
							.setDigestEmailNotificationItems(digestEmailNotificationItems);
					itemGroups.put(key, group);
				} else {
					digestEmailNotificationItems = itemGroups.get(key).getDigestEmailNotificationItems();
				}
			} else if (isJobEvent(event)) {
				Long key = event.getJobId();

				if (!jobGroups.containsKey(key)) {
					Identifiable job = (Identifiable) InventoryUtils.get(this.gr, ResourceConstants.TYPE.JOB, key);

					String jobName = DELETED_JOB;
					if (job != null) {
						jobName = job.getName();
					}

					digestEmailNotificationItems = new ArrayList<>();
					DigestEmailNotificationGroup group = new DigestEmailNotificationGroup()
							.setNotificationGroupName(jobName)
							.setDigestEmailNotificationItems(digestEmailNotificationItems);
					jobGroups.put(key, group);
				} else {
					digestEmailNotificationItems = jobGroups.get(key).getDigestEmailNotificationItems();
				}
			} else {
				if (systemGroup == null) {
					digestEmailNotificationItems = new ArrayList<>();
					systemGroup = new DigestEmailNotificationGroup()
							.setNotificationGroupName(SYSTEM)
							.setDigestEmailNotificationItems(digestEmailNotificationItems);
				} else {
					digestEmailNotificationItems = systemGroup.getDigestEmailNotificationItems();
				}
			}

			// Title and description templates are rendered against the event itself through
			// EventRenderingUtils before they enter the digest item.
			DigestEmailNotificationItem digestEmailNotificationItem = new DigestEmailNotificationItem()
					.setNotificationDate(event.getAdded())
					.setTitle(EventRenderingUtils.renderEventText(event.getTitle(), event, true))
					.setDescription(EventRenderingUtils.renderEventText(event.getDescription(), event, true));

			digestEmailNotificationItems.add(digestEmailNotificationItem);

			// keep alarms and notifications counters
			if (event.getSeverity() == PlatformEventConstants.SEVERITY.ERROR) {
				// ERROR counts as an alarm and every other severity, which is WARNING after the
				// mapping in getDigestEmailInfo, as a notification; events skipped for an unknown
				// type are not counted.
				numberOfAlarms++;
			} else {
				numberOfNotifications++;
			}

		}

		// Job and item groups come from HashMap values, so their order in the digest does not
		// follow event order; systemGroup stays null when no event fell into it.
		DigestEmailInfo digestEmailInfo = new DigestEmailInfo()
				.setNumberOfAlarms(numberOfAlarms)
				.setNumberOfNotifications(numberOfNotifications)
				.setSystemDigestEmailNotificationGroup(systemGroup)
				.setJobDigestEmailNotificationGroups(new ArrayList<>(jobGroups.values()))
				.setItemDigestEmailNotificationGroups(new ArrayList<>(itemGroups.values()));

		return digestEmailInfo;
	}

	/**
	 * Both params must be set; an event with only one of them falls through to the job check or
	 * the system group.
	 */
	private boolean isItemEvent(DigestEvent event) {
		return event.getlParam() != null && event.getrParam() != null;
	}

	/**
	 * Checked only after isItemEvent, so it decides between a job group and the system group.
	 */
	private boolean isJobEvent(DigestEvent event) {
		return event.getJobId() != null;
	}

	/**
	 * Loads the job's warning and error alarms added between start and finish, both ends inclusive
	 * as with Restrictions.between, newest first, as read-only entities that bypass the query
	 * cache; skipDismissed adds dismissed = false.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Event> getJobAlarms(Job job, DateTime start, DateTime finish, boolean skipDismissed) {
		Criteria criteria = this.sessionFactory
				.getCurrentSession()
				.createCriteria(Event.class)
				.add(Restrictions.eq("jobId", job.getId()))
				.add(Restrictions.eq("type", PlatformEventConstants.TYPE.ALARM))
				.add(Restrictions.in("severity", CollectionUtils.arl(PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR)))
				.add(Restrictions.between("added", start, finish))
				.addOrder(Order.desc("added"))
				.setCacheable(false)
				.setReadOnly(true);
		if (skipDismissed) {
			criteria.add(Restrictions.eq("dismissed", false));
		}

		return criteria.list();
	}

	/**
	 * Selects alarms attached to the cartridge through the lParam/rParam pair: lParam is the
	 * cartridge id and rParam the tape cartridge type uuid, the pairing the digest code resolves
	 * through InventoryTypeService.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Event> getTapeAlarms(TapeCartridge cartridge, boolean skipDismissed) {
		Criteria criteria = this.sessionFactory
				.getCurrentSession()
				.createCriteria(Event.class)
				.add(Restrictions.eq("lParam", cartridge.getId()))
				.add(Restrictions.eq("rParam", ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid()))
				.add(Restrictions.eq("type", PlatformEventConstants.TYPE.ALARM))
				.add(Restrictions.in("severity", CollectionUtils.arl(PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR)))
				.addOrder(Order.desc("added"))
				.setCacheable(false)
				.setReadOnly(true);
		if (skipDismissed) {
			criteria.add(Restrictions.eq("dismissed", false));
		}

		return criteria.list();
	}


	/**
	 * Error-only counterpart of getJobAlarms without the dismissed option, so dismissed errors are
	 * included.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Event> getJobErrorAlarms(Job job, DateTime start, DateTime finish) {
		Criteria criteria = this.sessionFactory
				.getCurrentSession()
				.createCriteria(Event.class)
				.add(Restrictions.eq("jobId", job.getId()))
				.add(Restrictions.eq("type", PlatformEventConstants.TYPE.ALARM))
				.add(Restrictions.eq("severity", PlatformEventConstants.SEVERITY.ERROR))
				.add(Restrictions.between("added", start, finish))
				.addOrder(Order.desc("added"))
				.setCacheable(false)
				.setReadOnly(true);

		return criteria.list();
	}

	/**
	 * Finds the newest ERROR alarm whose relatedVid1 to relatedVid5 holds relatedEntityVid in any
	 * slot; with a jobId the alarm must also belong to that job. Returns null when nothing
	 * matches.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Event getLatestAlarmForRelated(@N Long jobId, String relatedEntityVid) {
		Criteria criteria = this.sessionFactory
				.getCurrentSession()
				.createCriteria(Event.class)
				.add(Restrictions.eq("type", PlatformEventConstants.TYPE.ALARM))
				.add(Restrictions.eq("severity", PlatformEventConstants.SEVERITY.ERROR))
				.add(Restrictions.disjunction(
						Restrictions.eq("relatedVid1", relatedEntityVid),
						Restrictions.eq("relatedVid2", relatedEntityVid),
						Restrictions.eq("relatedVid3", relatedEntityVid),
						Restrictions.eq("relatedVid4", relatedEntityVid),
						Restrictions.eq("relatedVid5", relatedEntityVid)))
				.addOrder(Order.desc("added"))
				.setMaxResults(1)
				.setCacheable(false)
				.setReadOnly(true);

		// The restriction may be added after setMaxResults, because Criteria combines all
		// restrictions when list() runs.
		if (jobId != null) {
			criteria.add(Restrictions.eq("jobId", jobId));
		}

		List result = criteria.list();

		return (Event) (result.isEmpty() ? null : result.get(0));
	}


	/**
	 * Returns the lParam of every undismissed alarm on the given resource type; with no DISTINCT,
	 * an item with several alarms appears once per alarm.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Long> getAlarmLParamsByRParam(ResourceConstants.TYPE type) {
		return this.sessionFactory
				.getCurrentSession()
				.createQuery("SELECT lParam FROM Event WHERE dismissed = 'false' AND type = :type AND rParam = :rParam ")
				.setParameter("type", PlatformEventConstants.TYPE.ALARM)
				.setParameter("rParam", type.getTypeUuid())
				.list();
	}

	/**
	 * Translates a Filter into an HQL listing. Each top-level criterion becomes one WHERE clause,
	 * an AND or OR criterion becoming a parenthesised group, and all clauses are ANDed. The same
	 * clause list and parameter map feed both the count query and the page query, so both match
	 * the same rows. The two user id lists matter only for user filters in a non-master tenant.
	 */
	@SuppressWarnings("unchecked")
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	@Override
	public ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds) {
		// Only the first sort field is checked. Sorting by initiator selects the template with the
		// User join so getInitiatedByOrder can reference u; the count query never joins.
		boolean isSortByInitiatedBy = org.apache.commons.collections4.CollectionUtils.isNotEmpty(filter.getSorts()) && EventFilter.INITIATEDBY.getField().equals(filter.getSorts().get(0));
		StringBuilder queryBuilder = new StringBuilder(isSortByInitiatedBy ? HQL_QUERY_TEMPLATE_WITH_USER : HQL_QUERY_TEMPLATE);
		StringBuilder queryCountBuilder = new StringBuilder(HQL_QUERY_COUNT_TEMPLATE);

		List<String> whereClauses = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();

		// Criteria share one params map keyed by filter name. When two criteria target the same
		// field, the value put last is bound to every clause that uses that name.
		for (FilterCriterion criterion : filter.getCriteria()) {
			FilterCriterion.TYPE type = criterion.getType();

			if(FilterCriterion.TYPE.OR.equals(type) || FilterCriterion.TYPE.AND.equals(type)){
				extractRequest(criterion, whereClauses, params, includeUserIds, excludeUserIds, type);
			} else {
				extractSingleRequest(criterion, whereClauses, params, includeUserIds, excludeUserIds);
			}
		}

		if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(whereClauses)) {
			queryBuilder.append(" WHERE ");
			queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));

			queryCountBuilder.append(" WHERE ");
			queryCountBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
		}

		// apply sort
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(filter.getSorts()) && org.apache.commons.collections4.CollectionUtils.isNotEmpty(filter.getSortsAsc())) {
            // A sort is honoured only when both a field and a direction list are present. The
            // first field is matched case-insensitively against EventFilter's sortable map, and an
            // unknown field falls back to updated desc, id asc.
            String originalSortField = filter.getSorts().get(0);
            Map<String, String> sortableMap = EventFilter.getSortableMap();

            boolean isRequestedSortValid = originalSortField != null && sortableMap.containsKey(originalSortField.toLowerCase());
            String safeSortColumn = FilterUtils.validateAndResolveSortColumn(sortableMap, originalSortField, "updated");
			if (!isRequestedSortValid) {
				queryBuilder.append(" ORDER BY e.updated desc, e.id asc ");
			} else {
                // Only the column resolved from the sortable map goes into the ORDER BY text, not
                // the requested string.
                String sortBy = getSortBy(safeSortColumn);
                boolean sortAsc = filter.getSortsAsc().get(0);
                queryBuilder.append(" ORDER BY ").append(sortBy).append(sortAsc ? " asc" : " desc");
                // Sorting by updated adds e.id in the same direction as a tie-breaker, so paging
                // stays stable when events share a timestamp; updated asc gives "ORDER BY
                // e.updated asc, e.id  asc".
                if (safeSortColumn.equals("updated")) {
                    queryBuilder.append(", e.id ").append(sortAsc ? " asc" : " desc");
                }
            }
		} else {
			// Default ordering when no sort field or direction is given.
			queryBuilder.append(" ORDER BY e.updated desc, e.id asc ");
		}

		int totalCount = getTotalCount(queryCountBuilder.toString(), params);

		// A zero count returns at once and skips the page query.
		if(totalCount == 0) {
			return new ListResult(0, Collections.emptyList());
		}

		// filter.getStart() and filter.getCount() become firstResult and maxResults in runQuery.
		List<Event> results = runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount());

		return new ListResult(totalCount, results);
	}


	/**
	 * Returns warning and error events, newest first, capped at limit (10000 when null). Without
	 * latestDateTime, the newest events are returned; with only latestDateTime, those added after
	 * it. With both, events added after latestDateTime rank first (CASE 1) and those added before
	 * oldestDateTime follow (CASE 2), each part newest first.
	 */
	@SuppressWarnings("unchecked")
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	@Override
	public List<TenantEventDto> getTenantEventsByCriteria(DateTime latestDateTime, DateTime oldestDateTime,
			Integer limit) {
		String sQuery;
		if (latestDateTime == null) {
			sQuery = SELECT_EVENT_STATEMENT + "WHERE dismissed = 'false' AND severity in (:severities) ORDER BY added DESC LIMIT :limit";
		} else if (latestDateTime != null && oldestDateTime != null) {
			sQuery = SELECT_EVENT_STATEMENT + "WHERE dismissed = 'false' AND severity in (:severities) and (added > :latest or added < :oldest) " +
					"ORDER BY CASE WHEN added > :latest THEN 1 ELSE 2 END, added DESC  LIMIT :limit";
		} else {
			sQuery = SELECT_EVENT_STATEMENT + "WHERE dismissed = 'false' AND severity in (:severities) and added > :latest ORDER BY added DESC LIMIT :limit";
		}

		NativeQuery nativeQuery = this.sessionFactory.getCurrentSession().createSQLQuery(sQuery);
		nativeQuery.setParameterList("severities", Arrays.asList(PlatformEventConstants.SEVERITY.WARNING.ordinal(), PlatformEventConstants.SEVERITY.ERROR.ordinal()));
		// Datetimes are bound as epoch milliseconds, matching how convertResultToTenantEventDto
		// builds DateTime values from the BigInteger added and updated columns.
		if (latestDateTime != null) {
			nativeQuery.setParameter("latest", latestDateTime.getMillis());
		}
		if (oldestDateTime != null) {
			nativeQuery.setParameter("oldest", oldestDateTime.getMillis());
		}
		nativeQuery.setParameter("limit", limit==null ? 10000 : limit);
		List<Object[]> dataList = nativeQuery.list();
		return org.apache.commons.collections4.CollectionUtils.emptyIfNull(dataList)
				.stream()
				.map(this::convertResultToTenantEventDto)
				.collect(Collectors.toList());
	}

	/**
	 * Maps each warning or error alarm id to its dismissed flag. Both columns are parsed through
	 * their string form, so the id may arrive as any numeric type.
	 */
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	@Override
	public Map<Long, Boolean> getEventIdToDismissedMap() {
		String queryStr = "SELECT id, dismissed FROM Events WHERE type = :type AND severity in (:severity) ORDER BY name ASC";
		@SuppressWarnings("unchecked")
		List<Object[]> dataList = this.sessionFactory.getCurrentSession()
				.createNativeQuery(queryStr)
				.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
				.setParameterList("severity", Arrays.asList(PlatformEventConstants.SEVERITY.WARNING.ordinal(), PlatformEventConstants.SEVERITY.ERROR.ordinal()))
				.list();
		return org.apache.commons.collections4.CollectionUtils.emptyIfNull(dataList)
				.stream()
				.collect(Collectors.toMap(
						o -> new BigInteger(String.valueOf(o[0])).longValue(),
						o -> o[1] != null ? Boolean.valueOf(o[1].toString()) : null));
	}

	/**
	 * Reads columns by position in SELECT_EVENT_STATEMENT order. Type, severity and source are
	 * stored ordinals used as indexes into the ApiConstants enums, so a value past an enum's size
	 * throws ArrayIndexOutOfBoundsException. A null dismissed column maps to false, while a null
	 * dismissible stays null.
	 */
	private TenantEventDto convertResultToTenantEventDto(Object[] result) {
		return new TenantEventDto()
				.setEventId(TransformDataUtils.convertToLongValue(result[0]))
				.setEventName(result[1].toString())
				.setEventType(ApiConstants.EVENT_TYPE.values()[Integer.valueOf(result[2].toString())])
				.setSeverity(ApiConstants.EVENT_SEVERITY.values()[Integer.valueOf(result[3].toString())])
				.setSource(ApiConstants.EVENT_SOURCE.values()[Integer.parseInt(result[4].toString())])
				.setDismissible(result[5] != null ? Boolean.valueOf(result[5].toString()) : null)
				.setAdded(new DateTime(((BigInteger) result[6]).longValue()))
				.setUpdated(new DateTime(((BigInteger)result[7]).longValue()))
				.setInitiatedById(TransformDataUtils.convertToLongValue(result[8]))
				.setTitle(result[9].toString())
				.setDescription(result[10].toString())
				.setDismissed(result[11] != null ? TransformDataUtils.convertToBooleanValue(result[11]) : false)
				.setLParam(result[12] != null ? Long.valueOf(result[12].toString()) : null)
				.setRParam(result[13] != null ? Long.valueOf(result[13].toString()) : null);
	}

	/**
	 * Binds the shared params, then pages with firstResult start and maxResults count. aliasToBean
	 * maps each row onto Event, so the select aliases in the HQL templates must match Event
	 * property names.
	 */
	private List<Event> runQuery(String text, Map<String, Object> params, int start, int count) {
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Query query = this.sessionFactory.getCurrentSession()
				.createQuery(text);

		query.setCacheable(false);
		if(params.isEmpty() == false) {
			for(String key : params.keySet()) {
				Object value = params.get(key);
				// Only the two user-id keys are bound as lists; every other value, including
				// collections from IN filters, goes through setParameter.
				if(key.equals(LIST_USER_ID_EXP_DEL) || key.equals(LIST_USER_ID_DEL)){
					query.setParameterList(key, (Collection) value);
				} else {
					query.setParameter(key, value);
				}
			}
		}

		query.setMaxResults(count);
		query.setFirstResult(start);
		query.setResultTransformer(Transformers.aliasToBean(Event.class));

		return query.list();
	}

	/**
	 * Runs the count HQL with the same binding rules as runQuery; count() comes back as a Long and
	 * is narrowed to int.
	 */
	protected int getTotalCount(String querySql, Map<String, Object> params) {
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Query query = this.sessionFactory.getCurrentSession()
				.createQuery(querySql);

		query.setCacheable(false);
		if(params.isEmpty() == false) {
			for(String key : params.keySet()) {
				Object value = params.get(key);
				if(key.equals(LIST_USER_ID_EXP_DEL) || key.equals(LIST_USER_ID_DEL)){
					query.setParameterList(key, (Collection) value);
				} else {
					query.setParameter(key, value);
				}
			}
		}

		return ((Long) query.uniqueResult()).intValue();
	}

	/**
	 * Builds one parenthesised group from an AND or OR criterion's children. For example, an OR
	 * over severity and name gives "( (e.severity <op> :SEVERITY) OR (e.name <op> :NAME) )".
	 * Children go through extractSingleRequest, so nested groups are not expanded, and any other
	 * type returns without adding a clause.
	 */
	protected void extractRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params, List<Long> includeUserIds, List<Long> excludeUserIds, FilterCriterion.TYPE type){
		if(!FilterCriterion.TYPE.OR.equals(type) && !FilterCriterion.TYPE.AND.equals(type)){
			return;
		}

		List<String> subWhereClauses = new ArrayList<>(criterion.getCriteria().size());

		for (FilterCriterion subCriterion : criterion.getCriteria()) {
			extractSingleRequest(subCriterion, subWhereClauses, params, includeUserIds, excludeUserIds);
		}
		String operator = FilterCriterion.TYPE.OR.equals(type)? " OR ": " AND ";
		whereClauses.add(MessageFormat.format("( {0} )", StringUtils.join(subWhereClauses, operator)));
	}

	/**
	 * Looks up the EventFilter for the criterion name and hands the criterion to the builder for
	 * that field, which appends clauses and parameters; any EventFilter value not listed raises
	 * FeatureNotSupportedException.
	 */
	protected void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params, List<Long> includeUserIds, List<Long> excludeUserIds) {
		String fieldName = criterion.getName();
		EventFilter filterName = EventFilter.getByValue(fieldName);

		switch (filterName) {
			case DISMISSED:
			case TYPE:
				addDefaultFilter(criterion, whereClauses, params);
				break;
			case SOURCE:
			case DISMISSIBLE:
			case HIDDEN:
			case SEVERITY:
			case RPARAM:
			case LPARAM:
			case NAME:
			case ID:
				addGenericFilter(criterion, whereClauses, params);
				break;
			case TITLE:
			case DESCRIPTION:
				addTextFilter(criterion, whereClauses, params);
				break;
			case USER:
				addUserFilter(criterion, whereClauses, params, includeUserIds,excludeUserIds);
				break;
			case UPDATED:
				addUpdateFilter(criterion, whereClauses, params);
				break;
			case ADDED:
				addAddedFilter(criterion, whereClauses, params);
				break;
			case JOBID:
				addJobIdFilter(criterion, whereClauses, params);
				break;

			default:
				throw new FeatureNotSupportedException("unsupported filter: " + filterName);
		}
	}

	/**
	 * Produces (e.field op :NAME), with the EventFilter constant name as the parameter; dismissed
	 * becomes (e.dismissed op :DISMISSED) bound to criterion.getValue().
	 */
	private void addDefaultFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
		String fieldName = getFilterNameAlias(criterion.getName());
		Object fieldValue = criterion.getValue();
		EventFilter filterName = EventFilter.getByValue(criterion.getName());
		String action = FilterUtils.convertToHqlKeyword(criterion.getType());

		whereClauses.add(MessageFormat.format("({0} {1} :{2})",  fieldName, action, filterName.name()));
		params.put(filterName.name(), fieldValue);
	}

	/**
	 * Like addDefaultFilter, except that IN wraps the parameter in parentheses, and a values list,
	 * when present, is bound instead of the single value.
	 */
	private void addGenericFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
		String fieldName = getFilterNameAlias(criterion.getName());
		List<Object> fieldValues = criterion.getValues();
		Object fieldValue = criterion.getValue();
		EventFilter filterName = EventFilter.getByValue(criterion.getName());
		String action = FilterUtils.convertToHqlKeyword(criterion.getType());
		boolean isIn = FilterCriterion.TYPE.IN.equals(criterion.getType());
		String clause= isIn ? "({0} {1} (:{2}))" : "({0} {1} :{2})";

		whereClauses.add(MessageFormat.format(clause, fieldName, action, filterName.name()));
		params.put(filterName.name(), fieldValues == null ? fieldValue : fieldValues);
	}

	/**
	 * Case-insensitive substring match: the value is lowercased and wrapped in %, so Backup
	 * becomes %backup%, compared with lower(e.title). Every text criterion uses the parameter name
	 * text, so a title and a description filter together share the value put last.
	 */
	private void addTextFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
		String fieldName = getFilterNameAlias(criterion.getName());
		Object fieldValue = criterion.getValue();
		String action = FilterUtils.convertToHqlKeyword(criterion.getType());

		whereClauses.add(MessageFormat.format("lower({0}) {1} :{2}",  fieldName, action, "text"));
		params.put("text", "%" + String.valueOf(fieldValue).toLowerCase() + "%");
	}

	/**
	 * A value of -1 selects events of deleted users alongside any explicit ids. For the master
	 * tenant, or without multitenancy, deleted means state DELETED or an id absent from User,
	 * excluding 0 and -1. A non-master tenant uses the caller's lists instead, with the clause
	 * trimmed to whichever lists are non-empty. When multitenancy is off and the tenant is not
	 * master, no clause is added.
	 */
	private void addUserFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params, List<Long> includeUserIds, List<Long> excludeUserIds) {
		String fieldName  = getFilterNameAlias(criterion.getName());
		List<Object> fieldValues = criterion.getValues();
		EventFilter filterName = EventFilter.getByValue(criterion.getName());
		String action = FilterUtils.convertToHqlKeyword(criterion.getType());
		boolean hasDeletedUser = fieldValues.stream().anyMatch(bo -> bo.toString().equals("-1"));
		// master tenant in multitenancy mode, or single-tenant mode
		boolean isMasterTenantEnabled = MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();
		boolean isSingleTenant = !MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();
		// values drops the -1 markers so only real ids go into the IN parameter; the branches that
		// bind fieldValues pass -1 along too.
		List<Object> values = fieldValues.stream().filter(t -> !t.toString().equals("-1")).collect(Collectors.toList());

		if(isMasterTenantEnabled || isSingleTenant) {
			// -1 with other ids gives explicit ids OR deleted users; -1 alone gives only the
			// deleted-user clause, which binds no parameter.
			if (hasDeletedUser && fieldValues.size() > 1) {
				// The DELETED ordinal is formatted into the HQL text rather than bound as a
				// parameter.
				String clauseInc = MessageFormat.format("(({0} in (select us.id from User us where us.state = {1})) or ({0} not in (select us.id from User us) and {0} != 0)) and triggeredByUserId != -1 ",
						fieldName, User.STATE.DELETED.ordinal());
				whereClauses.add(MessageFormat.format("(({0} {1} :{2}) or {3})", fieldName, action, filterName.name(), clauseInc));
				params.put(filterName.name(), values);
			} else if(hasDeletedUser && fieldValues.size() == 1) {
				whereClauses.add(MessageFormat.format("(({0} in (select us.id from User us where us.state = {1})) or ({0} not in (select us.id from User us) and {0} != 0)) and triggeredByUserId != -1 ",
						fieldName, User.STATE.DELETED.ordinal()));
			} else {
				whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
				params.put(filterName.name(), fieldValues);
			}
		} else if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant()) {
			if (hasDeletedUser && fieldValues.size() > 1) {
				// With both lists empty, the -1 marker has nothing to resolve against, so the
				// plain IN on all values, -1 included, is used.
				if(excludeUserIds.size() == 0 && includeUserIds.size() == 0) {
					whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
					params.put(filterName.name(), fieldValues);
				} else {
					String clauseInc = MessageFormat.format("(({0} in (:{1})) or ({0} not in (:{2}) and {0} != 0)) and triggeredByUserId != -1",
							fieldName, LIST_USER_ID_DEL, LIST_USER_ID_EXP_DEL);
					if(excludeUserIds.size() == 0){
						clauseInc = MessageFormat.format("({0} not in (:{1}) and {0} != 0) and triggeredByUserId != -1", fieldName, LIST_USER_ID_EXP_DEL);
					} else if(includeUserIds.size() == 0) {
						clauseInc = MessageFormat.format("({0} in (:{1})) and triggeredByUserId != -1", fieldName, LIST_USER_ID_DEL);
					}
					whereClauses.add(MessageFormat.format("(({0} {1} :{2}) or {3})",
							fieldName, action, filterName.name(), clauseInc));
					params.put(filterName.name(), values);
					if(excludeUserIds.size() > 0) {
						params.put(LIST_USER_ID_DEL, excludeUserIds);
					}
					if(includeUserIds.size() > 0){
						params.put(LIST_USER_ID_EXP_DEL, includeUserIds);
					}
				}
			} else if (hasDeletedUser && fieldValues.size() == 1) {
				if(excludeUserIds.size() == 0 && includeUserIds.size() == 0) {
					// With only -1 and no lists, this always-false clause makes the user filter
					// match nothing.
					whereClauses.add("(1 != 1)");
				} else {
					String clausesStr = MessageFormat.format("(({0} in (:{1})) or ({0} not in (:{2}) and {0} != 0)) and triggeredByUserId != -1 ",
							fieldName, LIST_USER_ID_DEL, LIST_USER_ID_EXP_DEL);
					if(excludeUserIds.size() == 0){
						clausesStr = MessageFormat.format("({0} not in (:{1}) and {0} != 0) and triggeredByUserId != -1", fieldName, LIST_USER_ID_EXP_DEL);
					} else if(includeUserIds.size() == 0) {
						clausesStr = MessageFormat.format("({0} in (:{1})) and triggeredByUserId != -1", fieldName, LIST_USER_ID_DEL);
					}
					whereClauses.add(clausesStr);
					if(excludeUserIds.size() > 0) {
						params.put(LIST_USER_ID_DEL, excludeUserIds);
					}
					if(includeUserIds.size() > 0){
						params.put(LIST_USER_ID_EXP_DEL, includeUserIds);
					}
				}
			} else {
				whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
				params.put(filterName.name(), fieldValues);
			}
		}
	}

	/**
	 * A values list is read as a [start, end] range widened to whole seconds: start gets millis
	 * 000 and end 999, so 10:00:00.450 to 10:05:00.120 becomes 10:00:00.000 to 10:05:00.999. The
	 * list needs at least two DateTime entries. start and end are shared with addAddedFilter, so
	 * an updated range and an added range in one request bind the same values. With neither values
	 * nor a value, no clause is added.
	 */
	private void addUpdateFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
		String fieldName = getFilterNameAlias(criterion.getName());
		String action = FilterUtils.convertToHqlKeyword(criterion.getType());

		if (!org.apache.commons.collections4.CollectionUtils.isEmpty(criterion.getValues())) {
			DateTime startDate = ((DateTime) criterion.getValues().get(0)).withMillisOfSecond(0);
			DateTime endDate = ((DateTime) criterion.getValues().get(1)).withMillisOfSecond(999);

			whereClauses.add(MessageFormat.format("({0} {1} :{2} and :{3})", fieldName, action, "start", "end"));
			params.put("start", startDate);
			params.put("end", endDate);
		} else if (criterion.getValue() != null) {
			DateTime value = ((DateTime) criterion.getValue());
			whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, "updated"));
			params.put("updated", value);
		}
	}

	/**
	 * Mirror of addUpdateFilter for the added column, with the single-value parameter named added.
	 */
	private void addAddedFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
		String fieldName = getFilterNameAlias(criterion.getName());
		String action = FilterUtils.convertToHqlKeyword(criterion.getType());

		if (!org.apache.commons.collections4.CollectionUtils.isEmpty(criterion.getValues())) {
			DateTime startDate = ((DateTime) criterion.getValues().get(0)).withMillisOfSecond(0);
			DateTime endDate = ((DateTime) criterion.getValues().get(1)).withMillisOfSecond(999);

			whereClauses.add(MessageFormat.format("({0} {1} :{2} and :{3})", fieldName, action, "start", "end"));
			params.put("start", startDate);
			params.put("end", endDate);
		} else if (criterion.getValue() != null) {
			DateTime value = ((DateTime) criterion.getValue());
			whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, "added"));
			params.put("added", value);
		}
	}

	/**
	 * A non-empty values list always becomes IN (:values), whatever the criterion type. A single
	 * value uses the criterion's operator. With neither, the operator is emitted with no operand,
	 * so it must be one that stands alone.
	 */
	private void addJobIdFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
		String fieldName = getFilterNameAlias(criterion.getName());
		List<Object> fieldValues = criterion.getValues();
		Object fieldValue = criterion.getValue();
		String action = FilterUtils.convertToHqlKeyword(criterion.getType());

		if (!org.apache.commons.collections4.CollectionUtils.isEmpty(fieldValues)) {
			whereClauses.add(MessageFormat.format("({0} IN (:{1}))", fieldName, "values"));
			params.put("values", fieldValues);
		} else if (fieldValue != null) {
			EventFilter filterName = EventFilter.getByValue(criterion.getName());

			whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
			params.put(filterName.name(), fieldValue);
		} else {
			whereClauses.add(MessageFormat.format("({0} {1})", fieldName, action));
		}
	}


	/**
	 * Lists visible, undismissed alarms that are monitoring-source events for vid, plus any alarm
	 * bearing either of two fixed names whatever its vid, newest id first. Three queries run: the
	 * total, the page, and the warning, error and dismissible sums. The total does not apply
	 * searchPhrase, while the page and the sums match it as a lowercase substring of title or
	 * description.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AlarmsJobSnapshotDto getMonitoringAlarms(String vid, @N String searchPhrase, int start, int pageSize) {

		NativeQuery nativeQuery = this.sessionFactory
				.getCurrentSession()
				.createSQLQuery("select count(e.id) from events e " +
						"where ((e.relatedVid1 = :vid AND e.source = :source) OR e.name = :name1 OR e.name = :name2) " +
						"AND e.dismissed = 'false' AND e.type = :type AND e.hidden = 'false' ")
				.setParameter("vid", vid)
				.setParameter("name1", "lic18")
				.setParameter("name2", "error335")
				.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
				.setParameter("source", EventConstants.SOURCE.MONITORING.ordinal());

		int alarmTotalCount = ((Number) nativeQuery.uniqueResult()).intValue();

		// get alarms
		String queryAlarmList = "select e.id, e.name, e.severity, e.updated, e.progress, e.title, e.description, e.dismissible, e.dismissed from events e " +
				"where ((e.relatedVid1 = :vid AND e.source = :source) OR e.name = :name1 OR e.name = :name2) " +
				"AND e.dismissed = 'false' AND e.type = :type AND e.hidden = 'false' ";
		if (searchPhrase != null) {
			queryAlarmList += "AND (lower(e.title) like :searchPhrase OR lower(e.description) like :searchPhrase)";
		}
		// Unlike the job and item pages, start is not clamped here; an offset past the end yields
		// an empty page.
		queryAlarmList += "order by e.id desc " +
				"limit :limit offset :offset";

		nativeQuery = this.sessionFactory
				.getCurrentSession()
				.createSQLQuery(queryAlarmList)
				.setParameter("vid", vid)
				.setParameter("name1", "lic18")
				.setParameter("name2", "error335")
				.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
				.setParameter("limit", pageSize)
				.setParameter("offset", start)
				.setParameter("source", EventConstants.SOURCE.MONITORING.ordinal());

		if (searchPhrase != null) {
			nativeQuery.setParameter("searchPhrase", "%" + searchPhrase.toLowerCase() + "%");
		}


		@SuppressWarnings("rawtypes") List alarmList = nativeQuery.list();
		List<EventDto> alarms = new ArrayList<>(alarmList.size());
		EventDto dto = null;

		for (Object o : alarmList) {
			Object[] chunk = (Object[])o;
			// Type and source come from the query's fixed filters rather than from the row;
			// severity is the stored ordinal used as an index into EVENT_SEVERITY.
			dto = new EventDto()
					.setId(Long.parseLong(chunk[0].toString()))
					.setName(chunk[1].toString())
					.setSeverity(ApiConstants.EVENT_SEVERITY.values()[Integer.parseInt(chunk[2].toString())])
					.setType(DtoHelperService.convertTo(ApiConstants.EVENT_TYPE.class, PlatformEventConstants.TYPE.ALARM))
					.setSource(DtoHelperService.convertTo(ApiConstants.EVENT_SOURCE.class, EventConstants.SOURCE.MONITORING))
					.setUpdated(new DateTime(((BigInteger) chunk[3]).longValue()))
					.setProgress(Integer.parseInt(chunk[4].toString()))
					.setTitle(chunk[5].toString())
					.setText(chunk[6].toString())
					.setDismissible(Boolean.parseBoolean(chunk[7].toString()))
					.setDismissed(Boolean.parseBoolean(chunk[8].toString()));
			alarms.add(dto);
		}


		// get warnings errors dismissibles
		String queryCounterList = "select sum(case e.severity when :sev1 then 1 else 0 end), " +
				"sum(case e.severity when :sev2 then 1 else 0 end), " +
				"sum(case e.dismissible when :dismissible then 1 else 0 end) " +
				"from events e " +
				"where ((e.relatedVid1 = :vid AND e.source = :source) OR e.name = :name1 OR e.name = :name2) " +
				"AND e.dismissed = 'false' AND e.type = :type AND e.hidden = 'false' ";
		if (searchPhrase != null) {
			queryCounterList += "AND (lower(e.title) like :searchPhrase OR lower(e.description) like :searchPhrase)";
		}

		nativeQuery = this.sessionFactory
				.getCurrentSession()
				.createSQLQuery(queryCounterList)
				.setParameter("vid", vid)
				.setParameter("name1", "lic18")
				.setParameter("name2", "error335")
				.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
				.setParameter("sev1", PlatformEventConstants.SEVERITY.WARNING.ordinal())
				.setParameter("sev2", PlatformEventConstants.SEVERITY.ERROR.ordinal())
				.setParameter("dismissible", true)
				.setParameter("source", EventConstants.SOURCE.MONITORING.ordinal());

		if (searchPhrase != null) {
			nativeQuery.setParameter("searchPhrase", "%" + searchPhrase.toLowerCase() + "%");
		}

		@SuppressWarnings("rawtypes") List alarmCounterList = nativeQuery.list();

		int totalErrors = 0;
		int totalWarnings = 0;
		int totalDismissables = 0;

		// With no GROUP BY, the aggregate returns one row of three sums, so this loop reads that
		// single row.
		for (Object o : alarmCounterList) {
			Object[] counters = (Object[]) o;
			totalWarnings += Integer.parseInt(counters[0].toString());
			totalErrors += Integer.parseInt(counters[1].toString());
			totalDismissables += Integer.parseInt(counters[2].toString());
		}

		return AlarmsJobSnapshotDto.itemSnapshot(alarms, totalWarnings, totalErrors, start, alarmTotalCount, DatetimeUtils.getCurrentDatetime(), totalDismissables);
	}

	/**
	 * Runs in its own transaction (REQUIRES_NEW), so the update commits or rolls back
	 * independently of any caller's transaction. Criteria become clauses as in getEventsByCriteria
	 * but with empty user-id lists, so in a non-master tenant a user filter holding only -1
	 * matches nothing.
	 */
	@Override
	@Transactional(readOnly = false, propagation=Propagation.REQUIRES_NEW)
	public void dismissEventsWithCriteria(Filter filter) {
		StringBuilder queryBuilder = new StringBuilder(HQL_QUERY_UPDATE_TEMPLATE);
		List<String> whereClauses = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();

		for (FilterCriterion criterion : filter.getCriteria()) {
			FilterCriterion.TYPE type = criterion.getType();

			if(FilterCriterion.TYPE.OR.equals(type) || FilterCriterion.TYPE.AND.equals(type)){
				extractRequest(criterion, whereClauses, params, Collections.emptyList(), Collections.emptyList() , type);
			} else {
				extractSingleRequest(criterion, whereClauses, params, Collections.emptyList(), Collections.emptyList());
			}
		}

		// The dismissible restriction always applies. With no criteria the update marks every
		// dismissible event dismissed.
		queryBuilder.append(" WHERE e.dismissible = true");
		if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(whereClauses)) {
			queryBuilder.append(" AND ");
			queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
		}

		Query query = this.sessionFactory
				.getCurrentSession()
				.createQuery(queryBuilder.toString());
		if(!params.isEmpty()) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				// Every value goes through setParameter; the user-id list keys never appear here
				// because both lists passed in are empty.
				query.setParameter(key, value);
			}
		}

		// The row count returned by executeUpdate is not passed on to the caller.
		query.executeUpdate();

	}

	/**
	 * Prefixes the entity alias so criterion names match the e alias used by every template:
	 * severity becomes e.severity, while e.severity is left as is.
	 */
	private String getFilterNameAlias(String filterName) {
		String eventTableAlias = "e.";

		if (!filterName.startsWith(eventTableAlias)) {
			filterName = eventTableAlias + filterName;
		}

		return filterName;
	}

	/**
	 * The initiator field becomes a computed display-name expression; any other column is
	 * qualified with e. unless it already is.
	 */
	protected String getSortBy(String sort) {
		if(EventFilter.INITIATEDBY.getField().equals(sort)) {
			sort = getInitiatedByOrder();
		} else if (!sort.startsWith("e.")) {
            sort = "e." + sort;
        }

		return sort;
	}


	/**
	 * Orders by the name a user would see. The system and anonymous user ids get their localized
	 * labels, and a user with state 2 or no matching User row gets the deleted label. Anyone else
	 * sorts by fullName, or login when fullName is null, all lowercased. A doubled single quote
	 * prints one quote in MessageFormat, so each label becomes a quoted literal. This needs the u
	 * alias from HQL_QUERY_TEMPLATE_WITH_USER.
	 */
	private String getInitiatedByOrder() {
		return MessageFormat.format( "LOWER(CASE WHEN e.triggeredByUserId={0} then ''{1}'' else " +
						"(CASE WHEN e.triggeredByUserId={2} then ''{3}'' else " +
						"(CASE WHEN (u.state =2 or u.id is null) then ''{4}'' else " +
						"(CASE WHEN u.fullName IS NOT NULL then u.fullName else u.login end) " +
						"end) end) end)",
				PlatformConstants.DEFAULT_SYSTEM_USER_ID, Lang.get("common.default.user.system"),
				PlatformConstants.DEFAULT_ANONYMOUS_USER_ID, Lang.get("common.default.user.anonymous"),
				Lang.get("common.default.user.deleted"));
	}
}
