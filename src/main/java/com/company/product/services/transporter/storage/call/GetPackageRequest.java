/*
 * Describes a package to fetch by its four enum attributes, a flag for whether to download it, and
 * a listener for progress. Lombok supplies the no-argument constructor, equals, hashCode and
 * chainable setters.
 */
package com.company.product.services.transporter.storage.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.storage.PackageStorageConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Data
@Accessors(chain = true)
public class GetPackageRequest {
	private PackageStorageConstants.PACKAGE_TYPE packageType;
	private PackageStorageConstants.PACKAGE_FORM packageForm;
	private PackageStorageConstants.PACKAGE_OS packageOs;
	private PackageStorageConstants.PACKAGE_ARCHITECTURE packageArchitecture;
	private boolean download;
	private ProgressListener progressListener;
}
