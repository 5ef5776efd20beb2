/*
 * A value of 10000 means 100 percent; for example, 2550 is 25.5 percent.
 */
package com.company.product.api.plugin.misc.progress;

/**
 * Receives the progress of a plugin call, in hundredths of a percent.
 */
@FunctionalInterface
public interface ProgressListener {

    void report(int progress);
}
