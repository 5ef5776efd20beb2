/*
 * Appends a change-language permission to the PERMISSIONS list of every row in ROLES: full access
 * for administrator roles and the role with ID 6, no access for all others.
 */
package com.company.product.updater.updates.v11_0;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateChangeLanguageRole extends AbstractCustomTaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {
		// For example a role with ID 6 and PERMISSIONS "A" ends as
		// "A;PERMISSION_CHANGE_LANGUAGE__FULL_ACCESS"; no row is checked for the entry first, so a
		// second run appends it again.
		try {
			// gets connection
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			// creates sql statement for update roles
			String sSql = "update ROLES set PERMISSIONS = case" + " when ISADMINISTRATOR is TRUE or ID = 6 then concat(PERMISSIONS, ';', '" + "PERMISSION_CHANGE_LANGUAGE__FULL_ACCESS" + "')"
					+ " else concat(PERMISSIONS, ';', '" + "PERMISSION_CHANGE_LANGUAGE__NO_ACCESS" + "')" + " end";

			// executes statement
			executeStatement(conn, sSql);
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}

}
