/*
 * Reads the OS flags from OsUtils when an instance is created.
 */
package com.company.product.ui.layout;

import com.company.product.utils.OsUtils;

import lombok.Getter;

public class ApplicationOsInfo {

	@Getter
    private boolean isWindows = OsUtils.isWindows();

	@Getter
	private boolean isLinux = OsUtils.isLinux();
}
