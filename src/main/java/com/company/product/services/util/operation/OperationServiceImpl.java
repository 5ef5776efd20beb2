/*
 * Keeps a per-tenant registry of running operations keyed by uuid. An optional vid makes an entry
 * unique and records its inventory target type. Every read and write locks the one shared
 * operations object, so callers in different tenants are serialized too. Stopping works by
 * polling: stop() is called on each matching entry, the thread sleeps for the retry delay, and the
 * scan repeats until no matching entry is left or the retry count derived from the timeout runs
 * out. In this class entries leave the map only through unregister. On bean destruction the same
 * polling runs across every tenant.
 */
package com.company.product.services.util.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.operation.model.OperationHolder;
import com.company.product.services.util.operation.model.OperationMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class OperationServiceImpl implements OperationService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * {@link TenantLocal} is used to make this structure tenant aware
     */
    private final TenantLocal<OperationHolder> operations = new TenantLocal<OperationHolder>() {
        @Override
        protected OperationHolder initialValue() {
            return new OperationHolder();
        }
    };

    /**
     * Called by Spring when the context shuts down; it stops operations for every tenant, not just
     * the caller's.
     */
    @PreDestroy
    private void destroyMe() {
        alerter.l7info("services.operation.shutdown.start");

        // Give 1 minute to cancel all
        stopForAllTenants(CommonConstants.TIMEOUT_WAIT_OPERATION_SHUTDOWN);

        alerter.l7info("services.operation.shutdown.done");
    }

    /**
     * Entries are keyed by operation uuid, so registering a second operation with the same uuid
     * replaces the earlier entry. The log line is written after the lock is released.
     */
    @Override
    public void register(Operation operation) throws DuplicateOperationException {
        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
            saveOperation(null, operation, uuidToOperation);
        }
        alerter.l7info("services.operation.register", operation.getName());
    }

    /**
     * The duplicate check and the insert happen under the same lock, so two concurrent calls with
     * the same vid cannot both succeed within one tenant.
     */
    @Override
    public void registerUnique(String vid, Operation operation) throws DuplicateOperationException {
        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();

            OperationMetadata metadata = findOperationByVid(vid, uuidToOperation);
            if (metadata != null) {
                throw new DuplicateOperationException(Lang.get("services.operation.duplicate"));
            }

            saveOperation(vid, operation, uuidToOperation);
        }
        alerter.l7info("services.operation.register.unique", operation.getName());
    }

    /**
     * Looks up by uuid in the current tenant only; returns null if the uuid is unknown there.
     */
    @Override
    public Operation get(String uuid) {
        Operation operation = null;

        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();

            OperationMetadata metadata = uuidToOperation.get(uuid);
            operation = metadata == null ? null : metadata.getOperation();
        }

        return operation;
    }

    /**
     * Returns the operation registered under this vid through registerUnique, found by scanning
     * all entries, or null.
     */
    @Override
    public Operation getUnique(String vid) {
        Operation operation = null;

        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();

            OperationMetadata metadata = findOperationByVid(vid, uuidToOperation);
            operation = metadata == null ? null : metadata.getOperation();
        }

        return operation;
    }

    @Override
    public StopAllResponse stopAll(int timeout) throws InterruptedException {
        // null means no type filter: stop every operation
        return doStopAll(timeout, (HasTypeId[]) null);
    }

    @Override
    public StopAllResponse stopAll(int timeout, HasTypeId... targetTypes) throws InterruptedException {
        return doStopAll(timeout, targetTypes);
    }

    /**
     * A null targetTypes stops everything. Otherwise only entries whose recorded target type is in
     * the set are touched, and entries added by register, whose type is null, are skipped. Example
     * with a 1000 ms timeout and a 500 ms delay: maxCounterValue is 2, and the passes with counter
     * 0, 1 and 2 each call stop() and sleep. After the third pass the survivors are collected and
     * the loop ends. If a pass finds no match, the loop exits early with success and an empty
     * list.
     */
    private StopAllResponse doStopAll(int timeout, @N HasTypeId... targetTypes) throws InterruptedException {
        int counter = 0;
        // Integer division: a timeout shorter than the delay gives 0, which still allows exactly
        // one pass.
        int maxCounterValue = timeout / CommonConstants.RETRY_DELAY_WAIT_OPERATION_SHUTDOWN;
        boolean aliveLeft = true;
        List<String> aliveNames = Collections.emptyList();

        Set<HasTypeId> filter = null;
        if (targetTypes != null) {
            filter = new HashSet<>();
            Collections.addAll(filter, targetTypes);
        }

        while (aliveLeft) {
            // The flag is reset before each scan and set again only if some matching entry is
            // still in the map. stop() does not remove anything, so the flag stays true until the
            // entries are unregistered.
            aliveLeft = false;

            synchronized (operations) {
                Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();

                for (OperationMetadata operationMetadata : uuidToOperation.values()) {
                    if (filter != null && !filter.contains(operationMetadata.getTargetType())) {
                        continue;
                    }

                    aliveLeft = true;

                    Operation operation = operationMetadata.getOperation();
                    operation.stop();
                }
            }

            if (aliveLeft) {
                Thread.sleep(CommonConstants.RETRY_DELAY_WAIT_OPERATION_SHUTDOWN); // Wait 500 ms before another check
            }

            // Don't wait too long: give up after the time is up
            if (counter++ == maxCounterValue) {
                // A final fresh scan decides success, so operations that unregistered during the
                // last sleep do not count as survivors.
                aliveNames = collectExistingOperationsInfo(filter);
                aliveLeft = !aliveNames.isEmpty();
                break;
            }
        }

        return new StopAllResponse(!aliveLeft, aliveNames);
    }

    /**
     * Same polling as doStopAll but with no type filter and over every tenant via
     * eachTenantNoException. The lock is held across all tenants for each pass. The boolean is
     * held in a one-element array so the anonymous closure can write it. With maxCounterValue 2
     * the do-while runs at most three passes, and it returns as soon as a pass finds no entries in
     * any tenant.
     */
    private void stopForAllTenants(int timeout) {
        try {
            int counter = 0;
            int maxCounterValue = timeout / CommonConstants.RETRY_DELAY_WAIT_OPERATION_SHUTDOWN;
            final boolean[] aliveLeft = {true};

            do {
                /*
                 * 'aliveLeft' is checked outside the critical section.
                 * It is updated inside the critical section by the per-tenant callbacks.
                 * In the worst case the loop makes one more iteration and stops any operation still alive.
                 */
                if (!aliveLeft[0]) {
                    return;
                }
                aliveLeft[0] = false;

                synchronized (operations) {
                    operations.eachTenantNoException(new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
                            for (OperationMetadata operationMetadata : uuidToOperation.values()) {
                                aliveLeft[0] = true;

                                Operation operation = operationMetadata.getOperation();
                                operation.stop();
                            }
                            return null;
                        }
                    });
                }

                if (aliveLeft[0]) {
                    Thread.sleep(CommonConstants.RETRY_DELAY_WAIT_OPERATION_SHUTDOWN); // Wait 500 ms before another check
                }
            } while (counter++ != maxCounterValue);

        } catch (InterruptedException e) {
            // An interrupt during the sleep ends the polling at once and is only reported to the
            // alerter; no exception leaves this method.
            alerter.error(e);
        }
    }

    /**
     * Builds one localized line per matching entry from the operation's class simple name and its
     * name. The filter rule is the same as in doStopAll, with null meaning all entries.
     */
    private List<String> collectExistingOperationsInfo(@N Set<HasTypeId> filter) {
        List<String> targetList = new ArrayList<>();

        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
            for (OperationMetadata operationMetadata : uuidToOperation.values()) {
                if (filter != null && !filter.contains(operationMetadata.getTargetType())) {
                    continue;
                }

                Operation operation = operationMetadata.getOperation();
                targetList.add(Lang.get("services.operation.log.line", operation.getClass().getSimpleName(), operation.getName()));
            }
        }

        return targetList;
    }

    /**
     * Both overloads return false for a null argument without touching the registry; otherwise
     * they report whether an entry was actually removed.
     */
    @Override
    public boolean unregister(Operation operation) {
        boolean result = false;

        if (operation != null) {
            result = removeByUuid(operation.getUuid());
        }

        return result;
    }

    @Override
    public boolean unregister(String uuid) {
        boolean result = false;

        if (uuid != null) {
            result = removeByUuid(uuid);
        }

        return result;
    }

    private boolean removeByUuid(String uuid) {
        OperationMetadata metadata = null;

        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
            metadata = uuidToOperation.remove(uuid);
        }

        // Only a removal that found an entry is logged, and the logging happens outside the lock.
        if (metadata != null) {
            alerter.l7info("services.operation.unregister", metadata.getOperation().getName());
        }

        return metadata != null;
    }

    /**
     * Linear scan over every entry of the tenant; the first entry whose vid equals the given one
     * wins, and entries without a vid are never matched.
     */
    private OperationMetadata findOperationByVid(String vid, Map<String, OperationMetadata> uuidToOperation) {
        OperationMetadata metadata = null;

        for (OperationMetadata operationMetadata : uuidToOperation.values()) {
            if (operationMetadata.getVid() != null && vid.equals(operationMetadata.getVid())) {
                metadata = operationMetadata;
                break;
            }
        }

        return metadata;
    }

    /**
     * The service hands itself to the operation before storing it. With a vid, the vid is split by
     * InventoryTypeService.fromVid into a type name and a number. The name is resolved to a type,
     * which becomes the target type that stopAll filters on, and the number is stored alongside.
     * Without a vid, the vid, type and number are all null.
     */
    private void saveOperation(@N String vid, Operation operation, Map<String, OperationMetadata> uuidToOperation) {
        operation.setOperationService(this); // Give the operation a reference to this service

        OperationMetadata operationMetadata;
        if (vid != null) {
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(vid);

            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(vidInfo.getOne());
            operationMetadata = new OperationMetadata(operation, vid, typeInfo.getType(), vidInfo.getTwo());
        } else {
            operationMetadata = new OperationMetadata(operation, null, null, null);
        }

        uuidToOperation.put(operation.getUuid(), operationMetadata);
    }
}
