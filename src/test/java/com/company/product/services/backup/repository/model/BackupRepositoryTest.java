/*
 * Checks BackupRepository rules on objects built by the repository helper. It covers how desired
 * edit fields wait until applied or rolled back, when a repository is accessible, which
 * repositories may join a federation, when immutable backups are possible and how an appliance is
 * recognised. The helper sets equal actual and desired types, empty maintenance info and an OK
 * state with no pending change, so each test changes only what it examines.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.services.backup.repository.model.BackupRepository.DATA_STORAGE_TYPE;
import com.company.product.services.backup.repository.model.BackupRepository.DEVICE_TYPE;
import com.company.product.services.backup.repository.model.BackupRepository.TYPE;
import com.company.product.services.core.state.Stateful;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackupRepositoryTest {

    private static BackupRepository repository(TYPE type, DATA_STORAGE_TYPE storage) {
        return new BackupRepository().setType(type).setTypeDesired(type).setDataStorageType(storage)
                .setMaintenanceInfo(new BackupRepositoryMaintenanceInfo())
                .setStateInfo(new StateInfo().setState(Stateful.STATE.OK).setChangeStatus(StateInfo.CHANGE_STATUS.NONE));
    }

    @Test
    void anEditWaitsInTheDesiredFieldsAndOnlyLocationOrAccessChangesAreCritical() {
        // Name and description differ from their actual values while the desired path equals the
        // path, so only non-critical edits are pending.
        BackupRepository repo = repository(TYPE.SHARE, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS)
                .setName("Repo").setNameDesired("Repo renamed").setPath("//nas/a").setPathDesired("//nas/a")
                .setDescriptionDesired("moved later");
        assertFalse(repo.areCriticalChanges());

        // A different desired path is a critical change, yet the actual path stays at //nas/a
        // until the edit is applied.
        repo.setPathDesired("//nas/b");
        assertTrue(repo.areCriticalChanges());
        assertEquals("//nas/a", repo.getPath());

        // applyEditChanges copies the desired values over the actual ones, here path and name,
        // after which nothing critical is pending.
        repo.applyEditChanges();
        assertEquals("//nas/b", repo.getPath());
        assertEquals("Repo renamed", repo.getName());
        assertFalse(repo.areCriticalChanges());

        repo.setPathDesired("//nas/c").setUsernameDesired("admin");
        assertTrue(repo.areCriticalChanges());
        // rollbackEditChanges sets the desired values back to the actual ones: the desired path
        // returns to //nas/b and the desired username to null. A username change alone is already
        // critical.
        repo.rollbackEditChanges();
        assertEquals("//nas/b", repo.getPathDesired());
        assertEquals(null, repo.getUsernameDesired());
        assertFalse(repo.areCriticalChanges());
    }

    @Test
    void aRepositoryIsAccessibleOnlyWhenItsStateIsOkAndNoChangeIsPending() {
        BackupRepository repo = repository(TYPE.LOCAL, DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        // Both conditions are needed: a pending change alone, or a WARNING state alone, makes the
        // repository inaccessible.
        assertTrue(repo.isAccessible());

        repo.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
        assertFalse(repo.isAccessible());

        repo.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setState(Stateful.STATE.WARNING);
        assertFalse(repo.isAccessible());
    }

    @Test
    void onlyReadyFileRepositoriesWithFullBackupsCanJoinAFederation() {
        // LOCAL and NFS_SHARE with incremental-with-full-backups storage qualify, while forever
        // incremental storage and the S3 type are refused.
        assertTrue(repository(TYPE.LOCAL, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS).isSupportFederatedRepository());
        assertTrue(repository(TYPE.NFS_SHARE, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS).isSupportFederatedRepository());
        assertFalse(repository(TYPE.LOCAL, DATA_STORAGE_TYPE.FOREVER_INCREMENTAL).isSupportFederatedRepository());
        assertFalse(repository(TYPE.AMAZON_S3, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS).isSupportFederatedRepository());

        BackupRepository importing = repository(TYPE.SHARE, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
        // A SHARE repository still waiting for import or recreation is refused, even though its
        // type and storage qualify.
        importing.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.IMPORT_PENDING);
        assertFalse(importing.isSupportFederatedRepository());

        BackupRepository recreating = repository(TYPE.SHARE, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
        recreating.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.RECREATE_PENDING);
        assertFalse(recreating.isSupportFederatedRepository());

        // A federated repository id of 0 counts as no membership, while 7 makes the repository a
        // member.
        assertFalse(repository(TYPE.LOCAL, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS).setFederatedRepositoryId(0L).isFederatedRepositoryMember());
        assertTrue(repository(TYPE.LOCAL, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS).setFederatedRepositoryId(7L).isFederatedRepositoryMember());
    }

    @Test
    void immutableBackupsNeedATargetThatReportsObjectLock() {
        BackupRepository local = repository(TYPE.LOCAL, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
        // A local repository with full backups supports object lock only once its stats report it.
        // Forever incremental storage is refused even when the stats report support.
        assertFalse(local.isImmutableObjectLockSupported());
        local.setStats(new BackupRepositoryStats().setObjectLockSupported(true));
        assertTrue(local.isImmutableObjectLockSupported());
        assertFalse(repository(TYPE.LOCAL, DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                .setStats(new BackupRepositoryStats().setObjectLockSupported(true)).isImmutableObjectLockSupported());

        // For the S3 type the answer follows the bucket's object-lock flag.
        BackupRepository s3 = repository(TYPE.AMAZON_S3, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS)
                .setBucket(new Bucket().setSupportObjectLock(false));
        assertFalse(s3.isImmutableObjectLockSupported());
        s3.setBucket(new Bucket().setSupportObjectLock(true));
        assertTrue(s3.isImmutableObjectLockSupported());

        BackupRepository dellEmc = repository(TYPE.DEDUPLICATION_APPLIANCE, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS)
                .setDeviceType(DEVICE_TYPE.DELL_EMC).setBackupImmutabilitySupport(false);
        // An appliance of this device type supports object lock whatever its immutability flag,
        // while canSupportLocalImmutableObjectLock follows that flag. An appliance of another
        // device type is refused even with the flag on.
        assertTrue(dellEmc.isImmutableObjectLockSupported());
        assertFalse(dellEmc.canSupportLocalImmutableObjectLock());
        dellEmc.setBackupImmutabilitySupport(true);
        assertTrue(dellEmc.canSupportLocalImmutableObjectLock());
        assertFalse(repository(TYPE.DEDUPLICATION_APPLIANCE, DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS)
                .setDeviceType(DEVICE_TYPE.HPE).setBackupImmutabilitySupport(true).isImmutableObjectLockSupported());
    }

    @Test
    void aDellEmcTargetIsRecognisedByItsDeviceTypeOrItsMountOptions() {
        assertTrue(repository(TYPE.DEDUPLICATION_APPLIANCE, DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                .setDeviceType(DEVICE_TYPE.DELL_EMC).isDellEmcDevice());
        // An NFS share is also recognised from its mount options alone: the options with the extra
        // token match, and plain vers=3 does not.
        assertTrue(repository(TYPE.NFS_SHARE, DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                .setAdvancedMountOptions("vers=3,DDBoost=yes").isDellEmcDevice());
        assertFalse(repository(TYPE.NFS_SHARE, DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                .setAdvancedMountOptions("vers=3").isDellEmcDevice());
    }
}
