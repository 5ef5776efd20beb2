/*
 * Holds one backup's encryption parameters as text and flags. isUseBackupEncryption decides from
 * salt and IV alone, so an info whose hash was removed still counts as encrypted. The copy
 * constructor copies field references, and every field is a string, boxed number, enum or boolean,
 * so the copy shares no mutable state with the original.
 */
package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.JobConstants;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Encryption parameters of a backup. The salt and IV are Base64 text; the hash is the encrypted
 * password, and the p-fields hold a second hash of the same password with its own salt and IV. The
 * k-hash and the three KMS identifiers hold the hash as wrapped by a KMS key. The info is kept in
 * the savepoint metadata with the hash removed, so such an info needs the password again.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class BackupEncryptionInfo {

    private String hash;
    private String salt;
    private String iv;
    /**
     * Lombok names the accessors of pHash, pSalt, pIv and kHash getPHash, setPHash and so on.
     */
    private String pHash;
    private String pSalt;
    private String pIv;
    private String kHash;
    private String kmsUuid;
    private String accountUuid;
    private String regionUuid;
    private Integer compressionFlag;
    private String backupId;
    private JobConstants.BACKUP_ENCRYPTION encryptionMode;
    private boolean needPassword;
    private boolean hasEncryptedSource;

    /**
     * Every field has to be listed here: a field added to the class but not to this constructor is
     * left at its default in copies.
     */
    public BackupEncryptionInfo(BackupEncryptionInfo other) {
        this.hash = other.hash;
        this.salt = other.salt;
        this.iv = other.iv;
        this.pHash = other.pHash;
        this.pSalt = other.pSalt;
        this.pIv = other.pIv;
        this.kHash = other.kHash;
        this.kmsUuid = other.kmsUuid;
        this.accountUuid = other.accountUuid;
        this.regionUuid = other.regionUuid;
        this.compressionFlag = other.compressionFlag;
        this.backupId = other.backupId;
        this.encryptionMode = other.encryptionMode;
        this.needPassword = other.needPassword;
        this.hasEncryptedSource = other.hasEncryptedSource;
    }

    /**
     * A backup is encrypted when its encryption salt or IV is known; the hash may be missing when
     * the password has to be supplied again.
     */
    public boolean isUseBackupEncryption() {
        // Example: salt set and iv and hash null gives true. Only when salt and iv are both null
        // is the result false, whatever hash or encryptionMode hold.
        return salt != null || iv != null;
    }
}
