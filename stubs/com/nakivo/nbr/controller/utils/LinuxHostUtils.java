/*
 * Stand-in for the LinuxHostUtils of the maker's plugin controller library, which no registry
 * serves: builds the shell script that collects file-level information on a Linux machine over SSH.
 * Its output is what PhysicalLinuxUtils.parseFileLevelInfoResponse reads:
 *   LIST_FOLDER     the folder on the first line, then "<modified, epoch seconds> <path>" for each
 *                   sub-folder ("ls: ..." when the folder cannot be read);
 *   CHECK_FOLDER    the df report of the folder ("df: ..." when it does not exist);
 *   GET_MOUNTED_ON  the mount point of the volume on one line (nothing when it is not mounted).
 * With a password the script runs under sudo, which reads the password from standard input.
 */
package com.nakivo.nbr.controller.utils;

import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;

public final class LinuxHostUtils {

	private LinuxHostUtils() {
	}

	public static String getCollectFileLevelInfoScriptByString(String password, CollectFileLevelInfoRequest request) {
		String script;
		switch (request.getCommand()) {
			case LIST_FOLDER: {
				String folder = quote(request.getTargetFolder());
				script = "ls -d -- " + folder + " >/dev/null 2>&1 || { ls -d -- " + folder + " 2>&1; exit 1; }; "
						+ "printf '%s\\n' " + folder + "; "
						+ "find " + folder + " -mindepth 1 -maxdepth 1 -type d -printf '%T@ %p\\n'"
						+ " | sed 's/^\\([0-9]*\\)[.][0-9]* /\\1 /' | sort -k2";
				break;
			}
			case CHECK_FOLDER:
				script = "df -- " + quote(request.getTargetFolder()) + " 2>&1";
				break;
			case GET_MOUNTED_ON: {
				String volume = quote(request.getVolumeName());
				script = "findmnt -n -o TARGET --first-only --source " + volume + " 2>/dev/null"
						+ " || df --output=target -- " + volume + " 2>&1 | sed 1d";
				break;
			}
			default:
				throw new IllegalArgumentException("unknown command " + request.getCommand());
		}
		if (password == null || password.isEmpty()) {
			return "sh -c " + quote(script);
		}
		return "printf '%s\\n' " + quote(password) + " | sudo -S -p '' sh -c " + quote(script);
	}

	/** A single-quoted shell word. */
	private static String quote(String value) {
		return "'" + (value == null ? "" : value.replace("'", "'\\''")) + "'";
	}
}
