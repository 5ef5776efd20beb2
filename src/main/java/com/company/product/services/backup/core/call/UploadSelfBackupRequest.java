/*
 * Gathers what an upload of a self-backup file needs: the target repository and backup object, the
 * local file, metadata about it, a listener for progress and a protection password id. Every field
 * starts null and is filled through chained setters.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UploadSelfBackupRequest {
	
	private BackupRepository backupRepository;
	private BackupObject backupObject;
	private File file;
	/**
	 * Listener that receives progress reports during the upload.
	 */
	private ProgressListener progressListener;
	private SelfBackupMetadata metadata;
	/**
	 * Refers to a stored password by id rather than holding the password itself; boxed, so it may
	 * be null.
	 */
	private Long protectionPasswordId;
	
}
