/*
 * Holds the RUN and RETRY decisions of RunIctOnSourceObjectResponse as one immutable pair. Lombok
 * generates a constructor taking run and then retry, plus getters and toString.
 */
package com.company.product.services.ict.utility;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * The outcome of one ICT check of a source object: whether the run may go on and whether to retry.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class CheckResult {
    private final RunIctOnSourceObjectResponse.RUN run;
    private final RunIctOnSourceObjectResponse.RETRY retry;
}
