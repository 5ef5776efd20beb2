/*
 * Counter starting at zero, changed by one per inc or dec call with no bounds check; it is
 * unsynchronized, so concurrent callers need their own lock.
 */
package com.company.product.services.transporter.loadBalancing.dto;

/**
 * How many load requests of one job (or one site recovery action) are satisfied now.
 */
public class JobLoad {

    private int satisfiedRequestCount;

    public int getSatisfiedRequestCount() {
        return satisfiedRequestCount;
    }

    public void incSatisfiedRequestCount() {
        satisfiedRequestCount++;
    }

    public void decSatisfiedRequestCount() {
        satisfiedRequestCount--;
    }
}
