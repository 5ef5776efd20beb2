/*
 * Generates a random password and passes it with -b to the bhsvc program in the transporter folder
 * under the working directory, with separate path handling for Windows and Unix. The password is
 * returned to the caller, or null when the OS is neither, in which case only an error is logged. A
 * non-zero exit code is logged with stdout and raised as IOException; that and any other failure
 * are wrapped in TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InjectRandomKeyOnLocalTransporterOperation {
	
	@Autowired
	@Qualifier("AlerterTransporter")
	private Alerter alerter;
	
	public String run() throws TransporterServiceException {
		try {
			String randomKey=null;
				alerter.l7info("services.transporter.inject.random.key");
				/*
				 * bhsvc -b [Password]
				 */
				String cmd=null;
				if(OsUtils.isWindows()) {
				    String currentProductDir = new File(".").getAbsolutePath();
				    // The absolute path of "." ends in a backslash and a dot, so cutting at the
				    // last backslash leaves the working directory, for example C:\app\. becomes
				    // C:\app.
				    String currentProductRootDir = currentProductDir.substring(0,currentProductDir.lastIndexOf("\\"));
				    cmd = currentProductRootDir +"\\"+"transporter"+"\\"+"bhsvc.exe";
				    // Backslashes are turned into forward slashes before the command is run.
				    cmd = cmd.replace("\\", "/");
					randomKey = Utils.createPassword();
					OsUtils.ExecuteCmdResponse response = OsUtils.executeCmd(new String[] {cmd, "-b", randomKey});
					assertCorrectResponse(response);
				} else if (OsUtils.isUnix()) {
					String currentPACRootDir = new File("").getAbsolutePath();
					cmd = currentPACRootDir +"/"+"transporter"+"/"+"bhsvc";
					randomKey = Utils.createPassword();
					OsUtils.ExecuteCmdResponse response = OsUtils.executeCmd(new String[] {cmd, "-b", randomKey});
					assertCorrectResponse(response);
				} else {
					alerter.l7error("services.transporter.inject.os.not.supported");
				}
				
				// randomKey is only set on the two supported branches, and it is only returned if
				// the command succeeded, because assertCorrectResponse throws otherwise.
				if(randomKey!=null) {
					alerter.l7info("services.transporter.inject.random.key.done");
				}
				return randomKey;
		} catch (Throwable t) {
			throw new TransporterServiceException(t);
		}
	}
	
	/**
	 * Exit code 0 is the only success; any other code is logged with the captured stdout and
	 * turned into an IOException that carries the code.
	 */
	private void assertCorrectResponse(OsUtils.ExecuteCmdResponse response) throws IOException {
		int exitCode = response.getExitCode();
		if (exitCode == 0) {
			return;
		}
		
		alerter.l7error("services.transporter.inject.random.key.failed2", exitCode, response.getStdOut());
		throw new IOException(Lang.get("services.transporter.inject.random.key.failed1", exitCode));
	}
}
