/*
 * Keeps the password-derived check data that marks a savepoint as encrypted, and answers whether
 * savepoints are encrypted, readable, corrupted or matched by a given password. A savepoint's
 * encryption data comes from a stored SavepointEncryptionOptions row if one exists, and otherwise
 * from the savepoint's JSON metadata, which is parsed differently for self-backup savepoints. A
 * password is checked by encrypting it again with a stored salt and iv and comparing the Base64
 * result to a stored hash. When settings name a KMS key, the password hash is also wrapped by KMS,
 * so decryptHashByKms can later recover it without the password. Most public queries go through
 * getSavepointEncryptionInfo, and most caught errors are logged through the alerter before being
 * rethrown or replaced by a default result.
 */
package com.company.product.services.savepoint.core;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.BackupEncryptionMetadata;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.hypervisors.aws.encryption.core.services.KmsKeyService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.call.CheckNodeEncryptionStateResponse;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.summary.facade.util.EncryptionContext;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointEncryptionOptions;
import com.company.product.services.savepoint.util.EncryptionUtils;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton; it holds no per-call state, so every method works only on its arguments and on
 * what it loads through the injected services.
 */
@Service
public class SavepointEncryptionOptionsService {

    /**
     * Most catch blocks report here before they rethrow, return null or return a default response.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    /**
     * Persistence entry point used to read and write SavepointEncryptionOptions, reattach
     * savepoints and load backup objects.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private KmsKeyService kmsKeyService;
    @Autowired
    private RegionService regionService;
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Looks up the options row by savepointId; callers treat a null result as "no stored options"
     * and fall back to parsing the savepoint metadata.
     */
    public SavepointEncryptionOptions get(Savepoint savepoint) throws SavepointServiceException {
        try {
            return gr.getSingleByAttribute(SavepointEncryptionOptions.class, null, "savepointId", savepoint.getId());
        } catch (Throwable t) {
            alerter.error(t);
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Returns the saved entity, which callers keep and use in place of the instance they passed
     * in.
     */
    public SavepointEncryptionOptions save(SavepointEncryptionOptions savepointEncryptionOptions) throws SavepointServiceException {
        try {
            return gr.save(savepointEncryptionOptions);
        } catch (Throwable t) {
            alerter.error(t);
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Builds encryption info for a new backup from a stored credential: a main hash with its own
     * salt and iv, a second independent hash (the P fields) and, when KMS is enabled, a
     * KMS-wrapped copy of the main hash. Returns null on any failure, so callers must check for
     * null.
     */
    public BackupEncryptionInfo createSavepointEncryptionInfo(final Long passwordId) {
        try {
            BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
            // KMS wrapping only happens when this setting is true and the key id in
            // "user.manage.kms.key" resolves to a key; otherwise kmsKey stays null.
            boolean isUsedEncryptionService = settingsService.getBooleanValue("user.manage.using.backup.encryption", false);
            KmsKey kmsKey = isUsedEncryptionService ? kmsKeyService.get(settingsService.getLongValue("user.manage.kms.key", null)) : null;
            Credential cre = credentialService.get(passwordId);
            String password = cre.getPassword();
            // Null salt and iv ask createEncryption for new ones; the salt and iv it reports are
            // stored next to the hash so a later check can rebuild the same hash.
            Pair<AesUtils.EncryptionParameters, String> encryptionPair = createEncryption(password, null, null);
            AesUtils.EncryptionParameters aesData = encryptionPair.getOne();
            String hashWithPassword = encryptionPair.getTwo();
            String salt = Base64.getEncoder().encodeToString(aesData.getSalt());
            String iv = Base64.getEncoder().encodeToString(aesData.getIv());
            backupEncryptionInfo.setHash(hashWithPassword).setSalt(salt).setIv(iv);
            // Called with the same password but a new salt and iv, so the P hash differs from the
            // main hash even though both come from one password.
            createOtherHashWithPassword(password, backupEncryptionInfo);
            if (kmsKey != null) {
                // Only the main hash is wrapped; the P fields are not.
                updateKmsInfoBackupEncryption(kmsKey, hashWithPassword, backupEncryptionInfo);
            }
            return backupEncryptionInfo;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Resolves encryption info in a fixed order: a stored options row wins outright; otherwise, if
     * a password id is given, the hash is rebuilt from that password and the metadata salt and iv;
     * otherwise the info is marked as needing a password when EncryptionUtils finds existing
     * encryption data in it.
     */
    public BackupEncryptionInfo getSavepointEncryptionInfo(final Savepoint sp, @N final Long encryptionPasswordId) throws SavepointServiceException {
        try {
            boolean isSelfBackup = isSelfBackup(sp);
            SavepointEncryptionOptions spOptions = get(sp);
            // Metadata is parsed even when options exist, because fields other than hash, salt,
            // iv, compression flag and backup id still come from the metadata.
            BackupEncryptionInfo backupEncryptionInfo = convertSavepointMetadata(sp, isSelfBackup);
            if (spOptions != null) {
                backupEncryptionInfo.setHash(spOptions.getHash()).setSalt(spOptions.getSalt()).setIv(spOptions.getIv())
                        .setCompressionFlag(spOptions.getCompressionFlag()).setBackupId(spOptions.getBackupId());
                return backupEncryptionInfo;
            }
            if (encryptionPasswordId != null) {
                try {
                    Credential credential = credentialService.get(encryptionPasswordId);
                    String password = credential.getPassword();
                    String salt = backupEncryptionInfo.getSalt();
                    String iv = backupEncryptionInfo.getIv();
                    // Rebuilds the hash with the salt and iv from the metadata, so the result
                    // matches the stored hash only if this is the password the backup was made
                    // with; nothing here compares them.
                    String hash = createEncryption(password, org.apache.commons.codec.binary.Base64.decodeBase64(salt),
                            org.apache.commons.codec.binary.Base64.decodeBase64(iv)).getTwo();
                    backupEncryptionInfo.setHash(hash);
                    return backupEncryptionInfo;
                } catch (Throwable t) {
                    alerter.error(t);
                    // Any credential or encryption failure becomes a localized "no selected
                    // password" error, which the outer catch wraps again in a
                    // SavepointServiceException.
                    throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.encryption.no.selected.password", sp.getDescription()));
                }
            }
            // Without existing encryption data the info goes back unchanged and needPassword keeps
            // whatever value the metadata gave it.
            if (!EncryptionUtils.isExistingEncryptionCondition(backupEncryptionInfo)) {
                return backupEncryptionInfo;
            }
            backupEncryptionInfo.setNeedPassword(true);
            return backupEncryptionInfo;
        } catch (Throwable t) {
            alerter.error(t);
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Brings the KMS fields of an info object up to date with the current settings; the object is
     * changed in place and nothing is persisted here.
     */
    public void updateSavepointEncryptedKmsInfo(BackupEncryptionInfo backupEncryptionInfo) throws SavepointServiceException {
        try {
            alerter.l7info("aws.kms.event.update.backup.encryption.kms.info.checking");
            boolean isUsedEncryptionService = settingsService.getBooleanValue("user.manage.using.backup.encryption", false);
            KmsKey kmsKey = isUsedEncryptionService ? kmsKeyService.get(settingsService.getLongValue("user.manage.kms.key", null)) : null;
            if (kmsKey != null) {
                // The stored hash is wrapped again only when the stored kmsUuid differs from the
                // configured key value; when they are equal, the info is left as is.
                if (!Objects.equals(backupEncryptionInfo.getKmsUuid(), kmsKey.getKmsKey())) {
                    alerter.l7info("aws.kms.event.update.backup.encryption.kms.info.updating");
                    updateKmsInfoBackupEncryption(kmsKey, backupEncryptionInfo.getHash(), backupEncryptionInfo);
                }
            } else {
                alerter.l7info("aws.kms.event.update.backup.encryption.kms.info.null");
                // With KMS disabled or no key found, all four KMS fields are cleared, so the info
                // no longer points at any key.
                backupEncryptionInfo.setKHash(null).setKmsUuid(null).setAccountUuid(null).setRegionUuid(null);
            }
            return;
        } catch (Throwable t) {
            alerter.error(t);
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Recovers the hash of a savepoint that has no options row by having KMS unwrap the stored
     * kHash, and then persists the result as a new options row with no password id.
     */
    public void decryptHashByKms(final Savepoint sp) throws SavepointServiceException {
        boolean isSelfBackup = isSelfBackup(sp);
        // Errors from get are not caught here and reach the caller; only the KMS decryption and
        // save steps below are caught and logged.
        SavepointEncryptionOptions spOptions = get(sp);
        if (spOptions == null) {
            BackupEncryptionInfo backupEncryptionInfo = convertSavepointMetadata(sp, isSelfBackup);
            // Runs only when the metadata carries KMS key information; a savepoint with a stored
            // options row or no KMS data is left untouched.
            if (!EncryptionUtils.isEmptyKmsKeyInfo(backupEncryptionInfo)) {
                alerter.l7info("aws.kms.savepoint.decrypt.hash.start", sp.getUuid(), sp.getId());
                try {
                    generateNewHashByKmsInfo(backupEncryptionInfo);
                    spOptions = createSavepointEncryptionOptions(backupEncryptionInfo, sp, null);
                    save(spOptions);
                    alerter.l7info("aws.kms.savepoint.decrypt.hash.done", sp.getUuid(), sp.getId());
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Tells whether a stored credential's password is the one the savepoint was encrypted with, by
     * rebuilding a hash from the stored salt and iv and comparing it to the stored hash.
     */
    public boolean isMatchedPasswordSavepoint(final Savepoint sp, final Long passwordId) throws SavepointServiceException {
        try {
            String password;

            BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(sp, null);
            if (backupEncryptionInfo == null) {
                return false;
            }
            Credential credential = credentialService.get(passwordId);
            password = credential.getPassword();
            String pSalt, pIv, pHash;
            // Self-backup savepoints are checked against the main salt, iv and hash; other
            // savepoints are checked against the P fields written by createOtherHashWithPassword.
            if (isSelfBackup(sp)) {
                pSalt = backupEncryptionInfo.getSalt();
                pIv = backupEncryptionInfo.getIv();
                pHash = backupEncryptionInfo.getHash();
            } else {
                pSalt = backupEncryptionInfo.getPSalt();
                pIv = backupEncryptionInfo.getPIv();
                pHash = backupEncryptionInfo.getPHash();
            }
            // A missing part means no comparison is possible, so a localized error is raised
            // instead of returning false.
            if (pSalt == null || pIv == null || pHash == null) {
                throw new SavepointServiceException(Lang.get("services.jobrunner.jo.action.backup.encryption.miss.attribute"));
            }
            // Example: stored pSalt and pIv decode back to the original bytes, the password is
            // encrypted under them, and the Base64 of salt plus ciphertext must equal pHash
            // character for character.
            String hashWithPassword = createEncryption(password, org.apache.commons.codec.binary.Base64.decodeBase64(pSalt),
                    org.apache.commons.codec.binary.Base64.decodeBase64(pIv)).getTwo();
            return pHash.equals(hashWithPassword);

        } catch (Exception e) {
            throw new SavepointServiceException(e);
        }
    }

    /**
     * Runs in its own new transaction, so marking a savepoint corrupted is committed or rolled
     * back apart from any transaction of the caller. Returns (isCorrupted, needsPassword); the two
     * are never true together, because the corruption check only runs when no password is needed.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Pair<Boolean, Boolean> verifySavepointEncryptionMetadata(Savepoint sp) throws SavepointServiceException {
        try {
            boolean isCorrupted = false;
            boolean isNecessaryEncryptionPassword = false;
            BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(sp, null);
            if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
                isNecessaryEncryptionPassword = true;
            } else {
                if (EncryptionUtils.isCorruptedSavepoint(backupEncryptionInfo)) {
                    // The savepoint is reattached to the current persistence context before it is
                    // changed, because the instance passed in may belong to another session.
                    sp = gr.reattach(sp);
                    sp.setCheckState(Savepoint.CHECK_STATE.CORRUPTED).setChecked(DatetimeUtils.getCurrentDatetime());
                    gr.saveAndFlush(sp);
                    isCorrupted = true;
                }
            }
            return new ImmutablePair<>(isCorrupted, isNecessaryEncryptionPassword);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Sums up encryption over all savepoints of one backup object. Any failure, including a
     * missing object or a metadata error, returns the all-false, zero-count response instead of
     * throwing.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public CheckNodeEncryptionStateResponse checkEncryptedSavepointsState(Long boId) {
        try {
            List<Savepoint> savepoints = new ArrayList<>();
            BackupObject bo = gr.get(BackupObject.class, boId);
            if (bo != null) {
                savepoints.addAll(bo.getSavepoints());
            }
            if (savepoints.isEmpty()) {
                new CheckNodeEncryptionStateResponse(false, false, false, false, 0);
            }

            // true if have at least 1 encrypted savepoint
            boolean isEncrypted;
            // true if all savepoint is encrypted
            boolean isAllEncrypted;
            // true if have at least 1 encrypted savepoint is not available
            boolean requiredEncryptionPassword = false;
            // true if latest savepoint is encrypted
            boolean isEncryptedLatestSavepoint = false;

            boolean isEncryptedSavepoint;
            int countEncryptedSavepoint = 0;
            // The last element of the list serves as the latest savepoint, so the result depends
            // on the order in which the backup object returns its savepoints.
            Savepoint latestSavepoint = savepoints.get(savepoints.size() - 1);
            for (Savepoint sp : savepoints) {
                isEncryptedSavepoint = false;
                BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(sp, null);
                if (backupEncryptionInfo.isUseBackupEncryption()) {
                    isEncryptedSavepoint = true;
                    countEncryptedSavepoint++;
                    // Set once and never cleared, so a single savepoint that needs a password
                    // marks the whole node as needing one.
                    if (backupEncryptionInfo.isNeedPassword() && !requiredEncryptionPassword) {
                        requiredEncryptionPassword = true;
                    }
                }
                if (isEncryptedSavepoint) {
                    // Overwritten for each encrypted savepoint, so the final value is true only
                    // when the last element of the list is itself encrypted.
                    isEncryptedLatestSavepoint = latestSavepoint.getId().equals(sp.getId());
                }
            }
            isEncrypted = countEncryptedSavepoint > 0;
            // Example: 3 savepoints with 2 encrypted give isEncrypted true, isAllEncrypted false
            // and a count of 2.
            isAllEncrypted = countEncryptedSavepoint == savepoints.size();
            return new CheckNodeEncryptionStateResponse(
                    isEncrypted,
                    isAllEncrypted,
                    requiredEncryptionPassword,
                    isEncryptedLatestSavepoint,
                    countEncryptedSavepoint);
        } catch (Throwable ignore) {
            return new CheckNodeEncryptionStateResponse(false, false, false, false, 0);
        }
    }

    /**
     * Fills the P hash, salt and iv with a second encryption of the password under a new salt and
     * iv. A failure is logged and leaves the P fields unset, without failing the caller.
     */
    private void createOtherHashWithPassword(String password, BackupEncryptionInfo backupEncryptionInfo) {
        try {
            Pair<AesUtils.EncryptionParameters, String> encryptionPair = createEncryption(password, null, null);
            AesUtils.EncryptionParameters aesData = encryptionPair.getOne();
            String otherHashWithPassword = encryptionPair.getTwo();
            String salt = Base64.getEncoder().encodeToString(aesData.getSalt());
            String iv = Base64.getEncoder().encodeToString(aesData.getIv());
            backupEncryptionInfo.setPHash(otherHashWithPassword);
            backupEncryptionInfo.setPSalt(salt);
            backupEncryptionInfo.setPIv(iv);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Reports whether a savepoint is encrypted, whether its password is available, and whether a
     * user may supply one. A plain default response is returned when it is not encrypted or when
     * any step fails.
     */
    public CheckEncryptionStateResponse getSavepointEncryptionState(Savepoint savepoint) {
        try {
            BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(savepoint, null);
            if (!backupEncryptionInfo.isUseBackupEncryption())
                return new CheckEncryptionStateResponse();
            var encryptionState = getEncryptionStateEncryptionPasswordStatePair(backupEncryptionInfo);

            boolean canProvidePassword = true;
            if (isSelfBackup(savepoint)) {
                // For self-backups, convertSavepointMetadata copies the legacy metadata salt into
                // both salt and pSalt; equal salts mark that case and stop a password from being
                // offered. A null salt throws and ends in the default response.
                canProvidePassword = !backupEncryptionInfo.getSalt().equals(backupEncryptionInfo.getPSalt());
            }
            return new CheckEncryptionStateResponse(
                    backupEncryptionInfo.isUseBackupEncryption(),
                    encryptionState,
                    canProvidePassword
            );
        } catch (Throwable t) {
            alerter.error(t);
            return new CheckEncryptionStateResponse();
        }
    }

    /**
     * The encryption state is always ENCRYPTED here; only the password state changes, and it is
     * NOT_AVAILABLE exactly when needPassword is set.
     */
    private static Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> getEncryptionStateEncryptionPasswordStatePair(BackupEncryptionInfo backupEncryptionInfo) {
        Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState;
        if (!backupEncryptionInfo.isNeedPassword()) {  // encrypt but can be read
            encryptionState =
                    new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.AVAILABLE);
        } else { // Encrypt and could not decode
            encryptionState =
                    new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE);
        }
        return encryptionState;
    }

    /**
     * Any failure in resolving the info counts as not encrypted.
     */
    public boolean isEncrypted(Savepoint savepoint) {
        try {
            BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(savepoint, null);
            return backupEncryptionInfo.isUseBackupEncryption();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Encrypts the password under a cipher keyed from that same password with the given or new
     * salt and iv, then returns the parameters together with Base64(salt bytes followed by
     * ciphertext). The iv is not part of the buffer and must be kept apart. Returns null on
     * failure, which makes callers' getOne or getTwo throw inside their own catch blocks.
     */
    private Pair<AesUtils.EncryptionParameters, String> createEncryption(String password, @N byte[] salt, @N byte[] iv) {
        try {
            AesUtils.EncryptionParameters aesData = AesUtils.encryptPassword(password, salt, iv);
            byte[] hash = aesData.getCipher().doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Example: a 16-byte salt and 16 bytes of ciphertext give a 32-byte buffer, which
            // Base64 turns into 44 characters.
            byte[] cipherTextWithIvSalt = ByteBuffer.allocate(aesData.getSalt().length + hash.length)
                    .put(aesData.getSalt())
                    .put(hash)
                    .array();
            String hashWithPassword = Base64.getEncoder().encodeToString(cipherTextWithIvSalt);
            return new ImmutablePair<>(aesData, hashWithPassword);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Builds a new options row from the info; added and updated both get the current time, and the
     * savepoint's uuid is copied only here.
     */
    public SavepointEncryptionOptions createSavepointEncryptionOptions(BackupEncryptionInfo backupEncryptionInfo, Savepoint sp,
            @N Long passwordId) {
        return new SavepointEncryptionOptions().setSavepointId(sp.getId()).setUuid(sp.getUuid()).setPasswordId(passwordId)
                .setHash(backupEncryptionInfo.getHash()).setSalt(backupEncryptionInfo.getSalt()).setIv(backupEncryptionInfo.getIv())
                .setCompressionFlag(backupEncryptionInfo.getCompressionFlag()).setBackupId(backupEncryptionInfo.getBackupId())
                .setAdded(DatetimeUtils.getCurrentDatetime()).setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Overwrites an existing row in place and refreshes only the updated time; added and uuid keep
     * their old values, and passwordId is replaced even when null.
     */
    public SavepointEncryptionOptions updateSavepointEncryptionOptions(SavepointEncryptionOptions spOptions, BackupEncryptionInfo backupEncryptionInfo,
            Savepoint sp, @N Long passwordId) {
        return spOptions.setSavepointId(sp.getId()).setPasswordId(passwordId).setHash(backupEncryptionInfo.getHash()).setSalt(backupEncryptionInfo.getSalt())
                .setIv(backupEncryptionInfo.getIv()).setCompressionFlag(backupEncryptionInfo.getCompressionFlag())
                .setBackupId(backupEncryptionInfo.getBackupId())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Parses the savepoint's JSON metadata into encryption info and never returns null: parse
     * errors are logged and an empty info is returned.
     */
    public BackupEncryptionInfo convertSavepointMetadata(Savepoint sp, boolean isSelfBackup) {
        BackupEncryptionInfo backupEncryptionInfo = null;
        try {
            if (isSelfBackup) {
                final SelfBackupMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), SelfBackupMetadata.class);
                backupEncryptionInfo = metadata != null && metadata.getBackupEncryptionInfo() != null ? metadata.getBackupEncryptionInfo() : new BackupEncryptionInfo();
                // Older self-backup metadata keeps salt and iv at its top level with no hash; they
                // are copied into both the main and the P fields, which
                // getSavepointEncryptionState later detects as equal salts.
                if (backupEncryptionInfo.getHash() == null) {
                    if (metadata != null && metadata.getSalt() != null && metadata.getIv() != null) {
                        backupEncryptionInfo.setSalt(metadata.getSalt());
                        backupEncryptionInfo.setIv(metadata.getIv());

                        backupEncryptionInfo.setPSalt(metadata.getSalt());
                        backupEncryptionInfo.setPIv(metadata.getIv());
                    }
                }
            } else {
                final BackupEncryptionMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(),
                        BackupEncryptionMetadata.class);
                // If the metadata parses but has no encryption info, the null is replaced by an
                // empty info at the return below.
                backupEncryptionInfo = metadata != null ? metadata.getBackupEncryptionInfo() : new BackupEncryptionInfo();
            }
        } catch (Exception t) {
            alerter.error(t);
        }
        return backupEncryptionInfo != null ? backupEncryptionInfo : new BackupEncryptionInfo();
    }

    /**
     * The savepoint's backup object decides; if the lookup fails or the object is missing, the
     * savepoint is treated as not a self-backup.
     */
    private boolean isSelfBackup(final Savepoint sp) {
        try {
            final BackupObject bo = backupObjectService.getBoById(sp.getBackupObjectSavepointId());
            return BackupObject.SOURCE_TYPE.SELF_BACKUP == bo.getSourceType();
        } catch (Exception t) {
            alerter.error(t);
            return false;
        }
    }


    /**
     * Stores self-backup encryption data with a compression flag of 0 and links the new options
     * row to the savepoint. Exceptions are only logged at debug level and are not rethrown, so
     * callers get no sign of failure.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void saveEncryptionInfoSelfBackup(Savepoint savepoint, String salt, String iv, String hash, Long passwordId) {
        try {
            BackupEncryptionInfo info = new BackupEncryptionInfo().setSalt(salt).setIv(iv).setHash(hash)
                    .setCompressionFlag(0);
            SavepointEncryptionOptions spEncryptOption = createSavepointEncryptionOptions(info, savepoint, passwordId);
            // The saved instance is the one linked to the savepoint, so the savepoint refers to
            // the persisted row.
            spEncryptOption = save(spEncryptOption);
            savepoint.setSavepointEncryptionOptions(spEncryptOption);
            gr.save(savepoint);
        } catch (Exception ex) {
            alerter.debug(ex.getMessage());
        }
    }

    /**
     * Reverses the encoding done in updateKmsInfoBackupEncryption: key value, account id and
     * region id are Base64-decoded and passed to KMS to unwrap kHash into the password hash.
     */
    private void generateNewHashByKmsInfo(BackupEncryptionInfo backupEncryptionInfo) throws SavepointServiceException {
        try {
            String hashByKms, kmsKeyValue, accountId, regionId;
            int compressionFlag;
            String kHash = backupEncryptionInfo.getKHash();
            kmsKeyValue = new String(org.apache.commons.codec.binary.Base64.decodeBase64(backupEncryptionInfo.getKmsUuid()));
            accountId = new String(org.apache.commons.codec.binary.Base64.decodeBase64(backupEncryptionInfo.getAccountUuid()));
            regionId = new String(org.apache.commons.codec.binary.Base64.decodeBase64(backupEncryptionInfo.getRegionUuid()));
            // The compression flag is read before the hash is set and then written back unchanged.
            compressionFlag = backupEncryptionInfo.getCompressionFlag();
            hashByKms = kmsKeyService.decryptByKms(kHash, accountId, regionId, kmsKeyValue);
            backupEncryptionInfo.setHash(hashByKms).setCompressionFlag(compressionFlag);

        } catch (Throwable t) {
            alerter.error(t);
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Wraps the given hash with the configured KMS key in the region named by
     * "user.manage.region.id". The result stores kHash and Base64 forms of the key value, the
     * account id returned by KMS and the region uuid. Failures are logged and not thrown.
     */
    private void updateKmsInfoBackupEncryption(KmsKey kmsKey, String hashWithPassword, BackupEncryptionInfo backupEncryptionInfo) {
        try {
            String hashByKms, kmsKeyValue, accountId;
            kmsKeyValue = kmsKey.getKmsKey();
            Region region = regionService.get(settingsService.getLongValue("user.manage.region.id", null));
            Pair<String, String> encryptionResult = kmsKeyService.encryptedByKms(region, hashWithPassword, kmsKeyValue);
            hashByKms = encryptionResult.getOne();
            accountId = encryptionResult.getTwo();
            backupEncryptionInfo.setKHash(hashByKms)
                    .setKmsUuid(new String(org.apache.commons.codec.binary.Base64.encodeBase64(kmsKeyValue.getBytes(StandardCharsets.UTF_8))))
                    .setAccountUuid(new String(org.apache.commons.codec.binary.Base64.encodeBase64(accountId.getBytes(StandardCharsets.UTF_8))))
                    .setRegionUuid(new String(org.apache.commons.codec.binary.Base64.encodeBase64(region.getUuid().getBytes(StandardCharsets.UTF_8))));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Encryption info counts as changed when either the encryption mode or the password differs
     * between the earlier and the current state; any exception counts as unchanged.
     */
    public boolean isChangedEncryptionInfo(EncryptionContext context) {
        try {
            if ((!context.isSameEncryptionModeBeforeAndCurrent() || !context.isSamePasswordBeforeAndCurrent())) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns the transporters whose versions are too old for backup encryption, with null for
     * each one that is fine.
     */
    public Pair<TransporterHost, TransporterHost> collectIncompatibleTransporter(TransporterHost sourceTransporter, TransporterHost targetTransporter) {
        if (Objects.nonNull(sourceTransporter) && Objects.nonNull(targetTransporter)) {
            boolean sourceIsNotCompatible = TransporterVersionService.isOutdatedBackupEncryptionFeature(sourceTransporter);
            // Same host and port means one transporter, so it is checked once and the second slot
            // stays null.
            if (sourceTransporter.getHost().equals(targetTransporter.getHost()) && sourceTransporter.getPort().equals(targetTransporter.getPort())) {
                return new ImmutablePair<>(sourceIsNotCompatible ? sourceTransporter : null, null);
            } else {
                boolean targetIsNotCompatible = TransporterVersionService.isOutdatedBackupEncryptionFeature(targetTransporter);
                return new ImmutablePair<>(sourceIsNotCompatible ? sourceTransporter : null, targetIsNotCompatible ? targetTransporter : null);
            }
        } else if (Objects.nonNull(sourceTransporter)) {
            return new ImmutablePair<>(TransporterVersionService.isOutdatedBackupEncryptionFeature(sourceTransporter) ? sourceTransporter : null, null);
        } else {
            // With only a target transporter, an outdated target is returned in the first slot,
            // not the second.
            return new ImmutablePair<>(TransporterVersionService.isOutdatedBackupEncryptionFeature(targetTransporter) ? targetTransporter : null, null);
        }
    }
}
