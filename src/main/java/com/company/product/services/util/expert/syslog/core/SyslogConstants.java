/*
 * Shared syslog defaults (RFC 5424 format, JSON style, 1000 ms connect timeout, ports 514 and
 * 6514) plus enums for the transport and message style choices.
 */
package com.company.product.services.util.expert.syslog.core;

import com.cloudbees.syslog.MessageFormat;

public class SyslogConstants {

	public static final MessageFormat DEFAULT_MESSAGE_FORMAT = MessageFormat.RFC_5424;

	public static final STYLE DEFAULT_MESSAGE_STYLE = STYLE.JSON;

	public static final int DEFAULT_CONNECT_TIMEOUT = 1_000;

	public static final int PORT_UDP = 514;

	public static final int PORT_TLS = 6514;

	public enum TRANSPORT {
		UDP,
		TCP,
		TLS;
	}

	public enum STYLE {
		TEXT,
		JSON;
	}
}
