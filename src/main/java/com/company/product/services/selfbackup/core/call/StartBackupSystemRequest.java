/*
 * Requests a self-backup to a list of repositories, optionally with an encryption password id. A
 * protection password can be added afterwards through its setter, while the targets and the id are
 * fixed at construction.
 */
package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

public class StartBackupSystemRequest extends AsyncSupportedRequest {

    private List<BackupRepository> targets;
    private Long passwordId;
    private String protectionPassword;

    public StartBackupSystemRequest(List<BackupRepository> targets, @N Long passwordId) {
        this.targets = targets;
        this.passwordId = passwordId;
    }

    public List<BackupRepository> getTargets() {
        return targets;
    }

    public Long getPasswordId() {
        return this.passwordId;
    }

    public String getProtectionPassword() {
        return protectionPassword;
    }

    public void setProtectionPassword(String protectionPassword) {
        this.protectionPassword = protectionPassword;
    }

    @Override
    public String toString() {
        // Prints only whether a password id was given, as encrypted true or false. Neither the id
        // nor the protection password appears in the output.
        return
                "StartBackupSystemRequest{" + "\n" +
                        "targets=" + targets + ", " +
                        "encrypted=" + (passwordId != null) + "}"
                + " " + super.toString();
    }
}
