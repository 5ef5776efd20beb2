/*
 * A registry of running operations. Operations are registered when started, found by uuid or by
 * item vid, and unregistered when done. stopAll asks them to stop and, after waiting, reports
 * which are still running.
 */
package com.company.product.services.util.operation;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;

/**
 * The operations running now, per tenant, so that they can be found and stopped.
 */
public interface OperationService {

    void register(Operation operation) throws DuplicateOperationException;

    /**
     * Registers the operation for the item; fails when an operation for the item is running.
     */
    void registerUnique(String vid, Operation operation) throws DuplicateOperationException;

    Operation get(String uuid);

    /**
     * The operation running for the item, null when there is none; given as the operation type
     * that the caller expects.
     */
    <T extends Operation> T getUnique(String vid);

    /**
     * Stops every operation and waits at most timeout milliseconds for them to end.
     */
    StopAllResponse stopAll(int timeout) throws InterruptedException;

    /**
     * Stops the operations for the items of the types.
     */
    StopAllResponse stopAll(int timeout, HasTypeId... targetTypes) throws InterruptedException;

    boolean unregister(Operation operation);

    boolean unregister(String uuid);
}
