/*
 * Has the same shape as RegisterJobRunRequest but also carries the SiteRecoveryAction being run.
 * The constructor sets all three references in field order, and they are exposed through getters
 * only.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RegisterSiteRecoveryActionRunRequest {
    private final Job job;
    private final SiteRecoveryAction siteRecoveryAction;
    private final List<RequestDescription> requestDescriptions;
}
