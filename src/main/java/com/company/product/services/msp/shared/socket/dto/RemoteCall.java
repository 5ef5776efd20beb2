/*
 * Serializable carrier for one remote invocation: action and method strings, an untyped parameters
 * object, a tenant UUID and attached socket call metadata, with chainable setters.
 */
package com.company.product.services.msp.shared.socket.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RemoteCall implements Serializable {
	private static final long serialVersionUID = 268153920056397705L;
	private String action;
	private String method;
	private Object parameters;
	private String tenantUuid;
	private SocketCallMetadata socketCallMetadata;
}
