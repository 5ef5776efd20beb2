/*
 * Names the connection, the local file and the remote folder for one upload; nothing here checks
 * the values.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Copies a local file into a folder of the connected host, under the same name.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UploadRequest {

    private Connection connection;
    private File sourceFile;
    private String uploadPath;
}
