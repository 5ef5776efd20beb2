/*
 * Returns the outcome of a load assignment request: a RESULT code, the load allocated per id, and
 * the request id. Lombok adds a no-argument constructor and chained setters next to the full
 * constructor.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class AssignTransporterLoadResponse {

	/**
	 * Result of this request
	 */
	public enum RESULT {
		SATISFIED,
		STOPPED,
		CANCELLED,
		TIMED_OUT,
		ERROR,
		OTHER
	}

	private RESULT result;

	private Map<Long, LoadDetailsHolder> allocatedLoad;
	private Long requestId;


	public AssignTransporterLoadResponse(RESULT result,
										 Map<Long, LoadDetailsHolder> allocatedLoad,
										 Long requestId) {
		this.result = result;
		this.allocatedLoad = allocatedLoad;
		this.requestId = requestId;
	}

	/**
	 * Looks up by the boxed id; throws NullPointerException when no map was set, and returns null
	 * for an id with no allocation.
	 */
	public LoadDetailsHolder getAllocatedLoadFor(long id) {
		return allocatedLoad.get(id);
	}
}
