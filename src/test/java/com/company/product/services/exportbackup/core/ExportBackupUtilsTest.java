/*
 * Checks how ExportBackupUtils turns an export failure into user-facing text and decides whether
 * the failure counts as common. Every failure except the plain IllegalStateException is built by
 * wrapped, which hides an ExportBackupException with a given reason under a RuntimeException, so
 * the utility has to find the reason in the cause chain rather than on the outer throwable.
 * Expected strings are built from the same Lang keys and arguments, so the assertions hold
 * whatever the localized text reads.
 */
package com.company.product.services.exportbackup.core;

import com.company.product.api.plugin.features.exportbackup.ExportBackupException;
import com.company.product.api.plugin.features.exportbackup.ExportBackupException.ExportBackupFailureReason;
import com.company.product.services.exportbackup.ExportBackupConstants.LOCATION;
import com.company.product.services.i18n.Lang;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExportBackupUtilsTest {

    /**
     * The outer exception carries no reason of its own; only its cause does, which is what the
     * lookups must reach.
     */
    private static Throwable wrapped(ExportBackupFailureReason reason) {
        return new RuntimeException("export failed", new ExportBackupException("refused", reason));
    }

    @Test
    void aLinuxTransporterOnAShareReportsTheGenericErrorInsteadOfTheCredentialHint() {
        Throwable failure = wrapped(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS);
        String backup = Lang.get("exportbackup.type.backup");

        // With the last argument true, the credentials reason gives way to the Linux generic share
        // message, filled with the backup type, the share path and the generic reason text.
        assertEquals(Lang.get("exportbackup.operation.linux.generic.error.share", backup, "//nas/exports",
                        Lang.get("exportbackup.operation.linux.generic.error.reason")),
                ExportBackupUtils.getReasonTextByErrorCode(failure, "th-1", "//nas/exports", LOCATION.CIFS, true));
        // The same failure with false yields the incorrect-credentials hint instead, so the flag
        // alone decides between the two texts.
        assertEquals(Lang.get("exportbackup.execute.error.share", backup, "//nas/exports",
                        Lang.get("exportbackup.execute.reason.incorrect.credentials")),
                ExportBackupUtils.getReasonTextByErrorCode(failure, "th-1", "//nas/exports", LOCATION.CIFS, false));
    }

    @Test
    void aMissingPathIsReportedByLocationAndOtherFailuresKeepTheirMessage() {
        Throwable missing = wrapped(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING);

        // For a LOCAL location a missing path uses the folder template, which takes the path and
        // the reason but no backup type.
        assertEquals(Lang.get("exportbackup.execute.error.folder", "/data/export",
                        Lang.get("exportbackup.execute.reason.incorrect.path.to.the.local.folder")),
                ExportBackupUtils.getReasonTextByErrorCode(missing, "th-1", "/data/export", LOCATION.LOCAL, true));
        // A throwable without any export reason falls back to its simple class name, a colon and
        // its message.
        assertEquals("IllegalStateException: disk gone",
                ExportBackupUtils.getReasonTextByErrorCode(new IllegalStateException("disk gone"), "th-1", "/data/export", LOCATION.LOCAL, false));
    }

    @Test
    void onlyTargetProblemsTheUserCanFixAreCommonFailures() {
        // Lack of space in the repository counts as common, while a full disk target and a plain
        // exception without a reason do not.
        assertTrue(ExportBackupUtils.isCommonFailedError(wrapped(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE)));
        assertFalse(ExportBackupUtils.isCommonFailedError(wrapped(ExportBackupFailureReason.TRANSPORTER_DISK_TARGET_IS_FULL)));
        assertFalse(ExportBackupUtils.isCommonFailedError(new IllegalStateException("disk gone")));
    }
}
