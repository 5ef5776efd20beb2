/*
 * Holds either the task that a task-starting call returned or the server's error. The private
 * constructor leaves the two factories as the only way to build one.
 */
package com.company.product.libs.vcloud.service.call;

import com.company.product.libs.vcloud.model.Task;
import com.company.product.libs.vcloud.model.TaskError;

import lombok.Getter;

/**
 * The outcome of a request that starts a task: the task, or the error the server gave.
 */
@Getter
public class TaskResponse {

    private final Task task;

    private final TaskError taskError;

    private TaskResponse(Task task, TaskError taskError) {
        this.task = task;
        this.taskError = taskError;
    }

    public static TaskResponse success(Task task) {
        return new TaskResponse(task, null);
    }

    public static TaskResponse error(TaskError taskError) {
        return new TaskResponse(null, taskError);
    }

    public boolean isError() {
        return taskError != null;
    }

    public boolean isSuccess() {
        // This also needs a task, unlike MethodResponse: success(null) makes both isSuccess and
        // isError return false, so that value is neither.
        return taskError == null && task != null;
    }
}
