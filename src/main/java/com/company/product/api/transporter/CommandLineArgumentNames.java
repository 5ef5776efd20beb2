/*
 * Maps each transporter setting to the property name it is read under; getValue gives the dotted
 * name, for example JVM_IDLE_TIMEOUT gives jvm.idle.timeout.
 */
package com.company.product.api.transporter;

/**
 * The names of the system properties that a transporter process reads from its command line
 * ("-D" + name + "=" + value).
 */
public class CommandLineArgumentNames {

    public enum ARGUMENT_NAME {
        JOB_HANDLER_MAX_THREAD_NUMBER("job.handler.max.thread.number"),
        SERVICE_HANDLER_MAX_THREAD_NUMBER("service.handler.max.thread.number"),
        SESSION_FACTORY_THREAD_POOL_SIZE("session.factory.thread.pool.size"),
        JVM_IDLE_TIMEOUT("jvm.idle.timeout"),
        JOB_SKIP_ZERO_SIZE("job.skip.zero.size"),
        JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS("job.skipped.items.hide.notifications");

        /**
         * The name placed after -D; unlike name(), which returns the constant's own upper-case
         * name such as JOB_SKIP_ZERO_SIZE.
         */
        private final String value;

        ARGUMENT_NAME(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
