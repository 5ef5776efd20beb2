/*
 * Lets callers branch on success or a server error without catching exceptions. Each factory sets
 * exactly one of response and taskError.
 */
package com.company.product.libs.vcloud.service.call;

import com.company.product.libs.vcloud.model.TaskError;

import lombok.Getter;

/**
 * The outcome of a request that returns an object: the object, or the error the server gave.
 */
@Getter
public class MethodResponse<T> {

    private final T response;

    private final TaskError taskError;

    private MethodResponse(T response, TaskError taskError) {
        this.response = response;
        this.taskError = taskError;
    }

    public static <T> MethodResponse<T> success(T response) {
        return new MethodResponse<>(response, null);
    }

    public static <T> MethodResponse<T> error(TaskError taskError) {
        return new MethodResponse<>(null, taskError);
    }

    public boolean isError() {
        return taskError != null;
    }

    /**
     * Only taskError is checked, so success(null) still counts as a success, with a null response.
     */
    public boolean isSuccess() {
        return taskError == null;
    }
}
