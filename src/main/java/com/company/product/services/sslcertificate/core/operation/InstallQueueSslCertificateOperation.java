/*
 * Queues a replacement TLS certificate in the database and later writes it out to the live server
 * files. A request is converted to PEM, plus a keystore when the connector is not APR, and saved
 * as the one enabled QueueCertificate row; any earlier enabled row is disabled first. A later call
 * to restoreQueueSslCertificates writes the stored bytes to the platform certificate paths. It
 * then swaps the embedded server's secure connector, restarts the MSP connection and disables the
 * row. A static InstallState guarded by STATE_LOCK tracks a single install at a time across every
 * instance of the class. generateQueuedSslCertificate supplies a self-signed fallback only when no
 * enabled row exists.
 */
package com.company.product.services.sslcertificate.core.operation;

import com.company.product.PlatformConstants;
import com.company.product.bootstrap.Bootstrap;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.SslCertificateServiceException;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.sslcertificate.core.dto.InstallState.STATE;
import com.company.product.services.sslcertificate.core.event.InstallNewSslCertEvent;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.queue.model.QueueCertificate;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class InstallQueueSslCertificateOperation extends AbstractInstallSslCertificateOperation {

    /**
     * Shared by all instances because it is static. run sets it to RUNNING and then to SUCCEEDED
     * or FAILED; dismissState returns it to ABSENT.
     */
    private static final InstallState INSTALL_STATE = new InstallState();
    /**
     * Guards every read and write of INSTALL_STATE, so the check for RUNNING and the switch to it
     * happen as one step.
     */
    private static final Object STATE_LOCK = new Object();

    // Temporary files prefix
    public static final String TEMP_CERT_FILE_PREFIX = "queued-cert";
    public static final String TEMP_KEY_FILE_PREFIX = "queued-key";
    public static final String TEMP_CA_FILE_PREFIX = "queued-ca";
    public static final String TEMP_KEYSTORE_FILE_PREFIX = "queued-keystore";

    // Default configuration
    public static final String SELF_SIGNED_NAME = "Self-Signed Certificate";
    public static final String SELF_SIGNED_DESCRIPTION = "Auto-generated self signed queued certificate";

    // New Queue Installation
    public static final String NEW_CERT_NAME = "New queue certificate";
    public static final String NEW_CERT_DESCRIPTION = "Certificate installation queued for future restore";

    public InstallQueueSslCertificateOperation(@Qualifier("AlerterMain") Alerter alerter, GenericResolver gr,
                                               SslCertificateService sslCertificateService,
                                               MspConnectionService mspConnectionService) {
        super(alerter, gr, sslCertificateService, mspConnectionService);
    }

    /**
     * Only the state check and the switch to RUNNING are under the lock; the slow install runs
     * outside it, and a second caller is still refused while the state reads RUNNING. The
     * request's key, certificate and intermediate files are deleted in every outcome, including
     * when the call is refused.
     */
    @Override
    public void run(InstallSslCertificateRequest request) throws SslCertificateServiceException {
        String failureReason = null;
        boolean started = false;
        try {
            // Ensure only one call per time
            synchronized (STATE_LOCK) {
                // Throws when another install is RUNNING. In that case started stays false, so the
                // finally block leaves the other call's state alone.
                ensureValidStateForCreate();
                updateState(InstallState.STATE.RUNNING, null);
                started = true;
            }

            // The log line is written before the parameters are validated.
            alerter.l7info("sslcertificate.info", new Object[]{CertificateUtils.certInfo(request.getCertificateFile(),
                    request.getIntermediateCertificateFile())});
            // Any failure from here on is caught below and recorded as FAILED with a description.
            assertValidParameters(request);
            // The choice made here must match the one made at restore time. APR rows store only
            // PEM files, while non-APR rows also carry a keystore.
            final boolean isUsingApr = WebUtils.isUsingApr();
            if (isUsingApr) {
                installQueuedCertificateForApr(request);
            } else {
                installQueuedCertificateForNonApr(request);
            }
        } catch (Throwable t) {
            // Every Throwable, including the already-running refusal, is wrapped in a new
            // SslCertificateServiceException.
            failureReason = getDescription(t);
            throw new SslCertificateServiceException(t);
        } finally {
            // SUCCEEDED is chosen only when no Throwable set failureReason.
            STATE state;
            if (failureReason != null) {
                state = STATE.FAILED;
            } else {
                state = STATE.SUCCEEDED;
            }
            // These files belong to the request, and each one is removed whether or not it was
            // null-checked by the install step.
            if (request.getPrivateKeyFile() != null) {
                FileUtils.deleteQuietly(request.getPrivateKeyFile());
            }
            if (request.getCertificateFile() != null) {
                FileUtils.deleteQuietly(request.getCertificateFile());
            }
            if (request.getIntermediateCertificateFile() != null) {
                FileUtils.deleteQuietly(request.getIntermediateCertificateFile());
            }
            // The guard ensures that a call refused at the RUNNING check never overwrites the
            // state of the call that is actually running.
            if (started) {
                updateState(state, failureReason);
            }
        }
    }

    /**
     * Queue SSL certificate for a non-APR (keystore based) website.
     */
    private void installQueuedCertificateForNonApr(InstallSslCertificateRequest request) throws IOException {
        // The previous enabled row is disabled before the new one is saved, which keeps at most
        // one row enabled. The catch block below re-enables it if anything after this point fails.
        QueueCertificate currentQueueCert = getQueueSslCertificate();
        if (currentQueueCert != null) {
            currentQueueCert.setEnabled(false);
            gr.save(currentQueueCert);
        }
        // An empty password is stored as null. For example, "" becomes null, while "abc" is kept
        // and passed both to the PEM key copy and to the keystore build.
        final String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request.getPrivateKeyPassword();
        // Each temp file is created in the default temp directory with its prefix and a ".queue"
        // suffix. The files are removed in the finally block.
        final File tempCertFile = File.createTempFile(TEMP_CERT_FILE_PREFIX, ".queue");
        final File tempKeyFile = File.createTempFile(TEMP_KEY_FILE_PREFIX, ".queue");
        // The CA temp file exists only when the request carries an intermediate certificate.
        // Without one, the row's intermediate PEM stays null and no CA file is written on restore.
        final File tempCaFile = request.getIntermediateCertificateFile() != null ? File.createTempFile(TEMP_CA_FILE_PREFIX, ".queue") : null;
        final File tempKeystoreFile = File.createTempFile(TEMP_KEYSTORE_FILE_PREFIX, ".queue");

        try {
            CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), tempKeyFile, sslCertKeyPass);
            CertificateUtils.copyCertificateFileAsPem(request.getCertificateFile(), tempCertFile);
            if (tempCaFile != null)
                CertificateUtils.copyCertificateFileAsPem(request.getIntermediateCertificateFile(), tempCaFile);
            // The keystore is built from the PEM copies rather than from the raw upload, under the
            // alias "tomcat". Its bytes are stored so that a non-APR restore can write them back
            // unchanged.
            CertificateUtils.createKeyStoreWith("tomcat", "<KEYSTORE_PASSWORD>",
                    tempKeystoreFile.getAbsolutePath(),
                    tempCertFile.getAbsolutePath(),
                    tempKeyFile.getAbsolutePath(),
                    sslCertKeyPass,
                    tempCaFile != null ? tempCaFile.getAbsolutePath() : null);

            // Create entity
            QueueCertificate queueCert = new QueueCertificate()
                    .setName(NEW_CERT_NAME)
                    .setDescription(NEW_CERT_DESCRIPTION)
                    .setPassword(sslCertKeyPass)
                    .setQueueCertificateType(QueueCertificate.QueueCertificateType.NEW_CERTIFICATE)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setEnabled(true)
                    .setCertificatePem(FileUtils.readFileToByteArray(tempCertFile))
                    .setPrivateKeyPem(FileUtils.readFileToByteArray(tempKeyFile))
                    .setIntermediateCaPem(tempCaFile != null ? FileUtils.readFileToByteArray(tempCaFile) : null)
                    .setKeystoreData(FileUtils.readFileToByteArray(tempKeystoreFile));
            // This row is now the only enabled one; restoreQueueSslCertificates finds it through
            // getQueueSslCertificate.
            gr.save(queueCert);
            alerter.l7info("sslcertificate.queued.saved.in.database", new Object[]{false, queueCert.getId()});
        } catch (Throwable t) {
            // Re-enable the previously queued certificate
            if (currentQueueCert != null) {
                currentQueueCert.setEnabled(true);
                currentQueueCert.setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(currentQueueCert);
                alerter.warn("sslcertificate.queued.installation.rollback", new Object[]{false, currentQueueCert.getId()});
            }
            // The rollback re-enables the old row and stamps its updated time. The error is
            // rethrown as an IOException, which run turns into FAILED.
            throw new IOException(t);
        } finally {
            // Deleting quietly lets cleanup continue past any file that cannot be removed, so one
            // failure does not stop the others.
            FileUtils.deleteQuietly(tempCertFile);
            FileUtils.deleteQuietly(tempKeyFile);
            FileUtils.deleteQuietly(tempKeystoreFile);
            if (tempCaFile != null)
                FileUtils.deleteQuietly(tempCaFile);
        }
    }

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public QueueCertificate getQueueSslCertificate() {

        // Looks up the row whose enabled flag is true. Callers treat a null result as "nothing
        // queued".
        return gr.getSingleByAttribute(QueueCertificate.class, null, "enabled", true);
    }

    /**
     * Queue SSL Certificate for APR Website.
     */
    private void installQueuedCertificateForApr(InstallSslCertificateRequest request) throws IOException {
        // Same disable-then-rollback sequence as the non-APR path, so at most one row is enabled
        // at a time.
        QueueCertificate currentQueueCert = getQueueSslCertificate();
        if (currentQueueCert != null) {
            currentQueueCert.setEnabled(false);
            gr.save(currentQueueCert);
        }

        // An empty password becomes null here too; on restore, null is written to the config as an
        // empty SSLPassword.
        final String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request.getPrivateKeyPassword();
        final File tempCertFile = File.createTempFile(TEMP_CERT_FILE_PREFIX, ".queue");
        final File tempKeyFile = File.createTempFile(TEMP_KEY_FILE_PREFIX, ".queue");
        final File tempCaFile = request.getIntermediateCertificateFile() != null ? File.createTempFile(TEMP_CA_FILE_PREFIX, ".queue") : null;

        try {
            CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), tempKeyFile, sslCertKeyPass);
            CertificateUtils.copyCertificateFileAsPem(request.getCertificateFile(), tempCertFile);
            if (tempCaFile != null)
                CertificateUtils.copyCertificateFileAsPem(request.getIntermediateCertificateFile(), tempCaFile);

            // Keystore data is left null because an APR restore writes only the PEM files and the
            // server config.
            QueueCertificate queueCert = new QueueCertificate()
                    .setName(NEW_CERT_NAME)
                    .setDescription(NEW_CERT_DESCRIPTION)
                    .setPassword(sslCertKeyPass)
                    .setQueueCertificateType(QueueCertificate.QueueCertificateType.NEW_CERTIFICATE)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setEnabled(true)
                    .setCertificatePem(FileUtils.readFileToByteArray(tempCertFile))
                    .setPrivateKeyPem(FileUtils.readFileToByteArray(tempKeyFile))
                    .setIntermediateCaPem(tempCaFile != null ? FileUtils.readFileToByteArray(tempCaFile) : null)
                    .setKeystoreData(null);
            // The true argument in the log call marks this as the APR variant. The restore logs
            // use the same flag.
            gr.save(queueCert);
            alerter.l7info("sslcertificate.queued.saved.in.database", new Object[]{true, queueCert.getId()});
        } catch (Throwable t) {
            if (currentQueueCert != null) {
                currentQueueCert.setEnabled(true);
                currentQueueCert.setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(currentQueueCert);
                alerter.warn("sslcertificate.queued.installation.rollback", new Object[]{true, currentQueueCert.getId()});
            }
            throw new IOException(t);
        } finally {
            FileUtils.deleteQuietly(tempCertFile);
            FileUtils.deleteQuietly(tempKeyFile);
            if (tempCaFile != null)
                FileUtils.deleteQuietly(tempCaFile);
        }
    }

    /**
     * Errors are logged and never propagated. When no enabled queued row exists, nothing is
     * restored and the MSP restart and alarm handling below are skipped.
     */
    public void restoreQueueSslCertificates() {
        try {
            // This early return skips the MSP restart, the new-certificate alarm and the alarm
            // dismissal.
            if (getQueueSslCertificate() == null) {
                alerter.warn("sslcertificate.restore.failed.no.queue.cert");
                return;
            }
            // APR mode is checked again at restore time. It is not read from the row, so the
            // stored data must suit the current mode.
            if (WebUtils.isUsingApr()) {
                restoreQueuedCertificateForApr();
            } else {
                restoreQueuedCertificateForNonApr();
            }

            // Restart MSP system if there no error
            mspConnectionService.restart(new MSPConnectionRequest().setCertificateChanged(true));
            // This is reached only when the restore method returned without throwing. Its own null
            // check returns quietly too, and in that case this alarm and the restart above still
            // run.
            alerter.alarmInfo(EventConstants.SOURCE.ICT, new InstallNewSslCertEvent(BasicAccountInfo.create()
                    .getTenantIdentifier()));

            // The alarms about the old certificate expiring, or having expired, are cleared after
            // the new certificate is in place.
            alerter.dismissAlarmsWithName(SslCertificateExpiresAlarm.class, SslCertificateExpiredAlarm.class,
                    SslIntermediateCertificateExpiresAlarm.class, SslIntermediateCertificateExpiredAlarm.class);
        } catch (Throwable t) {
            // Any failure, including from the MSP restart, is only logged, so a scheduled caller
            // keeps running.
            alerter.error(t);
        }
    }

    /**
     * Writes the row's PEMs to the first entry of each platform path array. It then points the
     * server XML at them and replaces the APR connector.
     */
    private void restoreQueuedCertificateForApr() throws IOException {
        QueueCertificate queueCertActive = getQueueSslCertificate();
        if (queueCertActive == null) {
            alerter.warn("sslcertificate.restore.failed.no.queue.cert");
            return;
        }

        // The password saved at queue time, null when it was empty, is used both for the XML
        // attribute and for the connector.
        final String sslCertKeyPass = queueCertActive.getPassword();
        // With no intermediate PEM, null is passed as the chain file, both to the XML update and
        // to the connector replacement.
        final String sslCaCertPathRelative = queueCertActive.getIntermediateCaPem() != null ? PlatformConstants.CERT_SERVER_CA_RELATIVE[0] : null;
        // Each byte array is written only when it is non-null, so a file whose PEM is missing
        // keeps its previous contents.
        final File certFile = new File(PlatformConstants.CERT_SERVER[0]);
        final File keyFile = new File(PlatformConstants.CERT_SERVER_PRIVATE[0]);
        final File caFile = new File(PlatformConstants.CERT_SERVER_CA[0]);
        try {
            if (queueCertActive.getCertificatePem() != null) {
                FileUtils.writeByteArrayToFile(certFile, queueCertActive.getCertificatePem());
            }
            if (queueCertActive.getPrivateKeyPem() != null) {
                FileUtils.writeByteArrayToFile(keyFile, queueCertActive.getPrivateKeyPem());
            }
            if (queueCertActive.getIntermediateCaPem() != null) {
                FileUtils.writeByteArrayToFile(caFile, queueCertActive.getIntermediateCaPem());
            }

            // A missing password is written as an empty SSLPassword
            updateConfig(new File("tomcat/conf/server-windows.xml"),
                    "SSLPassword", sslCertKeyPass == null ? "" : sslCertKeyPass);
            // Sets SSLCertificateChainFile in the same XML file from sslCaCertPathRelative, which
            // is null when no intermediate PEM is stored.
            updateConfig(new File("tomcat/conf/server-windows.xml"),
                    "SSLCertificateChainFile", sslCaCertPathRelative);
            // The connector is replaced only after the files and config are written, so it reads
            // the new material.
            Bootstrap.getCatalina().replaceAprSecureConnector(sslCertKeyPass,
                    queueCertActive.getIntermediateCaPem() != null ? PlatformConstants.CERT_SERVER_CA_RELATIVE[0] : null);

            // Disable the restored certificate
            queueCertActive.setEnabled(false);
            queueCertActive.setUpdated(DatetimeUtils.getCurrentDatetime());
            // The row is disabled only after a successful swap. On failure it stays enabled, and a
            // later restore tries it again.
            gr.save(queueCertActive);
            alerter.l7info("sslcertificate.queue.restore.success", new Object[]{true, queueCertActive.getId()});
        } catch (Throwable t) {
            // Logs the row id, which the null check above guarantees, and rethrows so that the
            // outer method skips the MSP restart.
            alerter.l7info("sslcertificate.queue.restore.failed", new Object[]{true, queueCertActive.getId()});
            throw new IOException(t);
        }
    }

    /**
     * Follows the same flow as the APR restore, but also writes the stored keystore and makes no
     * XML changes.
     */
    private void restoreQueuedCertificateForNonApr() throws IOException {
        QueueCertificate queueCertActive = getQueueSslCertificate();
        if (queueCertActive == null) {
            alerter.warn("sslcertificate.restore.failed.no.queue.cert");
            return;
        }
        final File certFile = new File(PlatformConstants.CERT_SERVER[0]);
        final File keyFile = new File(PlatformConstants.CERT_SERVER_PRIVATE[0]);
        final File caFile = new File(PlatformConstants.CERT_SERVER_CA[0]);
        final File keystoreFile = new File(PlatformConstants.CERT_KEYSTORE[0]);

        try {
            if (queueCertActive.getCertificatePem() != null) {
                FileUtils.writeByteArrayToFile(certFile, queueCertActive.getCertificatePem());
            }
            if (queueCertActive.getPrivateKeyPem() != null) {
                FileUtils.writeByteArrayToFile(keyFile, queueCertActive.getPrivateKeyPem());
            }
            if (queueCertActive.getIntermediateCaPem() != null) {
                FileUtils.writeByteArrayToFile(caFile, queueCertActive.getIntermediateCaPem());
            }
            // Self-signed non-APR rows carry only keystore data, so in that case this is the sole
            // file written.
            if (queueCertActive.getKeystoreData() != null) {
                FileUtils.writeByteArrayToFile(keystoreFile, queueCertActive.getKeystoreData());
            }

            // This variant takes no password or chain argument; the connector works from the
            // keystore file written above.
            Bootstrap.getCatalina().replaceSecureConnector();
            // Disable current
            queueCertActive.setEnabled(false);
            queueCertActive.setUpdated(DatetimeUtils.getCurrentDatetime());
            // Disabling the row after a successful swap means a repeat call finds nothing and
            // returns at the first check.
            gr.save(queueCertActive);
            alerter.l7info("sslcertificate.queue.restore.success", new Object[]{false, queueCertActive.getId()});
        } catch (Throwable t) {
            // The false flag marks the non-APR variant in the log. The row stays enabled after a
            // failure.
            alerter.l7info("sslcertificate.queue.restore.failed", new Object[]{false, queueCertActive.getId()});
            throw new IOException(t);
        }
    }

    /**
     * Automatically generate self signed certificate with default certificate
     */
    public void generateQueuedSslCertificate() {
        // Subject and issuer are the same, which makes the certificate self-signed. For example, a
        // company value "Example" gives "CN=Example" for both.
        final String companyName = VersionService.getProductVersion().getCompany();
        final boolean isUsingApr = WebUtils.isUsingApr();
        final String certSubject = MessageFormat.format("CN={0}", companyName);
        final String certIssuer = MessageFormat.format("CN={0}", companyName);

        File certFile = null;
        File keyFile = null;
        File keystoreFile = null;
        try {
            certFile = File.createTempFile(TEMP_CERT_FILE_PREFIX, ".queue");
            keyFile = File.createTempFile(TEMP_KEY_FILE_PREFIX, ".queue");
            // In APR mode no keystore temp file is made. The deleteQuietly call in the finally
            // block accepts null.
            keystoreFile = isUsingApr ?
                    null : File.createTempFile(TEMP_KEYSTORE_FILE_PREFIX, ".queue");
            // APR mode produces a PEM certificate and key; non-APR mode produces only a keystore
            // under the alias "tomcat". The row then carries exactly one of these forms.
            if (isUsingApr) {
                CertificateUtils.createDefaultCertificateAndPrivateKey(certSubject, certIssuer,
                        certFile.getAbsolutePath(),
                        keyFile.getAbsolutePath(),
                        "root"
                );
            } else {
                CertificateUtils.createDefaultKeyStore("tomcat",
                        "<KEYSTORE_PASSWORD>",
                        keystoreFile.getAbsolutePath(), certSubject, certIssuer, "root");
            }
            QueueCertificate queuedCert = new QueueCertificate()
                    .setName(SELF_SIGNED_NAME)
                    .setDescription(SELF_SIGNED_DESCRIPTION)
                    .setQueueCertificateType(QueueCertificate.QueueCertificateType.SELF_SIGNED)
                    .setEnabled(true)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setCertificatePem(isUsingApr ? FileUtils.readFileToByteArray(certFile) : null)
                    .setPrivateKeyPem(isUsingApr ? FileUtils.readFileToByteArray(keyFile) : null)
                    .setIntermediateCaPem(null)
                    .setKeystoreData(!isUsingApr ? FileUtils.readFileToByteArray(keystoreFile) : null)
                    .setPassword(null);
            // The generated certificate is only a fallback: a row queued meanwhile stays the one
            // enabled, so there is never a second enabled row.
            if (getQueueSslCertificate() != null) {
                // The generated material is discarded here, and the temp files are still deleted
                // by the finally block.
                return;
            }
            // The saved row has no password; a later APR restore therefore writes an empty
            // SSLPassword.
            gr.save(queuedCert);
            alerter.l7info("sslcertificate.queued.selfsigned.generated", new Object[]{isUsingApr ? "APR" : "Non-APR"});
        } catch (Exception e) {
            // Errors are logged and not thrown, so startup or scheduled callers continue without a
            // queued certificate.
            alerter.error("sslcertificate.queued.selfsigned.failed", new Object[]{e});
        } finally {
            // Any of these may still be null if temp file creation failed partway; deleteQuietly
            // ignores null.
            FileUtils.deleteQuietly(certFile);
            FileUtils.deleteQuietly(keyFile);
            FileUtils.deleteQuietly(keystoreFile);
        }
    }

    private void ensureValidStateForCreate() throws SslCertificateServiceException {
        // Only RUNNING blocks a new install. SUCCEEDED, FAILED and ABSENT all allow one.
        if (STATE.RUNNING.equals(INSTALL_STATE.getState())) {
            String message = Lang.get("sslcertificate.install.already.running");
            throw new SslCertificateServiceException(message);
        }
    }

    /**
     * @return the current install state
     */
    public InstallState getState() {
        // Returns the shared instance itself, so a holder sees later updates made under the lock.
        synchronized (STATE_LOCK) {
            return INSTALL_STATE;
        }
    }

    /**
     * Updates the install state
     */
    public void updateState(STATE state, @N String failureReason) {
        // Setting the state and the reason together under the lock keeps readers from seeing a new
        // state paired with an old reason. A null reason clears the old one.
        synchronized (STATE_LOCK) {
            INSTALL_STATE.setState(state).setFailureReason(failureReason);
        }
    }

    /**
     * Dismisses a completed or failed state
     */
    public void dismissState() {
        // The lock is reentrant, so the nested call to updateState, which takes the same lock,
        // does not block.
        synchronized (STATE_LOCK) {
            // A RUNNING state is left as it is, so dismissing cannot unlock a second concurrent
            // install.
            if (INSTALL_STATE.getState().isTerminal()) {
                updateState(InstallState.STATE.ABSENT, null);
            }
        }
    }

    /**
     * Reports whether getQueueSslCertificate finds an enabled row, which is the same check the
     * restore path uses.
     */
    public boolean isQueueSslCertificateExist() {
        QueueCertificate queueCertificate = getQueueSslCertificate();
        return queueCertificate != null;
    }
}
