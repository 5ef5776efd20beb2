/*
 * Describes the alert template fields that filters can use and which of them can be sorted on.
 * Field names map back to constants through a case-sensitive lookup map. Sort requests are
 * lowercased and checked against a fixed four-entry sortable map. castValue converts raw filter
 * text into the boolean, severity ordinal or date that each field is compared as.
 */
package com.company.product.services.monitoring.alert.core.filter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum AlertTemplateFilter implements BasicFilter {

	ID ("id"),
	NAME ("name"),
	SOURCE_NAME ("sourceName"),
	STATE ("state"),
	SEVERITY ("severity"),
	ADDED ("added"),
	UPDATED ("updated");

	private static Map<String, AlertTemplateFilter> LOOKUP_MAP = new HashMap<>();
	static {
		for (AlertTemplateFilter filter : AlertTemplateFilter.values()) {
			LOOKUP_MAP.put(filter.getField(), filter);
		}
		LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
	}

	/**
	 * Only name, updated, state and severity can be sorted on; id, sourceName and added can be
	 * filtered on but not sorted.
	 */
	private static final Map<String, String> SORTABLE_MAP;

	static {
		Map<String, String> m = new HashMap<String, String>();
		m.put( "name", NAME.getField() );
		m.put( "updated", UPDATED.getField() );
		m.put( "state", STATE.getField() );
		m.put( "severity", SEVERITY.getField() );
		SORTABLE_MAP = Collections.unmodifiableMap(m);
	}

	private String field;

	AlertTemplateFilter(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}

	public String getSubField() {
		return null;
	}

	public static AlertTemplateFilter getByValue(String field) {
		return LOOKUP_MAP.get(field);
	}

	/**
	 * Lowercases before the lookup, so "Updated" resolves to "updated", while "sourceName" becomes
	 * "sourcename", which is absent, so it yields null and isSortable returns false.
	 */
	public static String validateAndResolveSortColumn(String requested) {
		if( requested == null ) {
			return null;
		}
		return SORTABLE_MAP.get( requested.toLowerCase() );
	}

	public static boolean isSortable( String requested ) {
		return validateAndResolveSortColumn( requested ) != null;
	}

	public Object castValue(String o) {
		if (STATE.getField().equals(field)) {
			// True only for the exact text of the enabled state; any other text means disabled,
			// and o must not be null here.
			return o.equals(ApiConstants.MONITORING_ALERT_STATE.ENABLED.toString());
		} else if (SEVERITY.getField().equals(field)) {
			return Enum.valueOf(ApiConstants.MONITORING_ALERT_SEVERITY.class, o).ordinal();
		} else if (ADDED.getField().equals(field) || UPDATED.getField().equals(field)) {
			return DateTime.parse(o);
		} else {
			return o;
		}
	}
}
