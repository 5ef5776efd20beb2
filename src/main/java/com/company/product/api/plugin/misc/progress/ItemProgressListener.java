/*
 * A functional interface, so a lambda taking the found count and the percent can serve as one.
 */
package com.company.product.api.plugin.misc.progress;

/**
 * Receives how many items a plugin has found so far and its progress in percent.
 */
@FunctionalInterface
public interface ItemProgressListener {

    void report(int totalFound, int progress);
}
