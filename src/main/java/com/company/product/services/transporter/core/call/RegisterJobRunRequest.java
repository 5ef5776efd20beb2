/*
 * Fixes a job and its request descriptions through a two-argument constructor. The fields are
 * final and have only getters, so neither reference can change afterwards.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RegisterJobRunRequest {
    private final Job job;
    private final List<RequestDescription> requestDescriptions;

}
