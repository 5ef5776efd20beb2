/*
 * Carries a list of per-target replica states. Lombok generates the all-fields constructors and
 * getters for both the outer class and the nested class.
 */
package com.company.product.services.job.management.core.call;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@Getter
public class CollectReplicaStatesResponse {
	private List<State> states;

	@AllArgsConstructor
	@Getter
	@FieldDefaults(level = AccessLevel.PRIVATE)
	public static class State {
		String targetVid;
		boolean isInFailoverReplicationState;
	}
}
