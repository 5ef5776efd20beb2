/*
 * Maps each filter constant to a query field path, where the prefix before the dot names the query
 * entity. At class load it builds a read-only map from the lowercased constant name to that path,
 * used to look up sortable fields. castValue passes values through unchanged, and no subfield is
 * defined.
 */
package com.company.product.services.job.summary.facade.dao.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JobSummaryFilter implements BasicFilter {
	NAME("Jo.name"),
	TYPE("Jo.type"),
	HVTYPE("Jo.hvType"),
	ENABLED("Jo.enabled"),
	LICENSED("Jo.licensed"),
	STATUS("Jo.status"),
	JOBPRIORITY("Op.jobPriority"),

	LASTRUNDATE("je.started"),
	LASTRUNSPEED("jes.speed"),

	;

	private final String field;

	private JobSummaryFilter(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}

	public String getSubField() {
		return null;
	}

	public Object castValue(String o) {
		return o;
	}

	private static final Map<String, String> SORTABLE_MAP;

	static {
		Map<String, String> m = new HashMap<>();
		for (JobSummaryFilter f : JobSummaryFilter.values()) {
			// Keys are lowercased constant names, so LASTRUNDATE is stored as "lastrundate" mapped
			// to "je.started".
			m.put(f.name()
					.toLowerCase(),
					f.getField());
		}
		SORTABLE_MAP = Collections.unmodifiableMap(m);
	}
	
	public static Map<String, String> getSortableMap() {
		return SORTABLE_MAP;
	}
}
