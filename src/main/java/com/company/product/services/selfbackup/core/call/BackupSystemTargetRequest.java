/*
 * Describes one self-backup to a single repository: the repository, the export bundle file, a
 * progress listener and encryption details. The three constructor values have no setters, while
 * the encryption fields are filled in afterwards through setters that return the request for
 * chaining. It extends AsyncSupportedRequest, whose own toString is appended to this one.
 */
package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.i18n.RenderingUtils;

import java.io.File;

public class BackupSystemTargetRequest extends AsyncSupportedRequest {

    /**
     * Final, so the target repository cannot change after construction.
     */
    private final BackupRepository backupRepository;

    private File exportBundleFile;

    private ProgressListener progressListener;

    private boolean encrypted;

    private String salt;

    private String iv;

    private String hash;

    private Long protectionPasswordId;

    /**
     * Until the setters are called, encrypted is false and salt, iv, hash and protection password
     * id are null.
     */
    public BackupSystemTargetRequest(BackupRepository backupRepository, File exportBundleFile, ProgressListener progressListener) {
        this.backupRepository = backupRepository;
        this.exportBundleFile = exportBundleFile;
        this.progressListener = progressListener;
    }

    public BackupRepository getBackupRepository() {
        return backupRepository;
    }

    public File getExportBundleFile() {
        return this.exportBundleFile;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public BackupSystemTargetRequest setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public String getSalt() {
        return salt;
    }

    public BackupSystemTargetRequest setSalt(String salt) {
        this.salt = salt;
        return this;
    }

    public String getIv() {
        return iv;
    }

    public BackupSystemTargetRequest setIv(String iv) {
        this.iv = iv;
        return this;
    }

    public String getHash() {
        return hash;
    }

    public BackupSystemTargetRequest setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public Long getProtectionPasswordId() {
        return protectionPasswordId;
    }

    public BackupSystemTargetRequest setProtectionPasswordId(Long protectionPasswordId) {
        this.protectionPasswordId = protectionPasswordId;
        return this;
    }

    @Override
    public String toString() {
        return
                "BackupSystemTargetRequest{" + "\n" +
                        "backupRepository=" + backupRepository + ",\n " +
                        "exportBundleFile=" + exportBundleFile + ",\n " +
                        "progressListener=" + progressListener + ",\n " +
                        "encrypted=" + encrypted + ",\n " +
                        "salt=" + RenderingUtils.obfuscatePassword(salt) + ",\n " +
                        "iv=" + RenderingUtils.obfuscatePassword(iv) + "}"
                + " " + super.toString();
    }
}
