/*
 * A Spring service that runs an ExecuteClosure under a given AccountInfo. It adapts the closure
 * into a RunAsClosure and calls that closure's account form of runAs, so the tenant and
 * authentication switch and restore happen there.
 */
package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteClosure;

import org.springframework.stereotype.Service;

/**
 * Runs work as a given account (its tenant and its user), for work handed over between threads.
 */
@Service
public class RunAsService {

    /**
     * Checked failures from the work reach the caller unchanged.
     */
    public void runAs(ExecuteClosure closure, AccountInfo accountInfo) throws Exception {
        toRunAsClosure(closure).runAs(accountInfo);
    }

    /**
     * As {@link #runAs}, with checked failures wrapped in a RuntimeException.
     */
    public void runAsNoException(ExecuteClosure closure, AccountInfo accountInfo) {
        toRunAsClosure(closure).runAsNoException(accountInfo);
    }

    private static RunAsClosure toRunAsClosure(ExecuteClosure closure) {
        // A new adapter is built on every call; it returns null because an ExecuteClosure has no
        // result.
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                closure.execute();
                return null;
            }
        };
    }
}
