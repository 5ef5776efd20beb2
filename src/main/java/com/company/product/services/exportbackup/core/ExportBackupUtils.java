/*
 * Turns an export failure into user-facing text and classifies it, by searching the throwable's
 * cause chain for an ExportBackupException and reading its failure reason. The text is chosen by
 * that reason, the export location (LOCAL, CIFS or NFS) and the export type, and is filled with
 * the transporter name and path through Lang.get. For a Linux transporter exporting to a non-local
 * location, several repository reasons are first collapsed into one generic Linux reason.
 * Throwables with no ExportBackupException in the chain fall back to the exception message.
 */
package com.company.product.services.exportbackup.core;

import com.company.product.api.plugin.features.exportbackup.ExportBackupException;
import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.api.plugin.features.exportbackup.call.ExportToLocalRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.i18n.Lang;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ExportBackupUtils {
    
    /**
     * Collapses reasons only for a Linux transporter whose location is not LOCAL; a null location
     * also passes this test, because LOCAL.equals(null) is false. Example: Linux, CIFS and
     * TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS becomes TRANSPORTER_LINUX_GENERIC_ERROR, so the
     * caller reports the generic share error and not a credentials message. Every other
     * combination returns the reason unchanged.
     */
    private static ExportBackupException.ExportBackupFailureReason getGenericReasonForLinuxTransporter(ExportBackupException.ExportBackupFailureReason reason, boolean isLinuxTransporter, ExportBackupConstants.LOCATION location) {
        if (isLinuxTransporter && !ExportBackupConstants.LOCATION.LOCAL.equals(location)) {
            switch (reason) {
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                return ExportBackupException.ExportBackupFailureReason.TRANSPORTER_LINUX_GENERIC_ERROR;
            default:
                return reason;
            }
        } else {
            return reason;
        }
    }

    /**
     * Defaults the export type to BACKUP_EXPORT, so the message uses the backup wording.
     */
    public static String getReasonTextByErrorCode(Throwable throwable, String transporterName, String path, ExportBackupConstants.LOCATION location, boolean isLinuxTransporter) {
        return getReasonTextByErrorCode(throwable, transporterName, path, location, isLinuxTransporter, ExportBackupConstants.EXPORT_TYPE.BACKUP_EXPORT);
    }

    public static String getReasonTextByErrorCode(Throwable throwable, String transporterName, String path, ExportBackupConstants.LOCATION location, boolean isLinuxTransporter, ExportBackupConstants.EXPORT_TYPE exportType) {
        
        String reason;
        // indexOfThrowable matches the exact class ExportBackupException, not its subclasses, and
        // returns -1 when no link in the cause chain matches.
        int index = ExceptionUtils.indexOfThrowable(throwable, ExportBackupException.class);
        if (index == -1) {
            // With no ExportBackupException in the chain, the text is ExceptionUtils.getMessage:
            // the throwable's short class name followed by its message.
            reason = ExceptionUtils.getMessage(throwable);
        } else {
            ExportBackupException exportBackupException =
                    (ExportBackupException)ExceptionUtils.getThrowableList(throwable).get(index);
            // Only FILE_EXPORT yields the file wording; every other type, including null, gets the
            // backup wording.
            String exportTypeName = Lang.get(ExportBackupConstants.EXPORT_TYPE.FILE_EXPORT.equals(exportType) ? "exportbackup.type.file" : "exportbackup.type.backup");
            if (exportBackupException.getReason() == null) {
                // A missing reason code uses the same generic share text as the Linux generic
                // error, whatever the location.
                reason = Lang.get("exportbackup.operation.linux.generic.error.share", exportTypeName, path, Lang.get("exportbackup.operation.linux.generic.error.reason"));
            } else {
                // The switch uses the possibly collapsed reason, so Linux exports to a share never
                // reach the network, missing-path, IO or credentials branches. Branches that
                // switch on location need a non-null location, because a switch on a null enum
                // throws NullPointerException.
                switch (getGenericReasonForLinuxTransporter(exportBackupException.getReason(), isLinuxTransporter, location)) {
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    switch (location) {
                    case CIFS:
                    case NFS:
                        reason = Lang.get("exportbackup.execute.error.share", exportTypeName, path, Lang.get("exportbackup.execute.reason.incorrect.path.to.the.share"));
                        break;
                    case LOCAL:
                        reason = Lang.get("exportbackup.execute.error.folder", path, Lang.get("exportbackup.execute.reason.incorrect.path.to.the.local.folder"));
                        break;
                    default:
                        // A location other than LOCAL, CIFS or NFS raises
                        // FeatureNotSupportedException instead of producing text; the other
                        // location switches below behave the same way.
                        throw new FeatureNotSupportedException("unsupported backup export location: " + location);
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    // Credentials errors always use the share wording, even when the location is
                    // LOCAL.
                    reason = Lang.get("exportbackup.execute.error.share", exportTypeName, path, Lang.get("exportbackup.execute.reason.incorrect.credentials"));
                    break;
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    reason = Lang.get("exportbackup.execute.error.share", exportTypeName, path, Lang.get("exportbackup.execute.reason.connection.cannot.be.established"));
                    break; 
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_TARGET_OBJECT_WRONG_MODE:    
                    // Permission and wrong-mode errors are phrased with the transporter name and
                    // path, not the export type, and do not depend on location.
                    reason = Lang.get("exportbackup.write.location.error", transporterName, path, Lang.get("exportbackup.location.reason.insufficient.permissions"));
                    break;    
                case TRANSPORTER_DISK_TARGET_IS_FULL:
                case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
                    reason = Lang.get("exportbackup.write.location.error", transporterName, path, Lang.get("exportbackup.location.reason.out.of.space"));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                    switch (location) {
                    case CIFS:
                    case NFS:    
                        reason = Lang.get("exportbackup.execute.error.share", exportTypeName, path, Lang.get("exportbackup.execute.reason.recovery.point.does.not.exist"));
                        break;
                    case LOCAL:
                        reason = Lang.get("exportbackup.execute.error.folder", path, Lang.get("exportbackup.execute.reason.recovery.point.does.not.exist"));
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported backup export location: " + location);
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                // Reached directly or through the Linux collapse. Example: a Linux NFS export
                // failing with TRANSPORTER_BACKUP_REPOSITORY_NETWORK arrives here as the generic
                // Linux reason and gets the generic share text.
                case TRANSPORTER_LINUX_GENERIC_ERROR:
                    switch (location) {
                    case CIFS:
                    case NFS:
                        reason = Lang.get("exportbackup.operation.linux.generic.error.share", exportTypeName, path, Lang.get("exportbackup.operation.linux.generic.error.reason"));
                        break;
                    case LOCAL:
                        reason = Lang.get("exportbackup.operation.linux.generic.error.local", path, Lang.get("exportbackup.operation.linux.generic.error.reason"));
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported backup export location: " + location);
                    }
                    break;
                case TRANSPORTER_DISK_TARGET_GENERIC:
                    reason = Lang.get("exportbackup.write.location.error", transporterName, path, Lang.get("exportbackup.target.location.unavailable.reason"));
                    break;
                case TRANSPORTER_TARGET_ALREADY_EXIST:
                    switch (location) {
                    case CIFS:
                    case NFS:
                        reason = Lang.get("exportbackup.operation.linux.generic.error.share", exportTypeName, path, Lang.get("exportbackup.target.file.exists"));
                        break;
                    case LOCAL:
                        reason = Lang.get("exportbackup.operation.linux.generic.error.local", path, Lang.get("exportbackup.target.file.exists"));
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported backup export location: " + location);
                    }
                    break;
                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    switch (location) {
                    case CIFS:
                    case NFS:
                        reason = Lang.get("exportbackup.execute.error.share", exportTypeName, path, Lang.get("exportbackup.execute.reason.data.tranfer.size.error"));
                        break;
                    case LOCAL:
                        reason = Lang.get("exportbackup.execute.error.folder", path, Lang.get("exportbackup.execute.reason.data.tranfer.size.error"));
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported backup export location: " + location);
                    }
                    break;
                default:
                    // Any reason without its own branch falls back to the short class name and
                    // message of the ExportBackupException itself, not of the outer throwable.
                    reason = ExceptionUtils.getMessage(exportBackupException);
                }
            }
        }

        return reason;
    }

    /**
     * True only for six reasons: repository network, missing path, credentials, proxy host
     * connection, permissions and no space. It tests the raw reason without the Linux collapse,
     * and returns false when the chain holds no ExportBackupException or its reason is null.
     */
    public static boolean isCommonFailedError(Throwable throwable) {
        
        int index = ExceptionUtils.indexOfThrowable(throwable, ExportBackupException.class);

        if (index == -1) {
            //unknown issue
            return false;
        } else {

            ExportBackupException exportBackupException = (ExportBackupException)ExceptionUtils.getThrowableList(throwable).get(index);
            if (exportBackupException.getReason() == null) {
                return false;
            } else {

                switch (exportBackupException.getReason()) {
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
                    return true;
                default:
                    return false;
                }

            }

        }

    }

    /**
     * Picks the local-folder message only for the plugin API's ExportToLocalRequest; any other
     * CommonExportRequest gets the share message.
     */
    public static String getGenericFailedReason(CommonExportRequest pluginRequest) {
        
        String failedReason;
        if (pluginRequest instanceof ExportToLocalRequest) {
            failedReason = Lang.get("exportbackup.operation.generic.exception.local", pluginRequest.getPath());
        } else { //CIFS & NFS
            failedReason = Lang.get("exportbackup.operation.generic.exception.share", pluginRequest.getPath());
        }

        return failedReason;
    }

}
