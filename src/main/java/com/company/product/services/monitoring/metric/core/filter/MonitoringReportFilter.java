/*
 * Defines the fields a monitoring-report query can filter on, each tied to a field-name string.
 * The static initializer first builds a lookup from field name back to constant. It then builds a
 * fixed table from lowercased field names to the column expressions used for sorting.
 */
package com.company.product.services.monitoring.metric.core.filter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportFilter implements BasicFilter {
	ID("id"),
	NAME("name"),
	TYPE("type"),
	GROUPNAME("groupName"),
	GROUP_ID("groupId")
	;

	/**
	 * Filled from each constant's field name and then replaced by a read-only view, so getByValue
	 * matches case-sensitively and returns null for unknown names.
	 */
	private static Map<String, MonitoringReportFilter> LOOKUP_MAP = new HashMap<>();
	static {
		for(MonitoringReportFilter filter: MonitoringReportFilter.values()) {
            LOOKUP_MAP.put(filter.getField(), filter);
		}
		LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);

		Map<String, String> s = new HashMap<>();
		for (MonitoringReportFilter f : MonitoringReportFilter.values()) {
			// Keys are lowercased, so GROUPNAME's "groupName" becomes "groupname" and maps to
			// "g.name". ID and GROUP_ID get no entry, so they cannot be sorted on.
			String logicalKey = f.getField().toLowerCase();
			switch (f) {
				case NAME:
				case TYPE:
					s.put(logicalKey, "mr." + f.getField());
					break;
				case GROUPNAME:
					s.put(logicalKey, "g.name");
					break;
				default:
					break;
			}
		}

		SORTABLE_MAP = Collections.unmodifiableMap(s);
	}

	private static final Map<String, String> SORTABLE_MAP;
	public static Map<String, String> getSortableMap() {
		return SORTABLE_MAP;
	}

	private String field;	

	private MonitoringReportFilter(String field) {
		this.field = field;
	}

	@Override
	public String getField() {
		return field;
	}

	@Override
	public String getSubField() {
		return null;
	}

	public static MonitoringReportFilter getByValue(String field) {
		return LOOKUP_MAP.get(field);
	}

	@Override
	public Object castValue(String o) throws NoSuchFieldException {
		// Only TYPE converts its value. The text must be an exact MONITORING_REPORT_TYPE constant
		// name, and the result is that constant's ordinal, not the name.
		if (TYPE.getField().equals(this.field)) {
			return Enum.valueOf(ApiConstants.MONITORING_REPORT_TYPE.class, o).ordinal();
		}
		return o;
	}
}
