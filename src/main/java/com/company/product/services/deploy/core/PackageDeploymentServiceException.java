/*
 * A deployment failure that can carry the installer's exit code. The code is null whenever the
 * exception is built from a cause or from a message alone, so callers must null-check it before
 * comparing it with the known codes.
 */
package com.company.product.services.deploy.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of a package deployment on a remote host, with the exit code of the installer when it
 * ran.
 */
public class PackageDeploymentServiceException extends GenericServiceException {

    /**
     * The installer found files in the folder that it mounts the package into.
     */
    public static final int MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE = 10;

    /**
     * The host has too little free space for the package.
     */
    public static final int NOT_ENOUGH_SPACE_EXIT_CODE = 11;

    /**
     * Null unless the exception was built with an explicit exit code.
     */
    private final Integer exitCode;

    public PackageDeploymentServiceException(String message) {
        // The cast picks the (String, Integer) constructor, because a bare null would be ambiguous
        // between it and (String, Throwable).
        this(message, (Integer) null);
    }

    public PackageDeploymentServiceException(String message, Integer exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public PackageDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
        this.exitCode = null;
    }

    public PackageDeploymentServiceException(Throwable cause) {
        super(cause);
        this.exitCode = null;
    }

    public Integer getExitCode() {
        return exitCode;
    }
}
