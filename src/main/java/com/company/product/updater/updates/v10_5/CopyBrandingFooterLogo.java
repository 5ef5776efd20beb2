/*
 * Copies the default footer logo from the web application's branding image folder into the user
 * data branding folder, resolving both relative paths against the working directory. A target file
 * that already exists is left untouched, and any failure is rethrown as a CustomChangeException so
 * the change fails.
 */
package com.company.product.updater.updates.v10_5;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.io.File;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FileUtils;

public class CopyBrandingFooterLogo extends AbstractCustomTaskChange {

	private static final String PATH_USERDATA = "userdata";
	private static final String PATH_WEBAPP = "tomcat/webapp/default";
	private static final String PATH_BRANDING = "branding";

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			log("Facelift update: start copy default branding footer logo.");

			String sourceLogoPath = PATH_WEBAPP + "/img/branding/footer-logo.png";
			File targetFolder = FileUtils.getFile(PATH_USERDATA, PATH_BRANDING);
			File source = new File(sourceLogoPath);
			// The target keeps the source file name, so the result is
			// userdata/branding/footer-logo.png.
			File target = new File(targetFolder, source.getName());
			// The existence check makes repeated runs skip the copy and keeps a logo already
			// placed in user data from being overwritten.
			if (!target.exists()) {
				FileUtils.copyFile(source, target);
				log("Facelift update: the branding footer logo has been copied to user data branding.");
			} else {
				log("Facelift update: the branding footer logo already exists in user data branding. Skipping.");
			}
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}

}
