/*
 * Names a package by the same four enum fields as GetPackageRequest, without the download flag or
 * progress listener. Lombok supplies chainable accessors, equals and hashCode.
 */
package com.company.product.services.transporter.storage.call;

import com.company.product.services.transporter.storage.PackageStorageConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetPackageVersionRequest {
	private PackageStorageConstants.PACKAGE_TYPE packageType;
	private PackageStorageConstants.PACKAGE_FORM packageForm;
	private PackageStorageConstants.PACKAGE_OS packageOs;
	private PackageStorageConstants.PACKAGE_ARCHITECTURE packageArchitecture;
}
