/*
 * Holds only the final state of a wait; it names no resource and carries no task.
 */
package com.company.product.libs.vcloud.service.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How waiting for a vApp and its virtual datacenter to be free of running tasks ended.
 */
@Getter
@AllArgsConstructor
public class WaitForResourcesResponse {

    public enum STATE {
        SUCCEEDED, STOPPED, TIMED_OUT
    }

    private final STATE state;
}
