/*
 * Extracts infected file paths from Sophos Endpoint scan output, for the generic Windows antivirus
 * integration it extends. Each line is searched for a drive-letter path followed by whitespace and
 * the text (Detected as ', and that path is collected.
 */
package com.company.product.services.scanserver.core.integration.windows.sophos;

import com.company.product.services.scanserver.core.integration.windows.DefaultWindowsAntivirusScanIntegration;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NoArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@NoArgsConstructor
public class SophosEndpointScanIntegration extends DefaultWindowsAntivirusScanIntegration {

	private static final String PATTERN_GET_INFECTED_FILES_SOPHOS_ENPOINT = "([A-Z]:?(\\\\[a-zA-Z0-9_.\\-\\s]+)+\\\\?)\\s+(\\(Detected as ')";

	@Override
	public Set<String> getInfectedFiles(String lines[])
	{
		// A LinkedHashSet drops a path reported twice and keeps the order in which paths were
		// first seen.
		Set<String> infectedFiles = new LinkedHashSet<>();
		Arrays.stream(lines).forEach(line -> {
			Pattern typePattern = Pattern.compile(PATTERN_GET_INFECTED_FILES_SOPHOS_ENPOINT);
			Matcher matcher = typePattern.matcher(line);
			if (matcher.find())
			{
				infectedFiles.add(matcher.group(1).trim());
			}
		});
		return infectedFiles;
	}
}
