/*
 * Both methods take the current metadata as a string and return the rewritten metadata as bytes.
 */
package com.company.product.api.plugin.features.job.model.listeners;

import com.company.product.api.plugin.features.job.model.StatefulJob;

/**
 * Lets a plugin have savepoint metadata rewritten by the product while the job runs. Each method
 * returns the new metadata as UTF-8 JSON.
 */
public interface JobSavepointMetadataListener {

    /**
     * extendedExpiredDate is a boxed Long, so null can be passed.
     */
    byte[] updateExpiredDate(String metadata, Long extendedExpiredDate);

    byte[] updateBackupEncryptionInfo(StatefulJob job, String metadata);
}
