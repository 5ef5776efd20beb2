/*
 * Lets code read and set source items on any request that carries them, such as StopJobRequest.
 */
package com.company.product.services.job.management.core.call;

/**
 * A request that can name the source items of a job it is limited to; none means all.
 */
public interface HasSourceVids {

    String[] getSourceVids();

    void setSourceVids(String[] sourceVids);
}
