/*
 * Gives each job that uses log truncation its own credential record, built from the username and
 * password stored on its JobOptions. For every job whose JobOptions.LogTruncationMode is above 0,
 * createCredential inserts a Credentials row and returns its generated id. Every JobObjects row of
 * that job then gets logTruncationCredentialVid set to "CREDENTIAL-" plus that id. All inserts and
 * updates share the raw JDBC connection and are committed once; any exception is rethrown as a
 * CustomChangeException before the commit.
 */
package com.company.product.updater.updates.v6_1;

import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateLogTruncationCredentials extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            convertCredentials(conn);

            conn.commit();
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void convertCredentials(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement select = conn.prepareCall(
                "select Jobs.id, JO.LogTruncationUsername, JO.LogTruncationPassword from Jobs join JobOptions JO on Jobs.JobOptionsId = JO.Id\n" +
                "where JO.LogTruncationMode > 0"
        )
                ;
        boolean hasResult = select.execute();

        ResultSet rs = select.getResultSet();

        int count = 0;
        if (hasResult && rs != null) {
            while (rs.next()) {
                long jobId = rs.getLong(1);

                log("processing Job with ID: " + jobId);

                String username = rs.getString(2);
                String password = rs.getString(3);

                // One credential is created per job, so two jobs with the same username and
                // password get two separate Credentials rows.
                Long credentialId = createCredential(conn, username, password);
                // Built by string concatenation, so an id of 42 gives "CREDENTIAL-42".
                String credentialVid = "CREDENTIAL-" + credentialId;
                String sql = MessageFormat.format(
                        "update JobObjects set logTruncationCredentialVid={0} where JobId={1}",
                        wrapValue(credentialVid), wrapValue(jobId)
                );

                // Updates every job object of the job, not one row, so all of them point at the
                // same credential.
                executeStatement(conn, sql);

                log("Credential created with ID: " + credentialId);

                count++;
            }
        }

        if (count == 0) {
            log("No credentials to create.");
        }

        select.close();
    }

    /**
     * The username is written into both the name and username columns, and type is fixed at 0.
     */
    private Long createCredential(Connection conn, String username, String password) throws SQLException, CustomChangeException {
        // RETURN_GENERATED_KEYS asks the driver to report the new row's key, which is read from
        // getGeneratedKeys() below.
        PreparedStatement insert = conn.prepareStatement(
                MessageFormat.format(
                        "insert into Credentials (name, username, password, type) values ({0}, {1}, {2}, 0)",
                        wrapValue(username), wrapValue(username), wrapValue(password)
                ), Statement.RETURN_GENERATED_KEYS
        )
                ;
        insert.execute();

        ResultSet rs = insert.getGeneratedKeys();

        Long id = null;

        if (rs.next()) {
            id = rs.getLong(1);
        }

        // A missing key row leaves id null. A key of 0 is handled the same way, and both cases go
        // to exception(...).
        if (null == id || 0 == id) {
            exception("Cannot find ID of created Credential");
        }

        insert.close();

        return id;
    }
}
