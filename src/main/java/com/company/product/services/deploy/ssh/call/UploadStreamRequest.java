/*
 * Names the connection, the source stream, the remote folder, the file name and the new file's
 * mode for one upload from a stream.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Copies a stream into a file of a folder on the connected host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UploadStreamRequest {

    private Connection connection;
    private InputStream stream;
    private String uploadPath;
    private String fileName;
    /** Unix mode of the new file. */
    private String mode = "0644";
}
