/*
 * Wraps a list of realtime savepoints in a response, exposed through a Lombok constructor and
 * getter.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.dto.RealtimeSavepoint;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class GetRealtimeSavepointsResponse {
	private List<RealtimeSavepoint> savepoints;
}
