/*
 * Describes one repository by its data storage type and three capability flags (generic, SaaS,
 * federated). It is filled through chained setters that each return this. ConfigurationInfoFacade
 * maps the flags into a map keyed by REPOSITORY_CAPABILITY_TYPE.
 */
package com.company.product.services.util.configuration.call;

import com.company.product.services.backup.repository.model.BackupRepository;

public class RepositoryInfoResponse {

    /**
     * Stays null until setDataStorageType is called, and boolean flags that are never set default
     * to false.
     */
    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
    private boolean generic;
    private boolean saas;
    private boolean isSupportFederatedRepo;

    public BackupRepository.DATA_STORAGE_TYPE getDataStorageType() {
        return dataStorageType;
    }

    public RepositoryInfoResponse setDataStorageType(BackupRepository.DATA_STORAGE_TYPE dataStorageType) {
        this.dataStorageType = dataStorageType;
        return this;
    }

    public boolean isGeneric() {
        return generic;
    }

    public RepositoryInfoResponse setGeneric(boolean generic) {
        this.generic = generic;
        return this;
    }

    public boolean isSaas() {
        return saas;
    }

    public RepositoryInfoResponse setSaas(boolean saas) {
        this.saas = saas;
        return this;
    }

    public boolean isSupportFederatedRepo() {
        return isSupportFederatedRepo;
    }

    public RepositoryInfoResponse setSupportFederatedRepo(boolean supportFederatedRepo) {
        isSupportFederatedRepo = supportFederatedRepo;
        return this;
    }
}
