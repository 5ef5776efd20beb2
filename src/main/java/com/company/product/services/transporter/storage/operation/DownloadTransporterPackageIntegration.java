/*
 * Declares what each transporter package download integration provides: running a download into a
 * target file for an OS and dependency mode with progress reporting, validating a package file,
 * exposing an operation identifier, and filtering dependency file names.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;

import java.io.File;

public interface DownloadTransporterPackageIntegration {

    void run(File targetFile, PACKAGE_OS packageOs, boolean dependencyMode, ProgressListener progressListener) throws PackageStorageException;

    void validatePackage(File packageFile) throws PackageStorageException;

    String getOperationUuid();

    boolean isDependencyDownloadSupported(String fileName);

}
