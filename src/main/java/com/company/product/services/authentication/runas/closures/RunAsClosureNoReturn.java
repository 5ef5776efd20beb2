/*
 * Gives work without a result the same run forms as RunAsClosure. Each method builds an adapter
 * whose execute calls this object's execute and returns null, then calls the matching RunAsClosure
 * method. The tenant and context handling, and the wrapping of checked failures, are therefore the
 * same.
 */
package com.company.product.services.authentication.runas.closures;

import com.company.product.services.core.closure.ExecuteClosure;

/**
 * A {@link RunAsClosure} whose work returns nothing: the same ways to run, without a result.
 */
public abstract class RunAsClosureNoReturn implements ExecuteClosure {

    @Override
    public abstract void execute() throws Exception;

    /**
     * A fresh adapter is made per call, so nothing is shared between runs of the same instance.
     */
    private RunAsClosure asClosure() {
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                RunAsClosureNoReturn.this.execute();
                return null;
            }
        };
    }

    public void runAs(String tid) throws Exception {
        asClosure().runAs(tid);
    }

    public void runAsNoException(String tid) {
        asClosure().runAsNoException(tid);
    }

    public void runAsMaster() throws Exception {
        asClosure().runAsMaster();
    }

    public void runAsMasterNoException() {
        asClosure().runAsMasterNoException();
    }

    public void runAsSystem(String tid) throws Exception {
        asClosure().runAsSystem(tid);
    }

    public void runAsSystemNoException() {
        asClosure().runAsSystemNoException();
    }

    public void runAsSystemNoException(String tid) {
        asClosure().runAsSystemNoException(tid);
    }

    public void runAsMasterSystem() throws Exception {
        asClosure().runAsMasterSystem();
    }

    public void runAsMasterSystemNoException() {
        asClosure().runAsMasterSystemNoException();
    }
}
