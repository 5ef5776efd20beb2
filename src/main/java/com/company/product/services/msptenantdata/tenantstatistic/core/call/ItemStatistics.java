/*
 * Holds four boxed counters for one category of items: a total, errors, warnings and total issues.
 * Lombok generates getters and setters for them, and the setters return this so calls can be
 * chained.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class ItemStatistics {

	/**
	 * These are boxed Integers, so any counter may be null, and toString then prints "null" for
	 * it.
	 */
	protected Integer count;
	protected Integer errorCount;
	protected Integer warningCount;
	protected Integer totalIssues;

	public ItemStatistics(Integer count, Integer errorCount, Integer warningCount, Integer totalIssues) {
		this.count = count;
		this.errorCount = errorCount;
		this.warningCount = warningCount;
		this.totalIssues = totalIssues;
	}

	@Override
	public String toString() {
		return "{" +
				"count=" + count +
				", errorCount=" + errorCount +
				", warningCount=" + warningCount +
				", totalIssues=" + totalIssues +
				'}';
	}

}
