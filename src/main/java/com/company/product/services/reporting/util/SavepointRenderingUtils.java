/*
 * Turns savepoint and job values into localized report text. Each method is a static, stateless
 * lookup that maps enum values, sizes and dates to message keys through Lang. Null inputs mostly
 * yield an empty, N/A or default text and not an error.
 */
package com.company.product.services.reporting.util;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.math.BigInteger;
import java.util.Map;

import org.joda.time.DateTime;

public class SavepointRenderingUtils {
    /**
     * Job types absent from this map get null from renderJobIconPos; BACKUP and FILE_LEVEL share
     * one value.
     */
    public static final Map<Job.TYPE, Integer> JOB_ICON_POS = CollectionUtils.map(
            Job.TYPE.BACKUP, 8,
            Job.TYPE.BACKUP_COPY, 16,
            Job.TYPE.FILE_LEVEL, 8);

    public static Integer renderJobIconPos(Job.TYPE jobType) {
        if (jobType == null) {
            return null;
        }

        return JOB_ICON_POS.get(jobType);
    }

    /**
     * For BACKUP and FILE_LEVEL the message key is prefixed with the lower-cased hvType, so an
     * hvType printing as ABC looks up "abc.service.reporting.type.backup"; BACKUP_COPY uses one
     * key for every hvType. Unlisted job types return an empty string, as does a null argument.
     */
    public static String renderJobTypeName(Job.TYPE jobType, CommonConstants.HvType hvType) {
        if (jobType == null || hvType == null) {
            return "";
        }

        String hvTypePrefix = hvType.toString().toLowerCase() + ".";
        String jobTypeName = "";
        switch (jobType) {
            case BACKUP:
                jobTypeName = Lang.get(hvTypePrefix + "service.reporting.type.backup");
                break;
            case FILE_LEVEL:
                jobTypeName = Lang.get(hvTypePrefix + "service.reporting.type.filelevel.backup");
                break;
            case BACKUP_COPY:
                jobTypeName = Lang.get("service.reporting.type.backup.copy");
                break;
        }
        return jobTypeName;
    }

    /**
     * Returns the localized N/A text when the storage type is forever-incremental or the value is
     * null; otherwise the value must be a decimal integer string, e.g. "1048576" is parsed and
     * passed to prettyBytes.
     */
    public static String prettyBytesReport(String value, @N Integer storageType) {
        String str = Lang.get("common.na");

        // storageType is compared with the enum constant's ordinal, so it matches only while the
        // constants keep their order.
        if (storageType != null && storageType == BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal()) {
            return str;
        }

        if (value != null) {
            // A non-numeric string throws NumberFormatException out of this method.
            Long val =  new BigInteger(value).longValue();
            str = RenderingUtils.prettyBytes(val);
        }

        return str;
    }

    /**
     * Checks run in order: a removed savepoint shows pending removal whatever its date; with no
     * date the policy picks keep-forever, job retention (also for a null policy) or N/A; with a
     * date, a past one shows expired and any other is formatted.
     */
    public static String renderProtectUntil(Savepoint.REMOVAL_STATE removalState, Savepoint.PROTECTED_POLICY protectedPolicy, DateTime expirationDate) {
        if (Savepoint.REMOVAL_STATE.REMOVED == removalState) {
            return Lang.get("service.reporting.recovery.point.protected.policy.pending.removal");
        }

        if (expirationDate == null) {
            if (Savepoint.PROTECTED_POLICY.KEEP_FOREVER == protectedPolicy) {
                return Lang.get("service.reporting.recovery.point.protected.policy.keep.forever");

            } else if (Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION == protectedPolicy || protectedPolicy == null) {
                return Lang.get("service.reporting.recovery.point.protected.policy.use.job.retention");

            } else {
                return Lang.get("service.reporting.recovery.point.protected.policy.na");
            }

        } else {
            // The comparison is strict, so a date equal to now in milliseconds is still shown as a
            // date.
            return expirationDate.getMillis() < DateTime.now().getMillis() ?
                    Lang.get("service.reporting.recovery.point.protected.policy.expired") :
                    RenderingUtils.prettyDate(expirationDate, LocaleUtils.getTimestampFormat9());
        }
    }

    public static String renderStatus(Savepoint.CHECK_STATE checkState, boolean isAccessible) {
        // Inaccessibility wins over any check state; when accessible, checkState must not be null,
        // since switching on a null enum throws NullPointerException.
        if (!isAccessible) {
            return Lang.get("service.reporting.recovery.point.status.inaccessible");
        }

        switch (checkState) {
            case VERIFIED:
                return Lang.get("service.reporting.recovery.point.status.full.verification");
            case CORRUPTED:
                return Lang.get("service.reporting.recovery.point.status.corrupted");
            // These states render as inaccessible even when the flag says accessible; any unlisted
            // state renders as unverified.
            case NOT_FOUND:
            case DUPLICATED:
            case ORPHANED:
            case MIGRATE_PENDING:
                return Lang.get("service.reporting.recovery.point.status.inaccessible");
            default:
                return Lang.get("service.reporting.recovery.point.status.unverified");
        }
    }

    public static String renderType(Savepoint.TYPE type) {
        // Any type other than FULL, null included, renders as incremental.
        return Savepoint.TYPE.FULL == type ?
                Lang.get("common.backup.type.full") :
                Lang.get("common.backup.type.incremental");
    }
}
