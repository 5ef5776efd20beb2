/*
 * Describes the alert history fields that filters can use, each constant carrying its field name.
 * A lookup map turns a field name back into its constant, a sortable map keys every field by its
 * lowercase name, and castValue turns raw filter text into the type each field is compared as.
 */
package com.company.product.services.monitoring.alert.core.filter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum AlertHistoryFilter implements BasicFilter {
	ID ("id"),
	NAME ("name"),
	SOURCENAME("sourceName"),
	DESCRIPTION ("description"),
	SEVERITY ("severity"),
	TRIGGERED ("triggered");

	/**
	 * Keyed by the exact, case-sensitive field name, so getByValue returns null for "Name" or an
	 * unknown name; once filled it is replaced by an unmodifiable view.
	 */
	private static Map<String, AlertHistoryFilter> LOOKUP_MAP = new HashMap<>();
	static {
		for (AlertHistoryFilter filter : AlertHistoryFilter.values()) {
			LOOKUP_MAP.put(filter.getField(), filter);
		}
		LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
	}

	private static final Map<String, String> SORTABLE_MAP;

	static {
		Map<String, String> m = new HashMap<String, String>();
		for(AlertHistoryFilter f : AlertHistoryFilter.values()) {
			String key = f.getField().toLowerCase();
			m.put(key, f.getField());
		}
		SORTABLE_MAP = Collections.unmodifiableMap(m);
	}

	private String field;

	AlertHistoryFilter(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}

	public String getSubField() {
		return null;
	}

	public static AlertHistoryFilter getByValue(String field) {
		return LOOKUP_MAP.get(field);
	}

	/**
	 * Severity becomes the ordinal of the severity constant with that exact name, so an unknown
	 * name throws; triggered is parsed as a date; every other field stays a string.
	 */
	public Object castValue(String o) {
		if (SEVERITY.getField().equals(field)) {
			return Enum.valueOf(ApiConstants.MONITORING_ALERT_SEVERITY.class, o).ordinal();
		} else if (TRIGGERED.getField().equals(field)) {
			return DateTime.parse(o);
		} else {
			return o;
		}
	}

	public static Map<String, String> getSortableMap() {
		return SORTABLE_MAP;
	}
}
