/*
 * Appends metric, alert and report monitoring permissions to every row in ROLES in one SQL update:
 * full access for administrators and ID 6, view only for the role with ID 2 named View only, and
 * no access for the rest. The three entries of each level are joined with semicolons inside one
 * literal.
 */
package com.company.product.updater.updates.v11_0;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateMonitoringRolesAccordingToSubMenu extends AbstractCustomTaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			// gets connection
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			// creates sql statement for update roles
			String sSql = "update ROLES set PERMISSIONS = case" + " when ISADMINISTRATOR is TRUE or ID = 6 then concat(PERMISSIONS, ';', '" + "PERMISSION_MONITORING_METRIC__FULL_ACCESS" + ";"
					+ "PERMISSION_MONITORING_ALERT__FULL_ACCESS" + ";" + "PERMISSION_MONITORING_REPORT__FULL_ACCESS" + "')" + " when ID = 2 AND NAME = 'View only' then concat(PERMISSIONS, ';', '"
					+ "PERMISSION_MONITORING_METRIC__VIEW_ONLY" + ";" + "PERMISSION_MONITORING_ALERT__VIEW_ONLY" + ";" + "PERMISSION_MONITORING_REPORT__VIEW_ONLY" + "')" + " else concat(PERMISSIONS, ';', '"
					+ "PERMISSION_MONITORING_METRIC__NO_ACCESS" + ";" + "PERMISSION_MONITORING_ALERT__NO_ACCESS" + ";" + "PERMISSION_MONITORING_REPORT__NO_ACCESS" + "')" + " end";

			// prepare sql and executes the query
			CallableStatement updateCall = conn.prepareCall(sSql);
			// CASE branches are tested in order, so ID 2 gets view only only when it is not an
			// administrator; PERMISSIONS "A" on that role becomes
			// "A;PERMISSION_MONITORING_METRIC__VIEW_ONLY;PERMISSION_MONITORING_ALERT__VIEW_ONLY;PERMISSION_MONITORING_REPORT__VIEW_ONLY".
			updateCall.executeUpdate();
			updateCall.close();
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}

}
