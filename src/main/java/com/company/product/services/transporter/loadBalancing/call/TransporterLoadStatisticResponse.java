/*
 * Carries a transporter's running and waiting task counts, with chainable Lombok getters and
 * setters.
 */
package com.company.product.services.transporter.loadBalancing.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterLoadStatisticResponse {
	private int runningTasks;
	private int waitingTasks;
}
