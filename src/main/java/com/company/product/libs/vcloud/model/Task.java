/*
 * Plain task holder filled from a Task element's attributes, with progress taken from its Progress
 * child; the href is what lets a waiting caller read the task again.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A task the vCloud Director runs for a request; status is one of the TASK_RESULT keys, e.g.
 * "running" or "success". A failed task carries its error.
 */
@Getter
@Setter
@ToString
public class Task {

    private String href;

    private String id;

    private String name;

    private String operation;

    private String operationName;

    private String status;

    private Integer progress;

    private String startTime;

    private String endTime;

    private TaskError error;
}
