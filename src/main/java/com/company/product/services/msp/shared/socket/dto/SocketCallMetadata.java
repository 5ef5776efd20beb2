/*
 * Metadata attached to a RemoteCall: an integer-keyed map and a list of upload stream descriptors,
 * with setters that return this for chaining.
 */
package com.company.product.services.msp.shared.socket.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SocketCallMetadata {
	private Map<Integer, Object> fileMaps;
	private List<SocketUploadStreamInfo> streams;
}
