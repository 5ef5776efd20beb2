/*
 * Request data for an automatic resize: the repository and an optional progress listener. Unlike
 * the attach and account requests, it extends AbstractRequest rather than AsyncSupportedRequest.
 * Lombok's equals and hashCode leave out the inherited fields.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Grows the volumes of a repository whose size is managed by the product when they run low on
 * free space. The progress listener may be null.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class AutoResizeRepositoryRequest extends AbstractRequest {
    private BackupRepository backupRepository;
    private ProgressListener progressListener;
}
