/*
 * Is the functional form of a task's work; whatever it throws is logged by the executor.
 */
package com.company.product.services.util.task.model;

import org.springframework.beans.factory.BeanFactory;

/**
 * The work of a task. It gets the application's bean factory.
 */
@FunctionalInterface
public interface TaskClosure {

    void execute(BeanFactory factory) throws Exception;
}
