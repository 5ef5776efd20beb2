/*
 * Implements deployment over SSH only. Every public operation opens one SshSession in
 * try-with-resources, runs shell commands through it and closes the connection on every path. Only
 * failures of its own exception type pass through unchanged, and any other exception is wrapped in
 * one, except in detectOrInjectKey, which turns such errors into a FAILURE response. Installation
 * follows a fixed order: the temp folder, then each dependency, then the installer upload and run,
 * and optionally a new certificate and key followed by a service restart. Progress is reported at
 * 10, 30, 60, 80 and 100 percent.
 */
package com.company.product.services.deploy.core;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.utils.HashUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Deploys packages over SSH to Linux hosts: uploads the dependencies and the installer into a
 * temporary folder, runs them, and gives the installed service a new key and certificate when
 * asked. Windows hosts are reached over SMB and the service control manager, for which the build
 * holds no client: they are refused with an exception.
 */
public class PackageDeploymentServiceImpl implements PackageDeploymentService {

    /**
     * isInstalled treats the presence of this file in the target folder as a sign that the service
     * is installed, and key injection during deploy overwrites it.
     */
    private static final String ID_FILE = "bhsvc.id"; //no_translate
    private static final String CERTIFICATE_FILE = "certificate.pem"; //no_translate
    private static final String SERVICE_BINARY = "bhsvc"; //no_translate
    /**
     * The default temp folder is this name placed in the parent of the target folder.
     */
    private static final String TMP_FOLDER = "tmp/"; //no_translate
    /** Milliseconds an installer may run. */
    private static final int INSTALL_TIMEOUT = 30 * 60 * 1000;
    /**
     * Short commands such as mkdir, rm and the file test get one minute, while installers and
     * uninstall steps get thirty minutes.
     */
    private static final int COMMAND_TIMEOUT = 60 * 1000;

    /**
     * Both loggers are handed to each SSH service that a session creates.
     */
    private final Logger logger;
    private final Logger dumpLogger;

    public PackageDeploymentServiceImpl(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
    }

    /**
     * An open SSH connection with a builder configured for its user.
     */
    private final class SshSession implements AutoCloseable {

        private final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, dumpLogger);
        private final Connection connection;
        private final ExecuteRequest.Builder builder;

        private SshSession(EndpointInfo endpoint, TransporterHostProxyInfoDto proxy) throws Exception {
            // A proxy passed with the call takes precedence over the endpoint's own proxy. The
            // target OS is always LINUX, because open has already refused Windows endpoints.
            SshConnectionInfo info = new SshConnectionInfo(endpoint.getHostname(), endpoint.getPort(),
                    SshConnectionInfo.TARGET_OS.LINUX, endpoint.getCredentials(),
                    proxy != null ? proxy : endpoint.getTransporterHostProxyInfoDto());
            connection = ssh.connectToSsh(new ConnectRequest(info));
            // One builder is bound to the connection and configured once, then reused for every
            // command of the session.
            builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(info, builder, true);
        }

        private ExecuteResponse exec(String command, int timeout) throws Exception {
            // reset() is called and the timeout set again before each command, so every command is
            // built from the same configured builder with its own limit.
            return ssh.execCmd(builder.reset().setMaxExecTimeout(timeout).build(command));
        }

        /**
         * Streams the in-memory bytes to the host as the given file name inside the given folder.
         */
        private void upload(byte[] content, String folder, String fileName) throws Exception {
            ssh.uploadStream(new UploadStreamRequest().setConnection(connection)
                    .setStream(new ByteArrayInputStream(content)).setUploadPath(folder).setFileName(fileName));
        }

        /**
         * Reads the whole remote file into memory, which suits small files such as the 48-byte
         * id-and-key file.
         */
        private byte[] download(String path) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ssh.downloadFileToOutputStream(new DownloadRequest().setConnection(connection).setRemotePath(path), out);
            return out.toByteArray();
        }

        @Override
        public void close() {
            connection.close();
        }
    }

    /**
     * A null endpoint and a Windows or CIFS endpoint are both refused before any network traffic.
     * Other connection errors are wrapped, keeping the cause's message.
     */
    private SshSession open(EndpointInfo endpoint, TransporterHostProxyInfoDto proxy) throws PackageDeploymentServiceException {
        if (endpoint == null) {
            throw new PackageDeploymentServiceException("No host to deploy to"); //no_translate
        }
        if (endpoint.getOs() == OS.WINDOWS || endpoint.getEndpointType() == ENDPOINT_TYPE.CIFS) {
            throw new PackageDeploymentServiceException("Deployment to Windows hosts over SMB is not available: " //no_translate
                    + endpoint.getHostname());
        }
        try {
            return new SshSession(endpoint, proxy);
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e.getMessage(), e);
        }
    }

    @Override
    public DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException {
        // The progress listener may be null, and report() checks for that.
        ProgressListener pl = request.getProgressListener();
        // Both folders end in a slash, so file names can be appended directly. For example, a
        // target of "/opt/svc" becomes "/opt/svc/", and the default temp folder becomes "/opt/" +
        // "tmp/" = "/opt/tmp/".
        String targetFolder = withSlash(request.getTargetFolder() != null ? request.getTargetFolder()
                : CommonConstants.TRANSPORTER_FOLDER_PATH);
        String tempFolder = withSlash(request.getTempFolder() != null ? request.getTempFolder()
                : parentOf(targetFolder) + TMP_FOLDER);
        PackageOptions options = request.getOptions();
        try (SshSession session = open(request.getEndpointInfo(), request.getTransporterHostProxyInfoDto())) {
            // An existing install is skipped only when neither force nor update is set. In that
            // case the result is ALREADY_EXIST with exit code 0, and the host is left unchanged.
            if (!request.isForce() && !request.isUpdate() && isInstalled(session, targetFolder)) {
                return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST, 0, null, null);
            }
            // With -p, a temp folder that already exists is not an error.
            ExecuteResponse response = session.exec("mkdir -p " + quote(tempFolder), COMMAND_TIMEOUT); //no_translate
            if (response.isFailure()) {
                return failure(response);
            }
            report(pl, 10);
            // Dependencies run in list order, each before the installer. The options and their
            // dependency list are dereferenced, so a null in either surfaces as a wrapped
            // PackageDeploymentServiceException.
            for (Dependency dependency : options.getDependencies()) {
                String name = dependency.getFile().getName();
                session.ssh.uploadFile(new UploadRequest().setConnection(session.connection)
                        .setSourceFile(dependency.getFile()).setUploadPath(tempFolder));
                ExecuteResponse ran = session.exec("sh " + quote(tempFolder + name), INSTALL_TIMEOUT); //no_translate
                // When success codes are listed, only they count, whatever isSuccess says. For
                // example, with codes {0, 3}, exit 3 passes, exit 1 fails, and a missing exit code
                // always fails.
                boolean succeeded = dependency.getSuccessOn() == null ? ran.isSuccess()
                        : ran.getExitCode() != null && Arrays.stream(dependency.getSuccessOn()).anyMatch(code -> code == ran.getExitCode());
                // A failing optional dependency is ignored and installation goes on. A failing
                // required one ends the deploy with FAILURE and that dependency's exit code.
                if (!succeeded && !dependency.isOptional()) {
                    logger.warn("Dependency {} failed with exit code {}", name, ran.getExitCode()); //no_translate
                    return failure(ran);
                }
            }
            report(pl, 30);
            String installer = options.getPackageFile().getName();
            session.ssh.uploadFile(new UploadRequest().setConnection(session.connection)
                    .setSourceFile(options.getPackageFile()).setUploadPath(tempFolder));
            report(pl, 60);
            // The installer runs unattended, in the form the agent installer is run with.
            ExecuteResponse installed = session.exec("sh " + quote(tempFolder + installer) + " -0", INSTALL_TIMEOUT); //no_translate
            // The installer is removed before its result is checked, so it is also removed after a
            // failed run, and the result of rm is ignored.
            session.exec("rm -f " + quote(tempFolder + installer), COMMAND_TIMEOUT); //no_translate
            if (installed.isFailure()) {
                return failure(installed);
            }
            report(pl, 80);
            byte[] key = null;
            String fingerprint = null;
            // A certificate and key are created only for transporter packages that ask for key
            // injection. Otherwise key and fingerprint stay null in the response.
            if (options instanceof TransporterPackageOptions && ((TransporterPackageOptions) options).isInjectKey()) {
                // The service binary name serves as both the common name and the organization of
                // the certificate.
                CertificatePair pair = DeployUtils.generateCertificate(SERVICE_BINARY, SERVICE_BINARY);
                session.upload(pair.getPem().getBytes(StandardCharsets.US_ASCII), targetFolder, CERTIFICATE_FILE);
                byte[] idAndKey = DeployUtils.generateIdAndKey();
                // Overwrites any id-and-key file already in the target folder. The caller receives
                // only the 32-byte key part, raw, together with the certificate fingerprint in the
                // form HashUtils.encodeFingerprint produces.
                session.upload(idAndKey, targetFolder, ID_FILE);
                key = DeployUtils.extractKey(idAndKey);
                fingerprint = HashUtils.encodeFingerprint(pair.getFingerprint());
                Integer port = ((TransporterPackageOptions) options).getPort();
                // Restarts the service with -r so that it picks up the new files. When no port is
                // set, the command ends in a bare trailing space.
                ExecuteResponse restarted = session.exec(quote(targetFolder + SERVICE_BINARY) + " -r " + (port == null ? "" : port), //no_translate
                        COMMAND_TIMEOUT);
                if (restarted.isFailure()) {
                    return failure(restarted);
                }
            }
            report(pl, 100);
            // On success, the installer's own exit code is returned even when the key-injection
            // steps also ran.
            return new DeployPackageResponse(DeployPackageResponse.RESULT.DEPLOYED, installed.getExitCode(), key, fingerprint);
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e.getMessage(), e);
        }
    }

    /**
     * A failure result keeps the command's exit code and carries no key or fingerprint.
     */
    private static DeployPackageResponse failure(ExecuteResponse response) {
        return new DeployPackageResponse(DeployPackageResponse.RESULT.FAILURE, response.getExitCode(), null, null);
    }

    private boolean isInstalled(SshSession session, String folder) throws Exception {
        // The shell test prints 1 or 0. The output is trimmed and checked with endsWith, so banner
        // text before the digit does not matter, and a failed command counts as not installed.
        ExecuteResponse response = session.exec("[ -f " + quote(folder + ID_FILE) + " ] && echo 1 || echo 0", COMMAND_TIMEOUT); //no_translate
        return response.isSuccess() && response.getResult() != null && response.getResult().trim().endsWith("1");
    }

    @Override
    public SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException {
        try (SshSession session = open(request.getEndpoint(), request.getTransporterHostProxyInfoDto())) {
            // Detection always looks in the default transporter folder, whatever folder the
            // package was deployed to.
            boolean installed = isInstalled(session, withSlash(CommonConstants.TRANSPORTER_FOLDER_PATH));
            report(request.getProgressListener(), 100);
            return new SimpleDetectProductResponse(installed);
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e.getMessage(), e);
        }
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException {
        String file = request.getTargetFile();
        try (SshSession session = open(request.getEndpointInfo(), request.getTransporterHostProxyInfoDto())) {
            if (!request.isInjectOnly()) {
                ExecuteResponse exists = session.exec("[ -f " + quote(file) + " ]", COMMAND_TIMEOUT); //no_translate
                if (exists.isSuccess()) {
                    // A file shorter than 48 bytes makes extractKey throw, which the catch-all
                    // below turns into a FAILURE response.
                    byte[] idAndKey = session.download(file);
                    return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST,
                            DeployUtils.encodeHex(DeployUtils.extractKey(idAndKey)), 0);
                }
                if (request.isDetectOnly()) {
                    return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, null, exists.getExitCode());
                }
            }
            // The target path is split at its last slash. For example, "/opt/svc/bhsvc.id" gives
            // the folder "/opt/svc/" and the name "bhsvc.id", while a path without a slash is
            // uploaded to "." under its whole name.
            int slash = file.lastIndexOf('/');
            byte[] idAndKey = DeployUtils.generateIdAndKey();
            session.upload(idAndKey, slash < 0 ? "." : file.substring(0, slash + 1), file.substring(slash + 1));
            return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.INJECTED,
                    DeployUtils.encodeHex(DeployUtils.extractKey(idAndKey)), 0);
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            logger.warn("Reading or writing the key file {} failed: {}", file, e.getMessage()); //no_translate
            return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.FAILURE, null, null);
        }
    }

    @Override
    public ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws PackageDeploymentServiceException {
        try (SshSession session = open(request.getEndpointInfo(), request.getTransporterHostProxyInfoDto())) {
            // rm -f succeeds even when the file is absent, so a missing certificate is also
            // reported as CLEARED.
            ExecuteResponse response = session.exec("rm -f " + quote(request.getTargetFile()), COMMAND_TIMEOUT); //no_translate
            return new ClearCertificateResponse(response.isSuccess() ? ClearCertificateResponse.RESULT.CLEARED
                    : ClearCertificateResponse.RESULT.FAILURE, response.getExitCode());
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e.getMessage(), e);
        }
    }

    @Override
    public DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws PackageDeploymentServiceException {
        // No proxy override is passed, so the endpoint's own proxy settings apply.
        try (SshSession session = open(request.getEndpointInfo(), null)) {
            ExecuteResponse response = session.exec(
                    ". /etc/os-release && echo \"$NAME\" && echo \"$VERSION_ID\"", COMMAND_TIMEOUT); //no_translate
            if (response.isFailure() || response.getResult() == null) {
                // When the command gives no exit code, -1 stands in for it.
                return new DetectOsVersionResponse(response.getExitCode() == null ? -1 : response.getExitCode(), null, null);
            }
            // The last two lines are used, so shell banners printed before them are ignored. For
            // example, the output "Debian GNU/Linux" followed by "12" gives that name and version
            // 12, while a single line becomes the name with a null version.
            String[] lines = response.getResult().trim().split("\\r?\\n");
            String name = lines.length > 1 ? lines[lines.length - 2].trim() : lines[0].trim();
            String version = lines.length > 1 ? lines[lines.length - 1].trim() : null;
            return new DetectOsVersionResponse(0, name, version);
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e.getMessage(), e);
        }
    }

    @Override
    public void uninstall(UninstallPackageRequest request) throws PackageDeploymentServiceException {
        try (SshSession session = open(request.getEndpoint(), null)) {
            // Without explicit scripts, only the uninstall file in the default transporter folder
            // runs.
            String[] scripts = request.getUninstallScripts() != null ? request.getUninstallScripts()
                    : new String[]{withSlash(CommonConstants.TRANSPORTER_FOLDER_PATH) + "uninstall"}; //no_translate
            for (String script : scripts) {
                // Each entry is a command line: the script followed by its arguments.
                ExecuteResponse response = session.exec(script, INSTALL_TIMEOUT);
                // The first failing script stops the loop, so later scripts never run, and its
                // exit code is carried in the exception.
                if (response.isFailure()) {
                    throw new PackageDeploymentServiceException("Uninstall failed with exit code " + response.getExitCode(), //no_translate
                            response.getExitCode());
                }
            }
            // Progress is reported only after every script has succeeded.
            report(request.getProgressListener(), 100);
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e.getMessage(), e);
        }
    }

    private static void report(ProgressListener pl, int percent) {
        if (pl != null) {
            pl.report(percent);
        }
    }

    private static String withSlash(String folder) {
        // Adds a trailing slash only when one is missing, so an input of "/a/" stays "/a/".
        return folder.endsWith("/") ? folder : folder + "/";
    }

    private static String parentOf(String folder) {
        // A trailing slash is dropped before the parent is looked up. For example, "/opt/svc/"
        // gives "/opt/", while "svc" and "/" both give an empty string.
        String trimmed = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? "" : trimmed.substring(0, slash + 1);
    }

    private static String quote(String value) {
        // Wraps the value in single quotes so the shell takes it literally, and turns each
        // embedded quote into a closing quote, an escaped quote and an opening quote. For example,
        // a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
