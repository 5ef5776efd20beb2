/*
 * Keeps one operation per tenant id in a concurrent map and runs it on every call. Entries are
 * never removed, so a tenant always reuses its first operation.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.savepoint.core.operations.KillExpiredSavepointsOperation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs the removal of expired savepoints for a tenant. Each tenant keeps its own instance of the
 * prototype operation, so the operation's lock stops overlapping runs of one tenant without
 * making other tenants wait.
 */
@Service
public class KillExpiredSavepointService {

    @Autowired
    private ObjectFactory<KillExpiredSavepointsOperation> killExpiredSavepointsOperationFactory;

    private final Map<String, KillExpiredSavepointsOperation> operations = new ConcurrentHashMap<>();

    public void killExpiredSavepoints(String tid) {
        // run() is called after computeIfAbsent returns, so a long run does not hold the map's
        // lock; a null tid makes the ConcurrentHashMap throw.
        operations.computeIfAbsent(tid, key -> killExpiredSavepointsOperationFactory.getObject()).run();
    }
}
