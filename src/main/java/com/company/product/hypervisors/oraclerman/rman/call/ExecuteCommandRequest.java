/*
 * Carries the parameters of one RMAN command run against a database: the command type, the
 * command, its argument list and a stop listener. Lombok generates chained setters that return the
 * request, and the stop listener is left out of toString.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Request object for Oracle RMAN to execute given command
 * 
 *
 */
@ToString(exclude = "stopListener")
@Getter
@Setter
@Accessors(chain= true)
public class ExecuteCommandRequest {
	private OracleRmanConstants.COMMAND_TYPE type;
	private OracleRmanConstants.COMMAND command;
	private OracleRmanDatabase database;
	private List<String> params;
	private StopListener stopListener;

	/**
	 * This is the only constructor, so every request names its database; the other fields stay
	 * null until set.
	 */
	public ExecuteCommandRequest(OracleRmanDatabase database) {
		this.database = database;
	}
}
