/*
 * setCustomState returns the job itself so updates can be chained, and BackupCopyJobImpl meets it
 * with its Lombok chained setter.
 */
package com.company.product.api.plugin.features.job.model;

/**
 * A job that keeps a custom state between runs. The plugin reports a new state through the job's
 * custom state listener, and the state is handed back to the plugin with the next run.
 */
public interface StatefulJob extends Job {

    byte[] getCustomState();

    StatefulJob setCustomState(byte[] customState);
}
