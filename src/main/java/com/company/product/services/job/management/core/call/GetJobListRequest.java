/*
 * Parameters for a paged, sorted job list, with chained Lombok setters and helpers that match text
 * against last-run states.
 */
package com.company.product.services.job.management.core.call;

import static lombok.AccessLevel.PRIVATE;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = PRIVATE)
@Getter
@Setter
@Accessors(chain = true)
public class GetJobListRequest {
	String sortColumnName;
	boolean sortAsc;
	int count, start;
	String all;
	private static final String lastRunStatusColumn = "lastRunStatus";
	Long groupId;

	@AllArgsConstructor
	public enum lastRunJobStates {
		CREATED("Not executed yet"),
		RUNNING("Running"),
		STOPPED("Stopped"),
		FAILED("Failed"),
		SUCCEEDED("Successful"),
		SKIPPED("Skipped");

		private String value;

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Trims o and compares it case-insensitively as a substring of each label, and the last match
	 * in declaration order wins. So "ed" yields SKIPPED, an empty string also yields SKIPPED, and
	 * text with no match yields null.
	 */
	public lastRunJobStates castValueState(String o) {
		lastRunJobStates state = null;
		for (lastRunJobStates type : lastRunJobStates.values()
		) {
			if (type.toString().toLowerCase().contains(o.toLowerCase().trim())) {
				state = type;
			}
		}
		return state;
	}

	/**
	 * Case-insensitive substring test, so a column such as "job.LastRunStatus" also counts;
	 * sortColumnName must be set before this is called.
	 */
	public boolean isSortByLastRunStatus() {

		return sortColumnName.toLowerCase().contains(lastRunStatusColumn.toLowerCase());

	}
}
