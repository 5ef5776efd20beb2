/*
 * Built only through the no-argument constructor and chained setters that return this. Progress
 * and found are boxed Integers, so they stay null until set.
 */
package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * State of an operation of a recovery session: its progress, what it found, and why it failed.
 */
@Data
@Accessors(chain = true)
public class OperationStatusDto {

    private String id;

    private ApiConstants.RECOVERY_OPERATION_STATE state;

    private String reason;

    private String reasonHint;

    private Integer progress;

    private Integer found;
}
