/*
 * Immutable int wrapper; Lombok generates the constructor and getter, and no range is enforced.
 */
package com.company.product.services.bandwidth.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The share of the bandwidth a request asks for, relative to the other requests.
 */
@Getter
@AllArgsConstructor
public class RequestWeight {
    private final int value;
}
