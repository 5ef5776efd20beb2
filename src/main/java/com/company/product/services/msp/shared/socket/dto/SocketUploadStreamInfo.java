/*
 * Presents a file received over the socket as UploadFileInfo, taking its content from a supplied
 * stream or from an in-memory byte array.
 */
package com.company.product.services.msp.shared.socket.dto;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SocketUploadStreamInfo implements UploadFileInfo {
	private String actionUuid;
	private byte[] bytes;
	private String filename;
	private InputStream inputStream;

	@Override
	public String getOriginalFilename() {
		return filename;
	}

	@Override
	public InputStream getStream() {
		// Bytes are wrapped only on the first call and that stream is cached, so later calls
		// resume where earlier reads stopped; bytes must be set unless a stream was.
		if (inputStream == null) {
			inputStream = new ByteArrayInputStream(bytes);
		}
		return inputStream;
	}

	public void transferTo(File targetFile) throws FeatureNotSupportedException {
		throw new FeatureNotSupportedException();
	}

	@Override
	public String getFileUploadFieldName() {
		// The action UUID serves as the upload field name.
		return actionUuid;
	}
}
