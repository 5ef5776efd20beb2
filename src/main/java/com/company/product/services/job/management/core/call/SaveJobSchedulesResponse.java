/*
 * An immutable result. Callers must check for null before looping over the list, since null means
 * the retention didn't change.
 */
package com.company.product.services.job.management.core.call;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The ids of the savepoints whose expiration date changed with the job's new retention; null when
 * the retention didn't change.
 */
@AllArgsConstructor
@Getter
public class SaveJobSchedulesResponse {
    private final List<Long> savepointExpiredList;
}
