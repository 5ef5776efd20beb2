/*
 * Carries the repository that already occupies the location, so the caller can report or reuse it;
 * that repository's name becomes the exception message.
 */
package com.company.product.services.backup.core.exception;

import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;

/**
 * Thrown when another repository already uses the location of the one being created or attached.
 */
public class DuplicateRepositoryException extends RepositoryServiceException {

    private final BackupRepository existingRepository;

    public DuplicateRepositoryException(BackupRepository existingRepository) {
        // A null repository is accepted: the message is then null and getExistingRepository
        // returns null.
        super(existingRepository == null ? null : existingRepository.getName());
        this.existingRepository = existingRepository;
    }

    public BackupRepository getExistingRepository() {
        return existingRepository;
    }
}
