/*
 * Immutable savepoint metadata naming its job, with private final fields supplied by Lombok.
 */
package com.company.product.services.job.management.core.call;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class GetSavepointMetadataInfoResponse {
	/**
	 * Shared placeholder with empty jobName and jobUuid and isTemplate false.
	 */
	public final static GetSavepointMetadataInfoResponse EMPTY = new GetSavepointMetadataInfoResponse("", "", false);
	String jobName, jobUuid;
	boolean isTemplate;
}
