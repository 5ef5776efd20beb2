/*
 * A checked exception for job-runner failures. Its four constructors only pass the message and
 * cause to Exception, so getMessage and getCause behave as for any Exception.
 */
package com.company.product.services.job.run.jobRunner.exception;

/**
 * Raised when a job run, or one of its actions, cannot go on. Callers handle this single checked
 * type, with the cause kept where there is one.
 */
public class JobRunnerException extends Exception {

    public JobRunnerException() {
    }

    public JobRunnerException(String message) {
        super(message);
    }

    public JobRunnerException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobRunnerException(Throwable cause) {
        super(cause);
    }
}
