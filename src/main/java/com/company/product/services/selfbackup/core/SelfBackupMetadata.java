/*
 * Holds the header values of a self backup: format version, encrypted flag, salt, IV and backup
 * encryption info. Lombok generates a getter for each private field, and each setter returns the
 * same object so values can be chained.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class SelfBackupMetadata {

    int version = 1; //Should be changed when file format changes
    boolean encrypted;
    String salt;
    String iv;
    BackupEncryptionInfo backupEncryptionInfo;

    @Override
    public String toString() {
        // Prints version, encrypted flag, salt and IV on separate lines, leaving out the backup
        // encryption info.
        return "SelfBackupMetadata{" +
                "\nversion=" + version +
                ",\n encrypted='" + encrypted + '\'' +
                ",\n salt='" + salt + '\'' +
                ",\n iv='" + iv + '\'' +
                '}';
    }

    public SelfBackupMetadata setVersion(int version) {
        this.version = version;
        return this;
    }

    public SelfBackupMetadata setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public SelfBackupMetadata setSalt(String salt) {
        this.salt = salt;
        return this;
    }

    public SelfBackupMetadata setIv(String iv) {
        this.iv = iv;
        return this;
    }

    public SelfBackupMetadata  setBackupEncryptionInfo(BackupEncryptionInfo backupEncryptionInfo) {
        this.backupEncryptionInfo = backupEncryptionInfo;
        return this;
    }
}
