/*
 * Gives the detail of a job hit by wrapping a JobInfoDto. It is one of the AbstractDetailResponse
 * subtypes that getDetail can return, and callSuper adds the base class to equals and toString.
 */
package com.company.product.api.services.globalsearch.dto.jobgroup.job;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.job.summary.dto.JobInfoDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The detail of a found job.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class JobDetailResponse extends AbstractDetailResponse {

    private JobInfoDto jobInfo;
}
