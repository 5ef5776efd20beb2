/*
 * Returns a package file with its dependency files. Each Dependency pairs a file with a successOn
 * int array and an optional flag. Lombok generates all-argument constructors and chainable
 * accessors.
 */
package com.company.product.services.transporter.storage.call;

import java.io.File;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class GetPackageResponse {
	private File packageFile;
	private List<Dependency> dependencies;

	@Data
	@Accessors(chain = true)
	@AllArgsConstructor
	public static class Dependency {
		private File file;
		private int[] successOn;
		private boolean optional;
	}
}
