/*
 * Names the connection and remote path that the SCP download methods read; targetFile is used only
 * by downloadFile, and the setters chain, so a request can be built in one expression.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reads a file of the connected host, into a local file when one is given.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DownloadRequest {

    private Connection connection;
    private String remotePath;
    private File targetFile;
    private ProgressListener progressListener;
}
