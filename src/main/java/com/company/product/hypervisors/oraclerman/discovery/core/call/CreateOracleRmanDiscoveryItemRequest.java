/*
 * Holds the fields used to define an Oracle RMAN discovery item: name, type, host, database SID,
 * separate OS and database credentials, and SSH port. The setters chain.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateOracleRmanDiscoveryItemRequest {

	private String name;
	private OracleRmanDiscoveryItem.TYPE type;
	private String host;
	private String databaseSid;
	private String osUsername;
	private String osPassword;
	private String dbUsername;
	private String dbPassword;
	private Integer sshPort;

}
