/*
 * Restarts the transporter service on the local machine. On Windows it stops and then starts the
 * service named by BHSVC through net. On Unix it extracts the bundled restart script to a
 * temporary directory and runs it with sh, failing on any non-zero exit. On other systems it only
 * logs an error, and any failure is wrapped in TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RestartLocalTransporterOperation {

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Classpath folder of the bundled script; the script name is appended to form the resource
     * path.
     */
    private static final String RESOURCE_FOLDER = "scripting/agent/";
    private static final String BHSVC = "bhsvc";
    private static final String LINUX_RESTART_TRANSPORTER_SCRIPT = "restart_transporter_svcs.sh";

    // ------- run -------

    public void run() throws TransporterServiceException {
        try {
            alerter.l7info("services.transporter.restart.execute");
            boolean restarted = false;

            if (OsUtils.isWindows()) {
                // Stop runs before start; unlike the Unix branch, these results are not passed to
                // assertCorrectResponse.
                OsUtils.executeCmd("cmd.exe", "/c", "net", "stop", BHSVC);
                OsUtils.executeCmd("cmd.exe", "/c", "net", "start", BHSVC);
                restarted = true;
            } else if (OsUtils.isUnix()) {
                String script = LINUX_RESTART_TRANSPORTER_SCRIPT;
                // A fresh directory on each run, so concurrent restarts do not share the script
                // file.
                File tmpDir = Files.createTempDirectory("transporter").toFile();
                File scriptFile = null;
                try {
                    // The bundled script is copied to a private temp directory under its fixed name,
                    // made executable and run with /bin/sh. Each step must exit with 0, or an
                    // IOException ends the restart.
                    try (InputStream scriptStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + script)) {
                        scriptFile = new File(tmpDir, script);
                        FileUtils.copyInputStreamToFile(scriptStream, scriptFile);
                        OsUtils.ExecuteCmdResponse response = OsUtils.executeCmd("chmod", "755", scriptFile.getAbsolutePath());
                        assertCorrectResponse(response);
                        response = OsUtils.executeCmd("/bin/sh", scriptFile.getAbsolutePath());
                        assertCorrectResponse(response);
                    }
                } finally {
                    // Both deletes run whether or not the script succeeded; deleteQuietly accepts
                    // a null scriptFile when the resource could not be copied.
                    FileUtils.deleteQuietly(scriptFile);
                    FileUtils.deleteQuietly(tmpDir);
                }

                restarted = true;
            } else {
                // restarted stays false here, so no done message is logged and run returns without
                // error.
                alerter.l7error("services.transporter.restart.os.not.supported");
            }
            if (restarted) {
                alerter.l7info("services.transporter.restart.done");
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * A non-zero exit logs the code and stdout, then throws an IOException with a localized
     * message; for example, exit 1 from chmod stops before the script is run.
     */
    private void assertCorrectResponse(OsUtils.ExecuteCmdResponse response) throws IOException {
        int exitCode = response.getExitCode();
        if (exitCode == 0) {
            return;
        }
        alerter.l7error("services.transporter.restart.failed2", exitCode, response.getStdOut());
        throw new IOException(Lang.get("services.transporter.restart.failed1", exitCode));
    }
}
