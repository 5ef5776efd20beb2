/*
 * Immutable value built through the all-arguments constructor, state first and then task; neither
 * is checked for null.
 */
package com.company.product.libs.vcloud.service.call;

import com.company.product.libs.vcloud.model.Task;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How waiting for a task ended: it finished (successfully or not, as its status tells), the wait
 * was stopped, or the time ran out. The task is the last state read.
 */
@Getter
@AllArgsConstructor
public class WaitForTaskResponse {

    public enum STATE {
        FINISHED, STOPPED, TIMED_OUT
    }

    private final STATE state;

    private final Task task;
}
