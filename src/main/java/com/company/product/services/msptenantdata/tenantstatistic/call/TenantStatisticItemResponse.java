/*
 * Holds error, warning and combined issue counts for a tenant statistics summary, with chainable
 * setters.
 */
package com.company.product.services.msptenantdata.tenantstatistic.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class TenantStatisticItemResponse {
	private int errorCount;

	private int warningCount;

	private int totalIssues;
}
