/*
 * Reads and updates TransporterHost records through the current Hibernate session, so every call
 * needs an open current session. The paged lookup builds a count query and a select query in step,
 * with the same joins, WHERE text and named parameters, and adds ORDER BY only to the select. The
 * WHERE text comes from a recursive walk of the filter criteria that fills one shared parameter
 * map, turning enum values into ordinals for fields stored as numbers. Sorts on type,
 * direct-connect and state become CASE expressions that order by a rank or a display label rather
 * than the raw column. A second lookup finds hosts by "ip:port" strings, and one method changes a
 * host's type in place.
 */
package com.company.product.services.transporter.transporterHost;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporter.transporterHost.model.TransporterHostFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TransporterHostDao {

	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	protected LicensingService licensingService;

	/**
	 * Sort rank for the "type" sort key: the array position plus one becomes the rank, so PHYSICAL
	 * sorts as 1, AWS as 2, and so on. A type missing from the array matches no WHEN and yields a
	 * null rank.
	 */
	private static TransporterHost.TYPE[] typesOrder = new TransporterHost.TYPE[] { TransporterHost.TYPE.PHYSICAL, TransporterHost.TYPE.AWS,
			TransporterHost.TYPE.GENERIC, TransporterHost.TYPE.UNIVERSAL, TransporterHost.TYPE.NUTANIX, TransporterHost.TYPE.VMWARE,
			TransporterHost.TYPE.VMAGENT, TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON };
	
	/**
	 * Exact field paths whose enum filter values are bound as ordinals. A path such as "th.type"
	 * does not match "type", so its enum value is bound unchanged.
	 */
	private static final Set<String> NUMERIC_ENUM_FIELDS;

	static {
		Set<String> s = new HashSet<String>();
		s.add("type");
		s.add("directConnectStatus");
		s.add("directConnectType");
		NUMERIC_ENUM_FIELDS = Collections.unmodifiableSet(s);
	}
	
	public void changeType(Long transporterId, TransporterHost.TYPE newType) {
		// Runs as a bulk HQL update, so TransporterHost instances already loaded in the current
		// session are not changed by it.
		sessionFactory.getCurrentSession().createQuery("update TransporterHost set type = :type WHERE id = :id")
				.setParameter("type", newType).setParameter("id", transporterId).executeUpdate();
	}

	/**
	 * Returns the total match count together with the requested page. When the count is zero, the
	 * select is never run and an empty list is returned. Any failure, including an
	 * IllegalArgumentException from an empty AND/OR group, is wrapped in
	 * TransporterServiceException.
	 */
	public ListResult getNodes(Filter filter) throws TransporterServiceException {
		try {
			StringBuilder selectQueryBuilder = new StringBuilder();
			StringBuilder countQueryBuilder = new StringBuilder();
			countQueryBuilder.append(
					"SELECT COUNT(*) FROM TransporterHost th " + " LEFT JOIN th.stateInfo as stateInfo " + " LEFT JOIN th.stateInfo.alert as alert " + " LEFT JOIN th.runtimeInfo as runtimeInfo ");
			selectQueryBuilder.append(
					"SELECT th FROM TransporterHost th " + " LEFT JOIN th.stateInfo as stateInfo " + " LEFT JOIN th.stateInfo.alert as alert " + " LEFT JOIN th.runtimeInfo as runtimeInfo ");
			// Each alias is left-joined under its own name on both queries, so criteria and sort
			// columns that refer to it resolve the same way in the count and in the select.
			if (filter.getAliases() != null) {
				for (String alias : filter.getAliases()) {
					selectQueryBuilder.append(" LEFT JOIN ").append("th.").append(alias).append(" ").append(alias);
					countQueryBuilder.append(" LEFT JOIN ").append("th.").append(alias).append(" ").append(alias);
				}
			}
			Map<String, Object> parameters = new HashMap<String, Object>();
			if (filter.getCriteria() != null && !filter.getCriteria().isEmpty()) {
				// One parameter map and one counter serve the whole criteria tree, so names stay
				// unique across nested groups, and the same map is bound to both queries.
				String whereClause = buildWhereClause(filter.getCriteria(), parameters, new AtomicInteger(0));
				if (whereClause.length() > 0) {
					selectQueryBuilder.append(" WHERE ").append(whereClause);
					countQueryBuilder.append(" WHERE ").append(whereClause);
				}
			}

			StringBuilder orderByBuilder = new StringBuilder();
			int addedSorts = 0;
			List<Boolean> sortsAsc = filter.getSortsAsc();
			List<String> sorts = filter.getSorts() == null ? Collections.emptyList() : filter.getSorts();
			for (int i = 0; i < sorts.size(); i++) {
				String sortKey = sorts.get(i);
				boolean appended = false;
				// The separator is written before it is known whether this key resolves. An
				// unresolved key removes it again below.
				if (addedSorts > 0) {
					orderByBuilder.append(", ");
				}
				// Orders by the rank from typesOrder instead of the stored ordinal.
				if ("type".equals(sortKey)) {
					orderByBuilder.append("CASE");
					for (int j = 0; j < typesOrder.length; j++) {
						orderByBuilder.append(" WHEN type = ").append(typesOrder[j].ordinal()).append(" THEN ").append(j + 1);
					}
					orderByBuilder.append(" END");
					appended = true;
				} else if ("isProxyTransporter".equals(sortKey)) {
					// With the licence, hosts sort by a localized label: enabled if the host is a
					// proxy, not-supported if any NasDiscoveryItem points at it, else disabled.
					// The order therefore follows the current language's text. Without the
					// licence, every row gets the same constant, so this key leaves the order
					// unchanged but still uses a sort slot.
					boolean canDoDirectConnect = licensingService.canDo(LicensingConstants.PROPERTY.DIRECT_CONNECT_CAN_USE, false);
					if (canDoDirectConnect) {
						orderByBuilder.append("CASE WHEN (th.isProxyTransporter = true) THEN ('" + Lang.get("service.accept.active.dc.text.enabled") + "') "
								+ "WHEN ((select count(*) from " + NasDiscoveryItem.class.getName()
								+ " as nas where nas.transporterHost.id = th.id) > 0) THEN ('" + Lang.get("service.accept.active.dc.text.not.supported")
								+ "') ELSE ('" + Lang.get("service.accept.active.dc.text.disabled") + "') END ");
					} else {
						orderByBuilder.append("('" + Lang.get("service.accept.active.dc.text.not.supported") + "')");
					}
					appended = true;
				} else if ("stateInfo.state".equals(sortKey)) {
					// The first WHEN that matches picks the label, so the order of the branches
					// sets each host's label. The alert and runtimeInfo joins are LEFT joins, so
					// some checks guard against null. Rows sort by the localized label text.
					orderByBuilder.append("CASE WHEN (stateInfo.state  = " + Stateful.STATE.INACCESSIBLE.ordinal() + " And alert.title is not null ) "
							+ " THEN ('" + Lang.get("service.accept.active.dc.status.text.failed") + "') " + "WHEN (stateInfo.state  = " + Stateful.STATE.INACCESSIBLE.ordinal()
							+ ") " + " THEN ('" + Lang.get("service.accept.active.dc.status.text.inaccessible") + "') " + "WHEN (stateInfo.state  <> " + StateInfo.STATUS.REFRESHING.ordinal()
							+ " and isOutOfDate = true) " + " THEN ('" + Lang.get("service.accept.active.dc.status.text.out.of.date") + "') " + "WHEN (type  = " + TransporterHost.TYPE.VMAGENT.ordinal()
							+ " And runtimeInfo.certificate is not null " + " And runtimeInfo.certificate = " + RuntimeInfo.CERTIFICATE_STATUS.REJECTED.ordinal() + ") " + " THEN ('"
							+ Lang.get("service.accept.active.dc.status.text.unverified") + "') " + "WHEN (directConnectStatus is not null "
							+ " And directConnectStatus = " + TransporterHost.DIRECT_CONNECT_STATUS.PENDING.ordinal() + ") " + " THEN ('" + Lang.get("service.accept.active.dc.status.text.pending")
							+ "') " + "WHEN (directConnectStatus is not null And directConnectStatus = " + TransporterHost.DIRECT_CONNECT_STATUS.ACCEPTED.ordinal() + ") "
							+ " THEN ('" + Lang.get("service.accept.active.dc.status.text.good") + "') " + "WHEN (stateInfo.state  = " + Stateful.STATE.INACCESSIBLE.ordinal()
							+ ") And (th.directConnectType is not null And th.directConnectType = " + TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE.ordinal() + ") "
							+ " THEN ('" + Lang.get("service.accept.active.dc.status.text.disconnected") + "') ELSE ('" + Lang.get("service.accept.active.dc.status.text.good")
							+ "') END ");
					appended = true;
				} else {
					// Any other key must resolve through the sortable map. A key that does not
					// resolve is skipped rather than placed into the query text.
					String safeSortColumn = FilterUtils.validateAndResolveSortColumn(TransporterHostFilter.getSortableMap(), sortKey == null ? null : sortKey, null);
					if (safeSortColumn == null) {
						// drop the separator added for this skipped sort key
						if (addedSorts > 0) {
							orderByBuilder.setLength(orderByBuilder.length() - 2);
						}
						continue;
					}
					orderByBuilder.append(safeSortColumn);
					appended = true;
				}
				if (appended) {
					// The direction defaults to ascending when sortsAsc is missing or shorter than
					// sorts. Example: sorts [a, b] with sortsAsc [false] gives "a DESC, b ASC".
					boolean asc = sortsAsc != null && i < sortsAsc.size() ? sortsAsc.get(i) : true;
					orderByBuilder.append(asc ? " ASC " : " DESC ");
					addedSorts++;
				} else if (addedSorts == 0 && orderByBuilder.length() > 0 && orderByBuilder.length() >= 2
						&& orderByBuilder.charAt(orderByBuilder.length() - 2) == ',') {
					orderByBuilder.setLength(orderByBuilder.length() - 2);
				}
			}
			if (addedSorts > 0) {
				selectQueryBuilder.append(" ORDER BY ").append(orderByBuilder);
			}
			// Both queries are read-only and uncached, so rows are loaded without change tracking
			// and counts are not taken from the query cache.
			Query query = sessionFactory.getCurrentSession().createQuery(countQueryBuilder.toString()).setReadOnly(true).setCacheable(false);
			bindParameters(query, parameters);
			long totalCount = (Long) query.getSingleResult();
			if (totalCount == 0) {
				return new ListResult((int) totalCount, Collections.EMPTY_LIST);
			}
			// A count of zero or less means no row limit, so every row from the start offset
			// onward is returned.
			query = sessionFactory.getCurrentSession().createQuery(selectQueryBuilder.toString()).setReadOnly(true).setCacheable(false).setFirstResult(filter.getStart());
			if (filter.getCount() > 0) {
				query.setMaxResults(filter.getCount());
			}
			bindParameters(query, parameters);
			List<TransporterHost> result = query.list();
			return new ListResult((int) totalCount, result);
		} catch (Throwable t) {
			throw new TransporterServiceException(t);
		}
	}

	/**
	 * Joins top-level criteria with AND. An AND/OR criterion wraps its children in parentheses and
	 * writes its own type between them. Every criterion, groups included, takes the next "p<n>"
	 * name. Example: AND(EQ, EQ) uses p1 for the group and p2, p3 for the children, so p1 is never
	 * bound.
	 */
	private String buildWhereClause(List<FilterCriterion> filterCriterions, Map<String, Object> parameters, AtomicInteger paramCounter) {
		StringBuilder whereClauseBuilder = new StringBuilder();
		for (int i = 0; i < filterCriterions.size(); i++) {
			FilterCriterion fc = filterCriterions.get(i);
			String paramName = "p" + paramCounter.incrementAndGet();
			switch (fc.getType()) {
				case AND :
				case OR :
					if (fc.getCriteria() == null || fc.getCriteria().isEmpty()) {
						throw new IllegalArgumentException("Criterion list is empty.");
					}
					whereClauseBuilder.append(" (");
					for (int j = 0; j < fc.getCriteria().size(); j++) {
						// Each child is passed as a one-element list, so the top-level AND joiner
						// is never added inside a group.
						whereClauseBuilder.append(buildWhereClause(Arrays.asList(fc.getCriteria().get(j)), parameters, paramCounter));
						if (j < fc.getCriteria().size() - 1) {
							whereClauseBuilder.append(" ").append(fc.getType()).append(" ");
						}
					}
					whereClauseBuilder.append(")");
					break;
				case EQ :
					whereClauseBuilder.append(fc.getName()).append(" = :").append(paramName);
					parameters.put(paramName, adaptEnumParameter(fc.getName(), fc.getValue()));
					break;
				case IEQ :
					whereClauseBuilder.append("LOWER(").append(fc.getName()).append(") = :").append(paramName);
					// A null value is bound as null, which an equality test never matches.
					parameters.put(paramName, fc.getValue() == null ? null : fc.getValue().toString().toLowerCase());
					break;
				case NULL :
					whereClauseBuilder.append(fc.getName()).append(" IS NULL");
					break;
				case NEQ :
					whereClauseBuilder.append(fc.getName()).append(" != :").append(paramName);
					parameters.put(paramName, adaptEnumParameter(fc.getName(), fc.getValue()));
					break;
				case ILIKE :
					whereClauseBuilder.append("LOWER(").append(fc.getName()).append(") LIKE :").append(paramName);
					// Wraps the lowered value in % wildcards for a case-insensitive substring
					// match.
					parameters.put(paramName, "%" + fc.getValue().toString().toLowerCase() + "%");
					break;
				case IN :
					if (fc.getValues() == null || fc.getValues().isEmpty()) {
						// An empty or missing value list becomes a condition that is always false,
						// and no parameter is bound for it.
						whereClauseBuilder.append("1=2");
					} else {
						List<Object> vals = fc.getValues().stream().map(v -> adaptEnumParameter(fc.getName(), v)).collect(Collectors.toList());

						whereClauseBuilder.append(fc.getName()).append(" IN (:").append(paramName).append(")");
						parameters.put(paramName, vals);
					}
					break;
				default :
					throw new FeatureNotSupportedException("Unknown filter type " + fc.getType());
			}
			if (i < filterCriterions.size() - 1) {
				whereClauseBuilder.append(" AND ");
			}
		}
		return whereClauseBuilder.toString();
	}

	/**
	 * Matches each host on publicIp and publicPort joined as "ip:port", newest id first. A null or
	 * empty input returns a new empty list without running a query.
	 */
	public List<TransporterHost> getNodes(List<String> ipPorts) throws TransporterServiceException {
		if (ipPorts == null || ipPorts.isEmpty()) {
			return new ArrayList<>();
		}
		try {
			Query<TransporterHost> query = sessionFactory.getCurrentSession()
					.createQuery("FROM TransporterHost th WHERE CONCAT(th.publicIp, ':', th.publicPort) in (:ipPorts) ORDER BY th.id DESC").setParameterList("ipPorts", ipPorts)
					.setReadOnly(true).setCacheable(false);
			return query.list();
		} catch (Throwable t) {
			throw new TransporterServiceException(t);
		}
	}
	
	private Object adaptEnumParameter(String fieldPath, Object value) {
		if (value instanceof Enum) {
			// An enum is bound as its ordinal only for fields listed in NUMERIC_ENUM_FIELDS. Every
			// other value is passed through unchanged.
			return NUMERIC_ENUM_FIELDS.contains(fieldPath) ? ((Enum<?>) value).ordinal() : value;
		}
		return value;
	}
	
	@SuppressWarnings("unchecked")
	private void bindParameters(Query<?> query, Map<String, Object> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			return;
		}
		for (java.util.Map.Entry<String, Object> e : parameters.entrySet()) {
			String name = e.getKey();
			Object value = e.getValue();
			// Collections go through setParameterList so an IN (:p) list expands into its
			// elements. The raw Query cast lets the wildcard-typed query accept both forms.
			if (value instanceof Collection) {
				((Query) query).setParameterList(name, (Collection) value);
			} else {
				((Query) query).setParameter(name, value);
			}
		}
	}
}
