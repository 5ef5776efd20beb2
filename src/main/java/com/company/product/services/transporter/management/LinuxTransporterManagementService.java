/*
 * Runs one shell command per call on a Linux transporter: each public method passes a fixed
 * command to execute, which builds a new SSH service, connects, runs the command, turns a
 * non-success response or any other failure into TransporterServiceException, and closes any
 * connection it opened.
 */
package com.company.product.services.transporter.management;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.CommonConstants;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Changes the set-up of a Linux transporter machine over SSH.
 */
@Service
public class LinuxTransporterManagementService {

    /**
     * Path of the transporter service script under the transporter folder.
     */
    private static final String BHSVC = CommonConstants.TRANSPORTER_FOLDER_PATH + "/bhsvc";

    /**
     * Gives the root file system a label (when it has none) and points /etc/fstab and the boot
     * loader at that label instead of the device name, so the machine still boots when the
     * device is renamed (for example when an instance moves to NVMe-backed storage).
     */
    private static final String CHANGE_BOOT_CONFIG_BY_LABEL =
            "dev=$(findmnt -n -o SOURCE /) && "
            + "label=$(e2label \"$dev\") && "
            + "if [ -z \"$label\" ]; then label=rootfs; e2label \"$dev\" \"$label\"; fi && "
            + "sed -i \"s#^$dev[[:space:]]#LABEL=$label #\" /etc/fstab && "
            + "{ for f in /boot/grub/grub.cfg /boot/grub/menu.lst /etc/default/grub; do "
            + "[ -f \"$f\" ] && sed -i \"s#root=$dev#root=LABEL=$label#g\" \"$f\"; done; "
            + "true; }";

    /**
     * Both loggers go to each new SSH service; this one also records failures to close the
     * connection.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Restarts the transporter service on the machine so that it listens on the new port.
     */
    public void changeListenPort(SshConnectionInfo connectionInfo, int newPort) throws TransporterServiceException {
        // For example port 2500 gives the command bhsvc -r 2500 under the transporter folder; the
        // port is not checked here.
        execute(connectionInfo, BHSVC + " -r " + newPort);
    }

    /**
     * The script chains its steps with &&, so a failed findmnt or e2label stops it before any file
     * changes; the fstab line starting with the device and whitespace becomes LABEL=<label>,
     * missing boot files are skipped, and the final true keeps that loop from failing the command.
     */
    public void changeBootConfigByLabel(SshConnectionInfo connectionInfo) throws TransporterServiceException {
        execute(connectionInfo, CHANGE_BOOT_CONFIG_BY_LABEL);
    }

    private void execute(SshConnectionInfo connectionInfo, String command) throws TransporterServiceException {
        Connection connection = null;
        try {
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(new ConnectRequest(connectionInfo));
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            ExecuteResponse response = ssh.execCmd(builder.reset().build(command));
            if (!response.isSuccess()) {
                throw new IOException(command + ": exit code " + response.getExitCode() + ": " + response.getResult());
            }
        } catch (Throwable t) {
            // Catching Throwable means connect errors, failed commands and runtime errors all
            // reach the caller as TransporterServiceException.
            throw new TransporterServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    // A failed close is only logged, so it cannot replace the command's result or
                    // exception.
                    alerter.error(t);
                }
            }
        }
    }
}
