/*
 * Holds the result of removing backup object savepoints: the UUIDs and ids of the savepoints
 * removed, plus a list of repository ids, read and replaced through Lombok-generated getters and
 * chaining setters.
 */
package com.company.product.services.backup.discovery.call;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class DestroyBackupObjectSavepointResponse {

	List<String> actuallyRemovedSavepointUuids;
	List<Long> actuallyRemovedSavepointIds;
	List<Long> actuallyRepositoryIds;

	/**
	 * Stores the three list references exactly as passed, so later changes to the caller's lists
	 * show through the getters, and null is accepted for any of them.
	 */
	public DestroyBackupObjectSavepointResponse(List<String> actuallyRemovedSavepointUuids,
			List<Long> actuallyRemovedSavepointIds, List<Long> actuallyRepositoryIds) {
		this.actuallyRemovedSavepointUuids = actuallyRemovedSavepointUuids;
		this.actuallyRemovedSavepointIds = actuallyRemovedSavepointIds;
		this.actuallyRepositoryIds = actuallyRepositoryIds;
	}

}
