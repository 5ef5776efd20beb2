/*
 * Request to stop maintenance on one backup repository, carrying whether the stop counts as an
 * interruption and why.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class StopMaintenanceRequest extends AsyncSupportedRequest {
	/**
	 * Final, so Lombok's constructor requires the repository; the other fields are set later
	 * through setters that return this.
	 */
	private final BackupRepository br;
	/**
	 * Boxed Boolean, so it stays null until set.
	 */
	private Boolean interrupted;
	private String reason;
}
