/*
 * Immutable, serializable bundle of a licensing state plus allocation and job-status support data;
 * Lombok @Data generates its constructor, getters, equals, hashCode and toString.
 */
package com.company.product.services.licensing.core.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class SupportData implements Serializable {

    private final LicensingState state;

    private final com.company.product.services.licensing.allocation.model.SupportData lumSupportData;

    private final com.company.product.services.licensing.jobStatus.model.SupportData jobSupportData;
}
