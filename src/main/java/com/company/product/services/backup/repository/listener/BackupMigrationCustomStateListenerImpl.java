/*
 * Receives the opaque custom-state bytes that a repository migration job reports for one
 * savepoint. It stores them in the shared RepositoryMigrationContext and writes an info alert that
 * carries the savepoint UUID and a hex dump of the bytes. All of this runs through runAsService
 * under the AccountInfo given at construction.
 */
package com.company.product.services.backup.repository.listener;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.repository.dto.RepositoryMigrationContext;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import name.wramner.util.HexDumpEncoder;

public class BackupMigrationCustomStateListenerImpl implements JobCustomStateListener {

    private Alerter alerter;
    private RunAsService runAsService;
    private GenericResolver gr;
    private BackupRepository repository;
    private Savepoint savepoint;
    private AccountInfo accountInfo;
    private RepositoryMigrationContext context;

    /**
     * Static, so every listener instance uses the same encoder.
     */
    private static final HexDumpEncoder HEX_DUMP_ENCODER = new HexDumpEncoder();

    public BackupMigrationCustomStateListenerImpl(Alerter alerter, RunAsService runAsService,
                GenericResolver gr, BackupRepository repository,
                Savepoint savepoint, AccountInfo accountInfo, RepositoryMigrationContext context) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.savepoint = savepoint;
        this.repository = repository;
        this.accountInfo = accountInfo;
        this.context = context;
    }

    @Override
    public boolean report(byte[] customState) {
        // A one-element array lets the lambda set a result that the enclosing method can read; it
        // stays null unless the lambda reaches its last statement.
        Boolean[] result = new Boolean[1];

        runAsService.runAsNoException(() -> {
            // The bytes are stored before logging, so the context holds the state even if building
            // the alert fails.
            context.setCustomState(customState);
            // A null report is logged as null instead of being hex-encoded.
            alerter.l7info("activity.backup.federated.repo.migration.savepoint.custom.state.received",
                savepoint.getUuid(),
                customState != null ? HEX_DUMP_ENCODER.encode(customState) : null);

            result[0] = true;
        }, accountInfo);

        // The null check turns a lambda that did not complete into false instead of failing while
        // unboxing a null Boolean.
        return result[0] != null && result[0];
    }

}
