/*
 * Holds the values to write for one savepoint: its protection policy, expiry time and description,
 * looked up by savepointId.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class UpdateSavepointInfoRequest {
	
	/**
	 * Boxed, so null when unset; setters return this, so calls can be chained.
	 */
	private Long savepointId;
	private Savepoint.PROTECTED_POLICY protectedPolicy;
	/**
	 * Joda-Time value, not java.time.
	 */
	private DateTime expired;
	private String description;
	
}
