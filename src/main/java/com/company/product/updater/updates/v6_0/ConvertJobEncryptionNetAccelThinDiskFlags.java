/*
 * Replaces three boolean job settings with enum modes under one commit.
 * convertEncryptionAndCompressionFlags rewrites each JobOptions row in place from its Encryption
 * and Compression columns. moveAndConvertThinDiskFlags then reads ThinDisk from each
 * vmware_JobToReplicaOptions row and writes it to the JobOptions row of the owning job, found
 * through the superclass's getJobIdAndJobOptionsId. Both passes run on the raw JDBC connection
 * unwrapped from Liquibase, and conn.commit() follows only if both finish; otherwise the exception
 * is rethrown as a CustomChangeException.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.dto.Pair;
import com.company.product.services.job.management.core.model.JobOptions;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class ConvertJobEncryptionNetAccelThinDiskFlags extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // The two passes write different JobOptions columns, so running them in either order
            // gives the same stored values.
            convertEncryptionAndCompressionFlags(conn);
            moveAndConvertThinDiskFlags(conn);

            conn.commit();
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void convertEncryptionAndCompressionFlags(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement call = conn.prepareCall("select Id, Encryption, Compression from JobOptions");
        boolean hasResult = call.execute();

        int count = 0;
        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();

            while (rs.next()) {
                long jobOptionsId = rs.getLong(1);
                boolean encryptionFlag = rs.getBoolean(2);
                boolean compressionFlag = rs.getBoolean(3);

                log("processing JobOptions with ID: " + jobOptionsId);

                // Compression feeds NetworkAccelerationMode, with true giving AUTO and false
                // giving NONE. Encryption feeds EncryptionMode, with true giving NORMAL and false
                // giving NONE. Enum ordinals are stored, so the constant order in those enums
                // fixes what the numbers mean.
                CallableStatement call1 = conn.prepareCall(MessageFormat.format(
                        "update JobOptions set NetworkAccelerationMode={0}, EncryptionMode={1} where id={2}",
                        compressionFlag ? JobOptions.NETWORK_ACCELERATION_MODE.AUTO.ordinal()
                                : JobOptions.NETWORK_ACCELERATION_MODE.NONE.ordinal(),
                        encryptionFlag ? JobOptions.ENCRYPTION_MODE.NORMAL.ordinal()
                                : JobOptions.ENCRYPTION_MODE.NONE.ordinal(),
                        wrapValue(jobOptionsId)));

                call1.execute();
                call1.close();

                log(MessageFormat.format("encryption mode is {0}, network acceleration mode is {1} for JobOptions ID {2}",
                        encryptionFlag ? JobOptions.ENCRYPTION_MODE.NORMAL
                                : JobOptions.ENCRYPTION_MODE.NONE,
                        compressionFlag ? JobOptions.NETWORK_ACCELERATION_MODE.AUTO
                                : JobOptions.NETWORK_ACCELERATION_MODE.NONE,
                        jobOptionsId));
                count++;
            }
        }

        if (count == 0) {
            log("no Compression/Encryption flags, nothing to update.");
        }

        call.close();
    }


    /**
     * Unlike the first pass, this flag lives on the replica options row. Each row therefore first
     * needs the superclass lookup to learn which JobOptions row to update.
     */
    private void moveAndConvertThinDiskFlags(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement call = conn.prepareCall("select Id, ThinDisk from vmware_JobToReplicaOptions");
        boolean hasResult = call.execute();

        int count = 0;
        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();

            while (rs.next()) {
                long replicaOptionsId = rs.getLong(1);
                boolean thinDiskFlag = rs.getBoolean(2);

                log("processing ReplicaOptions with ID: " + replicaOptionsId);

                Pair<Long, Long> jobIdAndJobOptionsId = getJobIdAndJobOptionsId(conn, replicaOptionsId);
                Long jobOptionsId = jobIdAndJobOptionsId.getTwo();

                // true gives the FORCE_THIN ordinal and false gives AUTO; for example,
                // ThinDisk=false writes AUTO's position.
                CallableStatement call1 = conn.prepareCall(MessageFormat.format(
                        "update JobOptions set ThinDiskMode={0} where id={1}",
                        thinDiskFlag ? JobOptions.THIN_DISK_MODE.FORCE_THIN.ordinal()
                                : JobOptions.THIN_DISK_MODE.AUTO.ordinal(),
                        wrapValue(jobOptionsId)));

                call1.execute();
                call1.close();

                log(MessageFormat.format("Thin disk mode is {0} for JobOptions ID {1}",
                        thinDiskFlag ? JobOptions.THIN_DISK_MODE.FORCE_THIN
                                : JobOptions.THIN_DISK_MODE.AUTO,
                        jobOptionsId));
                count++;
            }
        }

        // Zero only when no replica options rows exist or the select gave no result set.
        if (count == 0) {
            log("no ThinDisk flags, nothing to update.");
        }

        call.close();
    }
}
