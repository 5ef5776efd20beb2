/*
 * Builds and runs native SQL against the VMware monitoring report tables. It serves paged,
 * filtered listings of reports and of their per-report rows (vCenters, infrastructure hosts,
 * protection hosts, datastores), plus lookups and bulk deletes by report id. Every listing method
 * follows the same path: it starts from a select constant and its matching count constant, and
 * appends the same WHERE text to both. It then binds named parameters from a shared map, adds
 * ORDER BY and LIMIT/OFFSET only to the row query, and maps each result row array into a DTO by
 * column position. The ListResult pairs the page of DTOs with the unpaged total from the count
 * query.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.dao;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportHostAllocationDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportProtectionHostDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportVCenterServerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.core.filter.MonitoringReportFilter;
import com.company.product.services.monitoring.report.core.filter.MonitoringReportDatastoreFilter;
import com.company.product.services.monitoring.report.core.filter.MonitoringReportInfrastructureHostFilter;
import com.company.product.services.monitoring.report.core.filter.MonitoringReportProtectionHostFilter;
import com.company.product.services.monitoring.report.core.filter.MonitoringReportVCenterServerFilter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class MonitoringReportDao {

	/**
	 * The order of the select list fixes the row-array indexes read in
	 * getMonitoringReportsByCriteria: 0 id, 1 name, 2 type, 3 groupId, 4 group name. The left join
	 * keeps reports without a group, and their group columns come back null. Each fragment ends
	 * with a space so that appended clauses join cleanly.
	 */
	protected static final String NATIVE_QUERY_MONITORING_REPORT = "select "
			+ "mr.id, mr.name, mr.type, mr.groupId, g.name as groupname "
			+ "from VMWARE_MONITORINGREPORTS as mr "
			+ "left join VMWARE_MONITORINGREPORTGROUPS g on g.id = mr.groupId ";

	/**
	 * Uses the same FROM and join as the report select, so the WHERE text built for the row query
	 * is valid here too, including the g.name filter.
	 */
	protected static final String NATIVE_QUERY_COUNT_MONITORING_REPORT = "select COUNT(mr.id) "
			+ "from VMWARE_MONITORINGREPORTS as mr "
			+ "left join VMWARE_MONITORINGREPORTGROUPS g on g.id = mr.groupId ";

	/**
	 * Column positions 0 to 9 are read by index in getReportVCenterServersByCriteria. Position 1
	 * (reportid), not position 0 (id), is turned into the returned vid.
	 */
	protected static final String NATIVE_QUERY_VCENTER_REPORT = "select "
			+ "v.id, v.reportid, v.vcname, v.countdatacenters, v.countclusters, "
			+ "v.countvms, v.counthosts, v.cpughz, v.memorygb, v.capacitytb "
			+ "from VMWARE_MONITORINGREPORTINFRASTRUCTUREVCENTERS as v ";

	/**
	 * Counts with the same alias v, so the shared WHERE clause, which always starts with the
	 * reportid condition, can be appended unchanged.
	 */
	protected static final String NATIVE_QUERY_COUNT_VCENTER_REPORT = "select COUNT(v.id) "
			+ "from VMWARE_MONITORINGREPORTINFRASTRUCTUREVCENTERS as v ";

	/**
	 * Column positions 0 to 8 are read by index in getReportInfrastructureHostsByCriteria.
	 * Changing the select order means changing the chunk indexes there.
	 */
	protected static final String NATIVE_QUERY_INFRASTRUCTURE_HOST_REPORT = "select "
			+ "h.id, h.reportid, h.vcname, h.hostname, h.cpucores, "
			+ "h.countvms, h.countcpus, h.cpupercores, h.cpupervms "
			+ "from VMWARE_MONITORINGREPORTINFRASTRUCTUREHOSTS as h ";

	/**
	 * Shares the alias h with the host select, so one WHERE string serves both queries.
	 */
	protected static final String NATIVE_QUERY_COUNT_INFRASTRUCTURE_HOST_REPORT = "select COUNT(h.id) "
			+ "from VMWARE_MONITORINGREPORTINFRASTRUCTUREHOSTS as h ";

	/**
	 * Positions 0 to 4 are read by getReportProtectionHostsByCriteria. Position 4 (licensed) is
	 * cast straight to Boolean there.
	 */
	protected static final String NATIVE_QUERY_PROTECTION_HOST_REPORT = "select "
			+ "h.id, h.reportid, h.hostName, h.vmName, h.licensed "
			+ "from VMWARE_MONITORINGREPORTPROTECTIONHOSTS as h ";

	/**
	 * Counts with alias h so the reportid and vmvid conditions can be appended unchanged.
	 */
	protected static final String NATIVE_QUERY_COUNT_PROTECTION_HOST_REPORT = "select COUNT(h.id) "
			+ "from VMWARE_MONITORINGREPORTPROTECTIONHOSTS as h ";

	/**
	 * Positions 0 to 6 are read by getReportDatastoresByCriteria. Positions 3 and 4 (capacity,
	 * freeSpace) are also used there to compute the used space.
	 */
	protected static final String NATIVE_QUERY_DATASTORE_REPORT = "select "
			+ "d.id, d.reportid, d.datastoreName, d.capacity, d.freeSpace, d.usedSpace, d.countVms "
			+ "from VMWARE_MONITORINGREPORTDATASTORECAPACITIES as d ";

	/**
	 * Shares the alias d with the datastore select, so the WHERE text and the reportId binding
	 * apply to both.
	 */
	protected static final String NATIVE_QUERY_COUNT_DATASTORE_REPORT = "select COUNT(d.id) "
			+ "from VMWARE_MONITORINGREPORTDATASTORECAPACITIES as d ";

	/**
	 * Per-listing default sort columns. Each is passed to FilterUtils together with the filter
	 * enum's sortable map, and the resolved value is concatenated directly into the ORDER BY text.
	 */
	private static final String DEFAULT_MONITORING_REPORT_SORT = "mr.name";
	private static final String DEFAULT_VCENTER_SORT = "v.vcname";
	private static final String DEFAULT_INFRA_HOST_SORT = "h.hostname";
	private static final String DEFAULT_PROTECTION_HOST_SORT = "h.vmName";
	private static final String DEFAULT_DATASTORE_SORT = "d.datastoreName";

	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * The read-only transaction with noRollbackFor = Throwable means an exception thrown here does
	 * not mark a surrounding transaction rollback-only. Returns one page of reports matching all
	 * criteria, sorted by the first requested sort, with the total count of matches.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public ListResult getMonitoringReportsByCriteria(@NN Filter filter) {

		// Two builders receive identical WHERE text. Only the row query later gets ORDER BY and
		// LIMIT, so the count reflects every match, not just the page.
		StringBuilder queryBuilder = new StringBuilder(NATIVE_QUERY_MONITORING_REPORT);
		StringBuilder queryCountBuilder = new StringBuilder(NATIVE_QUERY_COUNT_MONITORING_REPORT);

		// Stays empty when there are no criteria. The first appended criterion then checks for
		// this and prefixes WHERE, and every later one prefixes AND.
		StringBuilder whereClausesBuider = new StringBuilder();

		// Holds the bindings shared by both queries. If a criterion name repeats, the second put
		// overwrites the first. Both SQL clauses then reference the same placeholder and both
		// match the last value, so two NAME criteria "a" and "b" filter twice on "%b%".
		Map<String, Object> paramMap = new HashMap<>();
		// Criteria are combined with AND only, in the order given. Any name that maps to a
		// constant not handled below ends in FeatureNotSupportedException.
		for (FilterCriterion criterion : filter.getCriteria()) {
			Object fieldValue = criterion.getValue();
			List<Object> fieldValues = criterion.getValues();
			MonitoringReportFilter filterName = MonitoringReportFilter.getByValue(criterion.getName());
			switch (filterName) {
				case NAME: {
					// This is a string check on the builder. For the first criterion it yields
					// "WHERE lower(mr.name) like :name ", and for a following TYPE it appends "AND
					// mr.type in :mType ".
					if (whereClausesBuider.toString().isEmpty()) {
						whereClausesBuider.append("WHERE ");
					} else
						whereClausesBuider.append("AND ");
					// Case-insensitive substring match. Both the column and the bound value are
					// lowercased, and the value is wrapped in % on both sides, so "Daily" becomes
					// "%daily%".
					whereClausesBuider.append("lower(mr.name) like :name ");
					paramMap.put("name", "%" + fieldValue.toString().toLowerCase() + "%");
					break;
				}
				case TYPE: {
					if (whereClausesBuider.toString().isEmpty()) {
						whereClausesBuider.append("WHERE ");
					} else
						whereClausesBuider.append("AND ");
					// Unlike NAME and GROUPNAME, this reads the criterion's value list rather than
					// its single value, and binds it as a collection for the IN clause.
					whereClausesBuider.append("mr.type in :mType ");
					paramMap.put("mType", fieldValues);
					break;
				}
				case GROUPNAME: {
					if (whereClausesBuider.toString().isEmpty()) {
						whereClausesBuider.append("WHERE ");
					} else
						whereClausesBuider.append("AND ");
					whereClausesBuider.append("lower(g.name) like :gName ");
					paramMap.put("gName", "%" + fieldValue.toString().toLowerCase() + "%");
					break;
				}
				default:
					throw new FeatureNotSupportedException("unsupported filter: " + filterName);
			}
		}

		// With no criteria, nothing is appended and both queries cover every report.
		if (!whereClausesBuider.toString().isEmpty()) {
			queryBuilder.append(whereClausesBuider.toString());
			queryCountBuilder.append(whereClausesBuider.toString());
		}
		// Only the first sort entry and the first direction flag are used. The filter must carry
		// at least one of each, or the get(0) calls fail.
		final String requestedSort = filter.getSorts().get(0);
		final String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
				MonitoringReportFilter.getSortableMap(),
				requestedSort,
				DEFAULT_MONITORING_REPORT_SORT);
		// The column name cannot be a bound parameter, so the resolved text is concatenated. That
		// is why it goes through FilterUtils with the sortable map instead of using the raw
		// request.
		queryBuilder.append("order by " + safeSortColumn + " ");
		queryBuilder.append(filter.getSortsAsc().get(0) ? "asc " : "desc ");
		// Paging applies only to the row query. The count query gets neither these placeholders
		// nor their bindings.
		queryBuilder.append("LIMIT :limit OFFSET :offset");

		NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
		NativeQuery countQuery = sessionFactory.getCurrentSession().createSQLQuery(queryCountBuilder.toString());
		// Binds the same map to both queries, since both contain exactly the same named parameters
		// from the WHERE text.
		for (Map.Entry<String, Object> map : paramMap.entrySet()) {
			query.setParameter(map.getKey(), map.getValue());
			countQuery.setParameter(map.getKey(), map.getValue());
		}
		query.setParameter("limit", filter.getCount());
		// A negative start is clamped, so a start of -5 becomes offset 0. The count is bound as
		// given.
		query.setParameter("offset", Math.max(0, filter.getStart()));
		@SuppressWarnings("unchecked")
		final List<Object> dataList = query.list();
		MonitoringReportDto dto = null;
		final List<MonitoringReportDto> list = new ArrayList<>(dataList.size());
		for (int i = 0; i < dataList.size(); i++) {
			Object o = dataList.get(i);
			// A multi-column native select returns each row as an Object[] in select-list order.
			final Object[] chunk = (Object[]) o;
			// The vid is derived from a MonitoringReport that only has its id set, from column 0.
			final String vid = InventoryTypeService.toVid(
					new MonitoringReport()
							.setId(((Number) chunk[0]).longValue()));

			// The stored type integer is used as an index into MONITORING_REPORT_TYPE.values(), so
			// it must match that enum's declaration order: a stored 1 maps to the second constant.
			// The name in column 1 is dereferenced without a null check, while the group columns
			// may be null because of the left join.
			dto = new MonitoringReportDto()
					.setVid(vid)
					.setName(chunk[1].toString())
					.setType(ApiConstants.MONITORING_REPORT_TYPE.values()[((Number) chunk[2]).intValue()])
					.setGroupId(chunk[3] != null ? ((Number) chunk[3]).longValue() : null)
					.setGroupName(chunk[4] != null ? chunk[4].toString() : null);
			list.add(dto);
		}
		// The total comes from the count query's single scalar. Its numeric type depends on the
		// driver, so it is read through Number.
		return new ListResult(((Number) countQuery.uniqueResult()).intValue(), list);
	}

	/**
	 * Lists the vCenter rows of one report. The reportid condition is always present, so every
	 * criterion is added with AND.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public ListResult getReportVCenterServersByCriteria(@NN Long reportId, @NN Filter filter) {

		StringBuilder queryBuilder = new StringBuilder(NATIVE_QUERY_VCENTER_REPORT);
		StringBuilder queryCountBuilder = new StringBuilder(NATIVE_QUERY_COUNT_VCENTER_REPORT);

		StringBuilder whereClausesBuider = new StringBuilder();
		Map<String, Object> paramMap = new HashMap<>();
		// The WHERE and reportid clause are written first, so the later emptiness check is always
		// true here and each criterion only needs an AND prefix.
		whereClausesBuider.append("WHERE ");
		whereClausesBuider.append("v.reportid = :reportid ");
		paramMap.put("reportid", reportId);

		for (FilterCriterion criterion : filter.getCriteria()) {
			final Object fieldValue = criterion.getValue();
			MonitoringReportVCenterServerFilter filterName = MonitoringReportVCenterServerFilter
					.getByValue(criterion.getName());
			// 1L << 30 is 1073741824. It is the divisor used by the MEMORYGB and CAPACITYTB
			// clauses, and it is recreated for each criterion.
			Long byteToGb = 1L << 30;
			switch (filterName) {
				case VCNAME: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("lower(v.vcname) like :vcName ");
					paramMap.put("vcName", "%" + fieldValue.toString().toLowerCase() + "%");
					break;
				}
				case COUNTDATACENTERS: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("v.countdatacenters = :countDataCenters ");
					paramMap.put("countDataCenters", fieldValue);
					break;
				}
				case COUNTCLUSTERS: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("v.countclusters = :countClusters ");
					paramMap.put("countClusters", fieldValue);
					break;
				}
				case COUNTVMS: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("v.countvms = :countVMs ");
					paramMap.put("countVMs", fieldValue);
					break;
				}
				case COUNTHOSTS: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("v.counthosts = :countHosts ");
					paramMap.put("countHosts", fieldValue);
					break;
				}
				case CPUGHZ: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("v.cpughz = :cpuGHz ");
					paramMap.put("cpuGHz", fieldValue);
					break;
				}
				// Compares a rounded quotient rather than the raw column. A stored 17179869184
				// divided by 1073741824 is 16.0, which matches a filter value of "16". The value
				// must arrive as a String, because of the cast in the put.
				case MEMORYGB: {
					whereClausesBuider.append("AND ");
					// MessageFormat only substitutes strings here. Double.toString of 1073741824
					// is "1.073741824E9", so the SQL text reads "(ROUND(v.memorygb/1.073741824E9,
					// 1) = :memorygb)".
					whereClausesBuider.append(MessageFormat.format("(ROUND({0}/{1}, 1) = :{2}) ",
							"v.memorygb",
							new Double(byteToGb).toString(),
							"memorygb"));
					// Double.valueOf throws NumberFormatException for text that is not numeric,
					// and the cast throws ClassCastException when the value is not a String.
					paramMap.put("memorygb", Double.valueOf((String) fieldValue));
					break;
				}
				// Divides by 2^30 × 1024 = 1099511627776, rounded to two decimals. A stored
				// 2199023255552 yields 2.0.
				case CAPACITYTB: {
					whereClausesBuider.append("AND ");
					// The divisor renders as "1.099511627776E12" in the SQL text.
					whereClausesBuider.append(MessageFormat.format("(ROUND({0}/{1}, 2) = :{2}) ",
							"v.capacitytb",
							new Double(byteToGb * 1024).toString(),
							"capacitytb"));
					paramMap.put("capacitytb", Double.valueOf((String) fieldValue));
					break;
				}
				default:
					throw new FeatureNotSupportedException("unsupported filter: " + filterName);
			}
		}

		// Always true in this method, because the reportid clause was added unconditionally.
		if (!whereClausesBuider.toString().isEmpty()) {
			queryBuilder.append(whereClausesBuider.toString());
			queryCountBuilder.append(whereClausesBuider.toString());
		}

		// The requested column is resolved against this listing's own sortable map, with v.vcname
		// as the default passed in.
		final String requestedSort = filter.getSorts().get(0);
		final String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
				MonitoringReportVCenterServerFilter.getSortableMap(),
				requestedSort,
				DEFAULT_VCENTER_SORT);
		queryBuilder.append("order by " + safeSortColumn + " ");
		queryBuilder.append(filter.getSortsAsc().get(0) ? "asc " : "desc ");
		queryBuilder.append("limit :limit offset :offset");

		NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
		NativeQuery countQuery = sessionFactory.getCurrentSession().createSQLQuery(queryCountBuilder.toString());
		for (Map.Entry<String, Object> map : paramMap.entrySet()) {
			query.setParameter(map.getKey(), map.getValue());
			countQuery.setParameter(map.getKey(), map.getValue());
		}
		query.setParameter("limit", filter.getCount());
		query.setParameter("offset", Math.max(0, filter.getStart()));

		@SuppressWarnings("unchecked")
		final List<Object> dataList = query.list();
		MonitoringReportVCenterServerDto dto = null;
		final List<MonitoringReportVCenterServerDto> list = new ArrayList<>(dataList.size());
		for (int i = 0; i < dataList.size(); i++) {
			Object o = dataList.get(i);
			final Object[] chunk = (Object[]) o;
			// Column 1 (reportid) becomes the report vid. The row's own id in column 0 is not
			// returned.
			final String vid = InventoryTypeService.toVid(
					new MonitoringReport()
							.setId(((Number) chunk[1]).longValue()));

			// Null count columns become 0, while null CPU, memory and capacity values stay null.
			// The name in column 2 must be non-null.
			dto = new MonitoringReportVCenterServerDto()
					.setReportVid(vid)
					.setName(chunk[2].toString())
					.setCountDataCenters(chunk[3] != null ? ((Number) chunk[3]).intValue() : 0)
					.setCountClusters(chunk[4] != null ? ((Number) chunk[4]).intValue() : 0)
					.setCountVms(chunk[5] != null ? ((Number) chunk[5]).intValue() : 0)
					.setCountHosts(chunk[6] != null ? ((Number) chunk[6]).intValue() : 0)
					.setCpuGHz(chunk[7] != null ? ((Number) chunk[7]).doubleValue() : null)
					.setMemoryGB(chunk[8] != null ? ((Number) chunk[8]).longValue() : null)
					.setCapacityTB(chunk[9] != null ? ((Number) chunk[9]).longValue() : null);
			list.add(dto);
		}
		// The count is filtered by the same reportid and criteria but is not limited, so it gives
		// the total for paging.
		return new ListResult(((Number) countQuery.uniqueResult()).intValue(), list);
	}

	/**
	 * Lists the host allocation rows of one report, paged and filtered like the vCenter listing.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public ListResult getReportInfrastructureHostsByCriteria(@NN Long reportId, @NN Filter filter) {

		StringBuilder queryBuilder = new StringBuilder(NATIVE_QUERY_INFRASTRUCTURE_HOST_REPORT);
		StringBuilder queryCountBuilder = new StringBuilder(NATIVE_QUERY_COUNT_INFRASTRUCTURE_HOST_REPORT);

		StringBuilder whereClausesBuider = new StringBuilder();
		Map<String, Object> paramMap = new HashMap<>();
		// The fixed reportid condition means every criterion below is joined with AND.
		whereClausesBuider.append("WHERE ");
		whereClausesBuider.append("h.reportid = :reportid ");
		paramMap.put("reportid", reportId);

		for (FilterCriterion criterion : filter.getCriteria()) {
			final Object fieldValue = criterion.getValue();
			MonitoringReportInfrastructureHostFilter filterName = MonitoringReportInfrastructureHostFilter
					.getByValue(criterion.getName());
			switch (filterName) {
				case HOSTNAME: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("lower(h.hostname) like :hostName ");
					paramMap.put("hostName", "%" + fieldValue.toString().toLowerCase() + "%");
					break;
				}
				case VCNAME: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("lower(h.vcname) like :vcName ");
					paramMap.put("vcName", "%" + fieldValue.toString().toLowerCase() + "%");
					break;
				}
				case CPUCORES: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("h.cpucores = :cpuCores ");
					paramMap.put("cpuCores", fieldValue);
					break;
				}
				case COUNTVMS: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("h.countvms = :countVMs ");
					paramMap.put("countVMs", fieldValue);
					break;
				}
				case COUNTCPUS: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("h.countcpus = :countCpus ");
					paramMap.put("countCpus", fieldValue);
					break;
				}
				// Exact equality on a stored ratio. The value is parsed from its text form, so a
				// Number or a String criterion value both work.
				case CPUPERCORES: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("h.cpupercores = :cpuPerCores ");
					// Double.valueOf(toString()) fails with NumberFormatException on non-numeric
					// text, and on a null value the toString call itself fails.
					paramMap.put("cpuPerCores", Double.valueOf(fieldValue.toString()));
					break;
				}
				case CPUPERVMS: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("h.cpupervms = :cpuPerVMs ");
					paramMap.put("cpuPerVMs", Double.valueOf(fieldValue.toString()));
					break;
				}
				default:
					throw new FeatureNotSupportedException("unsupported filter: " + filterName);
			}
		}

		if (!whereClausesBuider.toString().isEmpty()) {
			queryBuilder.append(whereClausesBuider.toString());
			queryCountBuilder.append(whereClausesBuider.toString());
		}

		final String requestedSort = filter.getSorts().get(0);
		final String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
				MonitoringReportInfrastructureHostFilter.getSortableMap(),
				requestedSort,
				DEFAULT_INFRA_HOST_SORT);
		queryBuilder.append("order by " + safeSortColumn + " ");
		queryBuilder.append(filter.getSortsAsc().get(0) ? "asc " : "desc ");
		queryBuilder.append("limit :limit offset :offset");

		NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
		NativeQuery countQuery = sessionFactory.getCurrentSession().createSQLQuery(queryCountBuilder.toString());
		for (Map.Entry<String, Object> map : paramMap.entrySet()) {
			query.setParameter(map.getKey(), map.getValue());
			countQuery.setParameter(map.getKey(), map.getValue());
		}
		query.setParameter("limit", filter.getCount());
		query.setParameter("offset", Math.max(0, filter.getStart()));

		@SuppressWarnings("unchecked")
		final List<Object> dataList = query.list();
		MonitoringReportHostAllocationDto dto = null;
		final List<MonitoringReportHostAllocationDto> list = new ArrayList<>(dataList.size());
		for (int i = 0; i < dataList.size(); i++) {
			Object o = dataList.get(i);
			final Object[] chunk = (Object[]) o;
			// As in the vCenter listing, the report id in column 1 becomes the vid.
			final String vid = InventoryTypeService.toVid(
					new MonitoringReport()
							.setId(((Number) chunk[1]).longValue()));

			// The vCenter name may be null. The host name in column 3 is dereferenced directly.
			// Null numeric columns map to 0.
			dto = new MonitoringReportHostAllocationDto()
					.setReportVid(vid)
					.setVcName(chunk[2] != null ? chunk[2].toString() : null)
					.setHostName(chunk[3].toString())
					.setCores(chunk[4] != null ? ((Number) chunk[4]).intValue() : 0)
					.setCountVms(chunk[5] != null ? ((Number) chunk[5]).intValue() : 0)
					.setCountCpus(chunk[6] != null ? ((Number) chunk[6]).intValue() : 0)
					.setCpuPerCores(chunk[7] != null ? ((Number) chunk[7]).doubleValue() : 0)
					.setCpuPerVms(chunk[8] != null ? ((Number) chunk[8]).doubleValue() : 0);
			list.add(dto);
		}
		return new ListResult(((Number) countQuery.uniqueResult()).intValue(), list);
	}

	/**
	 * Returns the distinct source vids from the second list that appear in job objects of any of
	 * the given jobs. Each vid appears at most once, and the order is whatever the database
	 * returns.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public List<String> getProtectedVmVids(@NN List<Long> jobIds, @NN List<String> vids) {
		// The single-column select makes Hibernate return each row as a scalar, which is why the
		// result is cast straight to List<String>.
		final String squery = "SELECT DISTINCT sourcevid FROM jobobjects WHERE jobid IN :jobIds AND sourcevid IN :sourceVids";
		final NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(squery);
		query.setParameter("jobIds", jobIds);
		query.setParameter("sourceVids", vids);
		@SuppressWarnings("unchecked")
		final List<String> list = query.list();
		return list;
	}

	/**
	 * Maps VM ids to VM and host pairs. The inner join drops VMs that have no matching host row,
	 * so the result can be shorter than idList.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public List<MonitoringReportProtectionHostDto> getHostAllocationLicenses(@NN List<Long> idList) {
		// Row positions: 0 VM id, 1 VM name, 2 host id, 3 host name, 4 socket count.
		final String squery = "SELECT v.id, v.name, h.id AS hostid, h.name AS hostname, h.socketcount FROM vmware_virtualmachines v INNER JOIN vmware_hosts h ON v.esxhostid = h.id WHERE v.id IN :idList ";
		final NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(squery);
		query.setParameter("idList", idList);
		@SuppressWarnings("unchecked")
		final List<Object> dataList = query.list();
		MonitoringReportProtectionHostDto dto = null;
		final List<MonitoringReportProtectionHostDto> list = new ArrayList<>(dataList.size());
		for (int i = 0; i < dataList.size(); i++) {
			Object o = dataList.get(i);
			final Object[] chunk = (Object[]) o;
			// Two vids are built from the same row: one from a VirtualMachine with id column 0,
			// and one from an EsxHost with id column 2.
			final String vmVid = InventoryTypeService.toVid(
					new VirtualMachine()
							.setId(((Number) chunk[0]).longValue()));
			final String hostVid = InventoryTypeService.toVid(
					new EsxHost()
							.setId(((Number) chunk[2]).longValue()));

			// Null names stay null and a null socket count becomes 0.
			dto = new MonitoringReportProtectionHostDto()
					.setVmVid(vmVid)
					.setVmName(chunk[1] != null ? chunk[1].toString() : null)
					.setHostVid(hostVid)
					.setHostName(chunk[3] != null ? chunk[3].toString() : null)
					.setSocketCount(chunk[4] != null ? ((Number) chunk[4]).intValue() : 0);
			list.add(dto);
		}
		return list;
	}

	/**
	 * Lists protection rows of one report, restricted to the given VM vids, with optional VM-name
	 * filtering and paging.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public ListResult getReportProtectionHostsByCriteria(Long reportId,
			@NN List<String> sourceVids, @NN Filter filter) {

		StringBuilder queryBuilder = new StringBuilder(NATIVE_QUERY_PROTECTION_HOST_REPORT);
		StringBuilder queryCountBuilder = new StringBuilder(NATIVE_QUERY_COUNT_PROTECTION_HOST_REPORT);

		StringBuilder whereClausesBuider = new StringBuilder();
		Map<String, Object> paramMap = new HashMap<>();
		// Both fixed conditions are written before the loop, so NAME is always appended with AND.
		whereClausesBuider.append("WHERE h.reportid = :reportid ");
		// The vmvids placeholder is not placed in the parameter map. It is bound separately with
		// setParameterList on both queries after the map loop.
		whereClausesBuider.append("AND h.vmvid in (:vmvids) ");
		paramMap.put("reportid", reportId);

		for (FilterCriterion criterion : filter.getCriteria()) {
			final Object fieldValue = criterion.getValue();
			MonitoringReportProtectionHostFilter filterName = MonitoringReportProtectionHostFilter
					.getByValue(criterion.getName());
			switch (filterName) {
				case NAME: {
					whereClausesBuider.append("AND ");
					whereClausesBuider.append("lower(h.vmName) like :name ");
					paramMap.put("name", "%" + fieldValue.toString().toLowerCase() + "%");
					break;
				}
				default:
					throw new FeatureNotSupportedException("unsupported filter: " + filterName);
			}
		}

		if (!whereClausesBuider.toString().isEmpty()) {
			// The builder is appended directly. StringBuilder.append of a CharSequence copies its
			// current text, as toString does in the other methods.
			queryBuilder.append(whereClausesBuider);
			queryCountBuilder.append(whereClausesBuider);
		}

		final String requestedSort = filter.getSorts().get(0);
		final String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
				MonitoringReportProtectionHostFilter.getSortableMap(),
				requestedSort,
				DEFAULT_PROTECTION_HOST_SORT);
		queryBuilder.append("order by " + safeSortColumn + " ");
		queryBuilder.append(filter.getSortsAsc().get(0) ? "asc " : "desc ");
		queryBuilder.append("limit :limit offset :offset");

		NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
		NativeQuery countQuery = sessionFactory.getCurrentSession().createSQLQuery(queryCountBuilder.toString());
		for (Map.Entry<String, Object> map : paramMap.entrySet()) {
			query.setParameter(map.getKey(), map.getValue());
			countQuery.setParameter(map.getKey(), map.getValue());
		}
		// setParameterList expands the collection into the parenthesised IN list, and it must be
		// bound on both queries because both contain :vmvids.
		query.setParameterList("vmvids", sourceVids);
		countQuery.setParameterList("vmvids", sourceVids);
		// As elsewhere, only the row query receives limit and offset.
		query.setParameter("limit", filter.getCount());
		query.setParameter("offset", Math.max(0, filter.getStart()));

		@SuppressWarnings("unchecked")
		final List<Object> dataList = query.list();
		MonitoringReportHostAllocationDto dto = null;
		final List<MonitoringReportHostAllocationDto> list = new ArrayList<>(dataList.size());
		for (int i = 0; i < dataList.size(); i++) {
			Object o = dataList.get(i);
			final Object[] chunk = (Object[]) o;
			// The report vid comes from column 1.
			final String vid = InventoryTypeService.toVid(
					new MonitoringReport()
							.setId(((Number) chunk[1]).longValue()));

			// Columns 2 and 3 are read without null checks, and column 4 is cast directly to
			// Boolean, so the driver must return that column as a Boolean.
			dto = new MonitoringReportHostAllocationDto()
					.setReportVid(vid)
					.setHostName(chunk[2].toString())
					.setVmName(chunk[3].toString())
					.setLicense((Boolean) chunk[4])
					.setInvolveBackupJob((Boolean) chunk[4]);
			list.add(dto);
		}

		return new ListResult(((Number) countQuery.uniqueResult()).intValue(), list);
	}

	/**
	 * Removes every summary row whose reportId is in the list and returns the number of rows the
	 * database reports as deleted.
	 */
	@Transactional
	public int deleteReportSummaries(@NN List<Long> ids) {
		final Session session = sessionFactory.getCurrentSession();
		final String deleteQuery = "delete from vmware_MonitoringReportSummaries m where m.reportId in :reportIds ";
		final Query query = session.createSQLQuery(deleteQuery)
				.setParameter("reportIds", ids);
		// A native bulk delete bypasses the session's entity tracking, so entities already loaded
		// in this session do not see it.
		int result = query.executeUpdate();
		// Writes any pending entity changes first, so the clear that follows does not discard
		// them.
		session.flush();
		// Detaches every entity in the session, not only summaries, so later reads in the same
		// transaction reload state from the database instead of returning rows the delete removed.
		session.clear();
		return result;
	}

	/**
	 * Same bulk-delete, flush and clear sequence as deleteReportSummaries, applied to the
	 * infrastructure vCenter rows of the given reports.
	 */
	@Transactional
	public int deleteInfrastructureVCenters(@NN List<Long> ids) {
		final Session session = sessionFactory.getCurrentSession();
		final String deleteQuery = "delete from vmware_MonitoringReportInfrastructureVCenters m where m.reportId in :reportIds ";
		final Query query = session.createSQLQuery(deleteQuery)
				.setParameter("reportIds", ids);
		int result = query.executeUpdate();
		session.flush();
		session.clear();
		return result;
	}

	/**
	 * Same bulk-delete sequence, applied to the infrastructure host rows of the given reports. The
	 * returned count is the number of rows deleted.
	 */
	@Transactional
	public int deleteReportInfrastructureHosts(@NN List<Long> ids) {
		final Session session = sessionFactory.getCurrentSession();
		final String deleteQuery = "delete from vmware_MonitoringReportInfrastructureHosts m where m.reportId in :reportIds ";
		final Query query = session.createSQLQuery(deleteQuery)
				.setParameter("reportIds", ids);
		int result = query.executeUpdate();
		session.flush();
		session.clear();
		return result;
	}

	/**
	 * Same bulk-delete sequence, applied to the protection host rows of the given reports.
	 */
	@Transactional
	public int deleteReportProtectionHosts(@NN List<Long> ids) {
		final Session session = sessionFactory.getCurrentSession();
		final String deleteQuery = "delete from vmware_MonitoringReportProtectionHosts m where m.reportId in :reportIds ";
		final Query query = session.createSQLQuery(deleteQuery)
				.setParameter("reportIds", ids);
		int result = query.executeUpdate();
		session.flush();
		session.clear();
		return result;
	}

	/**
	 * Same bulk-delete sequence, applied to the datastore capacity rows of the given reports.
	 */
	@Transactional
	public int deleteReportDatastoreCapacity(@NN List<Long> ids) {
		final Session session = sessionFactory.getCurrentSession();
		final String deleteQuery = "delete from vmware_MonitoringReportDatastoreCapacities m where m.reportId in :reportIds ";
		final Query query = session.createSQLQuery(deleteQuery)
				.setParameter("reportIds", ids);
		int result = query.executeUpdate();
		session.flush();
		session.clear();
		return result;
	}

	/**
	 * Lists datastore rows. With a null reportId it spans all reports, so, unlike the other
	 * per-report listings, the first criterion may have to start the WHERE clause.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public ListResult getReportDatastoresByCriteria(Long reportId, @NN Filter filter) {

		StringBuilder queryBuilder = new StringBuilder(NATIVE_QUERY_DATASTORE_REPORT);
		StringBuilder queryCountBuilder = new StringBuilder(NATIVE_QUERY_COUNT_DATASTORE_REPORT);

		StringBuilder whereClausesBuider = new StringBuilder();
		Map<String, Object> paramMap = new HashMap<>();
		// The reportId binding is kept out of the parameter map and bound separately after both
		// queries exist, guarded by the same null check, so the placeholder and the binding appear
		// together or not at all.
		if (reportId != null) {
			whereClausesBuider.append("WHERE ");
			whereClausesBuider.append("d.reportId = :reportId ");
		}

		for (FilterCriterion criterion : filter.getCriteria()) {
			final Object fieldValue = criterion.getValue();
			MonitoringReportDatastoreFilter filterName = MonitoringReportDatastoreFilter
					.getByValue(criterion.getName());
			// 1L << 30 = 1073741824. CAPACITY and FREESPACE divide the stored column by it and
			// round to one decimal, so a stored 536870912000 compares as 500.0.
			Long byteToGb = 1L << 30;
			switch (filterName) {
				case DATASTORENAME: {
					// With a null reportId and DATASTORENAME as the first criterion, this yields
					// "WHERE lower(d.datastoreName) like :name ". With a reportId, it yields "AND
					// …".
					if (whereClausesBuider.toString().isEmpty()) {
						whereClausesBuider.append("WHERE ");
					} else
						whereClausesBuider.append("AND ");
					whereClausesBuider.append("lower(d.datastoreName) like :name ");
					paramMap.put("name", "%" + fieldValue.toString().toLowerCase() + "%");
					break;
				}
				case CAPACITY: {
					if (whereClausesBuider.toString().isEmpty()) {
						whereClausesBuider.append("WHERE ");
					} else
						whereClausesBuider.append("AND ");
					whereClausesBuider.append(MessageFormat.format("(ROUND({0}/{1}, 1) = :{2}) ",
							"d.capacity",
							new Double(byteToGb).toString(),
							"capacity"));
					paramMap.put("capacity", Double.valueOf((String) fieldValue));
					break;
				}
				case FREESPACE: {
					if (whereClausesBuider.toString().isEmpty()) {
						whereClausesBuider.append("WHERE ");
					} else
						whereClausesBuider.append("AND ");
					whereClausesBuider.append(MessageFormat.format("(ROUND({0}/{1}, 1) = :{2}) ",
							"d.freeSpace",
							new Double(byteToGb).toString(),
							"freeSpace"));
					paramMap.put("freeSpace", Double.valueOf((String) fieldValue));
					break;
				}
				case USEDSPACE: {
					if (whereClausesBuider.toString().isEmpty()) {
						whereClausesBuider.append("WHERE ");
					} else
						whereClausesBuider.append("AND ");
					// Unlike CAPACITY and FREESPACE, this compares the stored column directly,
					// without dividing or rounding.
					whereClausesBuider.append("d.usedSpace = :usedSpace ");
					paramMap.put("usedSpace", Double.valueOf((String) fieldValue));
					break;
				}
				case COUNTVMS: {
					if (whereClausesBuider.toString().isEmpty()) {
						whereClausesBuider.append("WHERE ");
					} else
						whereClausesBuider.append("AND ");
					whereClausesBuider.append("d.countVms = :countVms ");
					// The VM count is bound as a Double parsed from a String value, so a
					// non-String criterion value fails the cast.
					paramMap.put("countVms", Double.valueOf((String) fieldValue));
					break;
				}
				default:
					throw new FeatureNotSupportedException("unsupported filter: " + filterName);
			}
		}

		if (!whereClausesBuider.toString().isEmpty()) {
			queryBuilder.append(whereClausesBuider.toString());
			queryCountBuilder.append(whereClausesBuider.toString());
		}
		final String requestedSort = filter.getSorts().get(0);
		final String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
				MonitoringReportDatastoreFilter.getSortableMap(),
				requestedSort,
				DEFAULT_DATASTORE_SORT);
		queryBuilder.append("order by " + safeSortColumn + " ");
		queryBuilder.append(filter.getSortsAsc().get(0) ? "asc " : "desc ");
		queryBuilder.append("limit :limit offset :offset");

		NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
		NativeQuery countQuery = sessionFactory.getCurrentSession().createSQLQuery(queryCountBuilder.toString());
		// Bound on both queries because the same WHERE text, including :reportId, was appended to
		// both.
		if (reportId != null) {
			query.setParameter("reportId", reportId);
			countQuery.setParameter("reportId", reportId);
		}
		for (Map.Entry<String, Object> map : paramMap.entrySet()) {
			query.setParameter(map.getKey(), map.getValue());
			countQuery.setParameter(map.getKey(), map.getValue());
		}
		query.setParameter("limit", filter.getCount());
		query.setParameter("offset", Math.max(0, filter.getStart()));

		@SuppressWarnings("unchecked")
		final List<Object> dataList = query.list();
		MonitoringReportDatastoreDto dto = null;
		final List<MonitoringReportDatastoreDto> list = new ArrayList<>(dataList.size());
		for (int i = 0; i < dataList.size(); i++) {
			Object o = dataList.get(i);
			final Object[] chunk = (Object[]) o;
			final String vid = InventoryTypeService.toVid(
					new MonitoringReport()
							.setId(((Number) chunk[1]).longValue()));

			// Null capacity or free space becomes 0 before subtracting. A capacity of 500 and a
			// free space of 120 give a used space of 380, computed here rather than read from the
			// row.
			Long capacity = chunk[3] != null ? ((Number) chunk[3]).longValue() : 0;
			Long freeSpace = chunk[4] != null ? ((Number) chunk[4]).longValue() : 0;

			// The datastore name in column 2 is dereferenced without a null check. Column 5 fills
			// the percent field and column 6 the VM count, with nulls mapped to 0.
			dto = new MonitoringReportDatastoreDto()
					.setReportVid(vid)
					.setDatastoreName(chunk[2].toString())
					.setCapacity(capacity)
					.setFreeSpace(freeSpace)
					.setUsedSpace(capacity - freeSpace)
					.setPercentUsedSpace(chunk[5] != null ? ((Number) chunk[5]).doubleValue() : 0)
					.setCountVms(chunk[6] != null ? ((Number) chunk[6]).intValue() : 0);
			list.add(dto);
		}
		return new ListResult(((Number) countQuery.uniqueResult()).intValue(), list);
	}

	/**
	 * Returns the object vids of one report, or of every report when reportId is null, in
	 * ascending position order.
	 */
	@Transactional
	public List<String> getMonitoringReportObjectVids(@N Long reportId) {
		// The position column is selected alongside the vid, so each row comes back as an array,
		// and only element 0 is kept.
		String sQuery = "Select mo.sourceVid, mo.position from vmware_MonitoringReportObjects mo ";
		if (reportId != null) {
			sQuery += "where mo.reportId = :reportId ";
		}
		// Appended after the optional where clause, so the SQL remains valid with or without a
		// reportId.
		sQuery += "order by mo.position ";

		NativeQuery nativeQuery = sessionFactory.getCurrentSession()
				.createSQLQuery(sQuery);

		if (reportId != null) {
			nativeQuery.setParameter("reportId", reportId);
		}
		@SuppressWarnings("unchecked")
		final List<Object> dataList = nativeQuery.list();

		final List<String> list = new ArrayList<>(dataList.size());
		for (int i = 0; i < dataList.size(); i++) {
			Object o = dataList.get(i);
			final Object[] chunk = (Object[]) o;
			// Each vid is read with toString, so a null sourceVid would fail here.
			list.add(chunk[0].toString());
		}
		return list;
	}

	/**
	 * Like getMonitoringReportObjectVids, but only for container rows flagged as monitored.
	 */
	@Transactional
	public List<String> getMonitoringReportContainerVids(@N Long reportId) {
		// The isMonitored condition already opens the WHERE clause, so the optional report filter
		// is joined with "and".
		String sQuery = "Select mc.sourceVid, mc.position from vmware_MonitoringReportContainers mc where mc.isMonitored = true ";
		if (reportId != null) {
			sQuery += "and mc.reportId = :reportId ";
		}
		sQuery += "order by mc.position ";

		NativeQuery nativeQuery = sessionFactory.getCurrentSession()
				.createSQLQuery(sQuery);
		if (reportId != null) {
			nativeQuery.setParameter("reportId", reportId);
		}
		@SuppressWarnings("unchecked")
		final List<Object> dataList = nativeQuery.list();

		final List<String> list = new ArrayList<>(dataList.size());
		for (int i = 0; i < dataList.size(); i++) {
			Object o = dataList.get(i);
			final Object[] chunk = (Object[]) o;
			list.add(chunk[0].toString());
		}
		return list;
	}

	/**
	 * Returns the ids of reports of the given types that reference any of the given source vids,
	 * either as a monitored container or as an object.
	 */
	@Transactional
	public List<Long> getExistReports(String[] sourceVids, List<Integer> reportTypes) {
		// UNION, not UNION ALL, removes duplicates, so a report matched by both a container and an
		// object, or by several vids, is listed once. The single selected column makes each result
		// row a scalar.
		String sQuery = "select c.REPORTID as REPORTID from VMWARE_MONITORINGREPORTCONTAINERS as c "
				+ "inner join VMWARE_MONITORINGREPORTS as r "
				+ "on r.ID = c.REPORTID "
				+ "where c.ISMONITORED = true "
				+ "and c.SOURCEVID in (:sourceVids) "
				+ "AND r.TYPE in (:reportTypes) "
				+ "UNION select o.REPORTID as REPORTID from VMWARE_MONITORINGREPORTOBJECTS as o "
				+ "inner join VMWARE_MONITORINGREPORTS as r "
				+ "on r.ID = o.REPORTID "
				+ "where o.SOURCEVID in (:sourceVids) "
				+ "AND r.TYPE in (:reportTypes);";

		NativeQuery nativeQuery = sessionFactory.getCurrentSession()
				.createSQLQuery(sQuery);
		// Both parameters are used in both halves of the union. A single binding per name fills
		// every occurrence, and each collection is expanded into its IN list.
		nativeQuery
				.setParameterList("sourceVids", sourceVids)
				.setParameterList("reportTypes", reportTypes);
		@SuppressWarnings("unchecked")
		final List<Object> dataList = nativeQuery.list();

		final List<Long> list = new ArrayList<>(dataList.size());
		// Rows are scalars rather than arrays, and the numeric type depends on the driver, hence
		// the read through Number.
		for (Object obj : dataList) {
			list.add(((Number) obj).longValue());
		}
		return list;
	}

}
