/*
 * Is the functional form of scheduled work that also receives the run's deadline. Anything it
 * throws is logged by the executor and never reaches the scheduler.
 */
package com.company.product.services.util.task.model;

import com.company.product.services.core.annotations.N;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;

/**
 * The work of a scheduled task that must end by the deadline of its run. It gets the
 * application's bean factory and that deadline, null when the schedule sets none.
 */
@FunctionalInterface
public interface DeadlineTaskClosure {

    void execute(BeanFactory factory, @N DateTime deadline) throws Exception;
}
