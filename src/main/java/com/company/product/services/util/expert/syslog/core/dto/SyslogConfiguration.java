/*
 * A chainable bean holding a syslog target's host, port, transport and timeout, the message
 * format, facility and style, and the names stamped on each message; isValid reports whether it
 * can be used.
 */
package com.company.product.services.util.expert.syslog.core.dto;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.company.product.constants.CommonConstants;
import com.company.product.services.util.expert.syslog.core.SyslogIntegrationConstants;
import com.company.product.utils.StringUtils;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@Accessors(chain = true)
public class SyslogConfiguration {

	String host;
	int port;
	SyslogIntegrationConstants.TRANSPORT transport;
	int connectTimeout;

	MessageFormat messageFormat;
	Facility messageFacility;
	SyslogIntegrationConstants.STYLE messageStyle;
	String messageApplicationName;
	String messageHostname;
	String localHostname;

	public boolean isValid() {
		// A port is accepted only strictly between 0 and MAX_NETWORK_PORT_NUMBER, both ends
		// excluded. connectTimeout, messageStyle and the three name fields are never checked, so a
		// configuration can pass with them unset.
		return !StringUtils.isEmpty(host)
			&& port > 0
			&& port < CommonConstants.MAX_NETWORK_PORT_NUMBER
			&& transport != null
			&& messageFormat != null
			&& messageFacility != null;
	}

}
