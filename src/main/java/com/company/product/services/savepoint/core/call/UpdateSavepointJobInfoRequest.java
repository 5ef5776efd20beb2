/*
 * Lombok @Value makes these fields private and final with getters and an all-arguments
 * constructor, while @NonFinal keeps the class open for subclassing.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.joda.time.DateTime;

@Value
@NonFinal
public class UpdateSavepointJobInfoRequest {
    String sourceVid;
    String targetVid;
    CommonConstants.HvType jobHvType;
    Long jobExecutionStepId;
    DateTime copyDate;
    String scheduleName;
    String description;
}
