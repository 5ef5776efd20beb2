/*
 * Wraps one OracleRmanDatabase for a refresh call. Lombok generates only the all-arguments
 * constructor, so the database is supplied when the request is built.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.request.AbstractRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class RefreshOracleRmanDatabaseRequest extends AbstractRequest {

	private OracleRmanDatabase oracleRmanDatabase;
}
