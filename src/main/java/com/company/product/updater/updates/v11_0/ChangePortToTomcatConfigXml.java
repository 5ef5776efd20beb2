/*
 * Rewrites the HTTP port in the Linux and Windows Tomcat server configs under tomcat/conf from
 * 8080 to 33087. Each file is handled on its own by updateConfig, so a missing or failing Linux
 * file does not stop the Windows one.
 */
package com.company.product.updater.updates.v11_0;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FileUtils;

public class ChangePortToTomcatConfigXml extends AbstractCustomTaskChange {

	private static final String STRING_FROM = "port=\"8080";
	private static final String STRING_TO = "port=\"33087";

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			log("looking for port \"8080\" to change to \"33087\"");

			File configLinux = new File("tomcat/conf/server-linux.xml");
			updateConfig(configLinux, STRING_FROM, STRING_TO);

			File configWindows = new File("tomcat/conf/server-windows.xml");
			updateConfig(configWindows, STRING_FROM, STRING_TO);

			log("done.");
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}

	/**
	 * Method for updating tomcat xml config.
	 *
	 * @param xmlConfig
	 *            the tomcat xml config
	 * @param from
	 *            string which has to be replaced
	 * @param to
	 *            new string
	 */
	private void updateConfig(File xmlConfig, String from, String to) {
		// A file that is missing, unreadable or not writable is skipped without any log line.
		if (xmlConfig.exists() && xmlConfig.canRead() && xmlConfig.canWrite()) {
			try {
				String sourceConfig = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());

				int start = sourceConfig.indexOf(from);
				if (start > 0) {
					// replace changes every occurrence, and the token has no closing quote, so
					// port="8080" becomes port="33087" and a value such as 80801 would become
					// 330871.
					String resultConfig = sourceConfig.replace(from, to);

					FileUtils.writeStringToFile(xmlConfig, resultConfig, Charset.defaultCharset());
					log("replaced " + from + " with " + to + " in " + xmlConfig.getAbsolutePath());
				} else {
					log("cannot find the " + from + " token.");
				}
			} catch (IOException e) {
				// I/O failures are printed, not rethrown, so execute carries on and still logs
				// done.
				e.printStackTrace();
			}
		}
	}
}
